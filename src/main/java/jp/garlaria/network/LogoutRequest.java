/*
 * Runs logout and account withdrawal as RxJava calls that are subscribed on a new thread and
 * handled on the main thread. Logout stores a freshly generated app id and registers the device
 * under it. Only if the server confirms does it clear cookies and WebView data, ask for coupon-use
 * records to be deleted, and remove the stored user id and member card; otherwise the previous id
 * is restored. Withdrawal first deletes the account and, on success, runs the same sequence with
 * withdrawal wording. Every subscription goes into the caller's CompositeDisposable, and the
 * context must be a MainActivity.
 */
package jp.garlaria.network;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.models.CommonColaboEntity;
import jp.garlaria.models.DeviceEntity;
import jp.garlaria.models.WithdrawalEntity;
import jp.garlaria.utils.ImanaraIdUtils;
import jp.garlaria.utils.SharedPreferencesUtils;

import retrofit2.HttpException;
import retrofit2.Response;

public class LogoutRequest {
    public static void request(final Context context, final CompositeDisposable mCompositeDisposable) {
        ((MainActivity)context).showProgress("", context.getString(R.string.progress_message_save));

        //ユニークなID生成
        final String oldMD5 = SharedPreferencesUtils.loadAppIDSP(context);
        // The new app id is saved before the device call because createDefaultParameter reads
        // app_id from storage. oldMD5 keeps the previous id so both failure paths can put it back.
        SharedPreferencesUtils.saveAppIDSP(context, ImanaraIdUtils.generateImagaraID(context));

        Map<String, String> parameter = DefaultParameter.createDefaultParameter(context);
        // Registers the device under the newly saved id. That id stays stored only when the body
        // reports a true result.
        ApiClient.server().requestSetDevice(parameter)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<DeviceEntity>>() {
                    @Override
                    public void onSubscribe(final Disposable d) {
                        // Added to the caller's container, so disposing that container cancels
                        // this request.
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(@NonNull final Response<DeviceEntity> deviceEntityResponse) {
                        // A missing body, as on a non-2xx reply, counts as a failed save, the same
                        // as a false result.
                        boolean saved = deviceEntityResponse.body() != null && deviceEntityResponse.body().isResult();
                        Log.d("requestSetDevice"," onNext => 保存成功 " + saved);

                        if(saved) {
                            // With null callbacks the cookie removals are not awaited, and flush
                            // then writes the cookie store to persistent storage.
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().removeSessionCookies(null);
                            CookieManager.getInstance().flush();
                            // A throwaway WebView is created only to call the clear methods and is
                            // destroyed at once; clearCache(true) clears the app's shared WebView
                            // cache, including files on disk.
                            WebView webView = new WebView (context);
                            webView.clearCache(true);
                            webView.clearHistory();
                            webView.clearFormData();
                            webView.destroy();
                            // コラボクーポンを削除
                            requestDeleteUseColabo(context, mCompositeDisposable);

                            // The coupon delete call above reads the user id as soon as it is
                            // called, before these removals, so it still sends the user id being
                            // logged out.
                            SharedPreferencesUtils.removeJiqooID(context);
                            SharedPreferencesUtils.removeMemberCard(context);

                            ((MainActivity)context).showAlertOK("",context.getString(R.string.alert_message_logout_after));

                        } else {
                            // Rolls back to the previous app id so the stored id matches the last
                            // registration the server accepted.
                            SharedPreferencesUtils.saveAppIDSP(context, oldMD5);
                            ((MainActivity)context).showAlertOK(context.getString(R.string.alert_title_timeout_error),
                                    context.getString(R.string.alert_message_timeout_error));
                        }
                        ((MainActivity)context).dismissProgress();
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // A transport or parse failure also rolls back the id, and it shows the
                        // same timeout alert as a false result.
                        SharedPreferencesUtils.saveAppIDSP(context, oldMD5);
                        ((MainActivity)context).dismissProgress();
                        ((MainActivity)context).showAlertOK(context.getString(R.string.alert_title_timeout_error),
                                context.getString(R.string.alert_message_timeout_error));
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Sends the stored user id as jiqoo_id. Logout runs only after the server confirms, so the
     * progress dialog stays up across both calls.
     */
    public static void withdrawalRequest(final Context context, final CompositeDisposable mCompositeDisposable){
        ((MainActivity)context).showProgress("", context.getString(R.string.progress_message_withdrawal));

        String jiqooID;
        jiqooID = SharedPreferencesUtils.loadJiqooID(context);

        HashMap<String, Object> params = new HashMap<>();
        params.put("jiqoo_id", jiqooID);

        ApiClient.jServer().requestWithdrawal(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<WithdrawalEntity>>() {
                    public void onSubscribe(@NonNull Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    public void onNext(@NonNull Response<WithdrawalEntity> response) {
                        // A result of 1 counts as success; any other value, or no body, is shown
                        // as a withdrawal error.
                        if(response.body() != null && response.body().getResult() == 1) {
                            // Progress is not dismissed here; requestLogout dismisses it when the
                            // device call finishes, on either outcome.
                            requestLogout(context, mCompositeDisposable);
                        } else {
                            ((MainActivity)context).dismissProgress();
                            ((MainActivity)context).showAlertOK(context.getString(R.string.alert_title_network_error),
                                    context.getString(R.string.alert_message_withdrawal_error));
                        }
                    }

                    public void onError(@NonNull Throwable e) {
                        ((MainActivity)context).dismissProgress();
                        ((MainActivity)context).showAlertOK(context.getString(R.string.alert_title_network_error), context.getString(R.string.alert_message_withdrawal_error));
                    }

                    public void onComplete() {
                    }
                });
    }

    /**
     * Same swap, register and clear sequence as request, but with withdrawal messages on both
     * success and failure.
     */
    private static void requestLogout(final Context context, final CompositeDisposable mCompositeDisposable){
        //ユニークなID生成
        final String oldMD5 = SharedPreferencesUtils.loadAppIDSP(context);
        // Saved first for the same reason as in request: the default parameters read the app id
        // from storage.
        SharedPreferencesUtils.saveAppIDSP(context, ImanaraIdUtils.generateImagaraID(context));

        Map<String, String> parameter = DefaultParameter.createDefaultParameter(context);
        ApiClient.server().requestSetDevice(parameter)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<DeviceEntity>>() {
                    @Override
                    public void onSubscribe(final Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(@NonNull final Response<DeviceEntity> deviceEntityResponse) {
                        boolean saved = deviceEntityResponse.body() != null && deviceEntityResponse.body().isResult();
                        Log.d("requestSetDevice"," onNext => 保存成功 " + saved);

                        if(saved) {
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().removeSessionCookies(null);
                            CookieManager.getInstance().flush();
                            WebView webView = new WebView (context);
                            webView.clearCache(true);
                            webView.clearHistory();
                            webView.clearFormData();
                            webView.destroy();
                            // コラボクーポンを削除
                            requestDeleteUseColabo(context, mCompositeDisposable);

                            SharedPreferencesUtils.removeJiqooID(context);
                            SharedPreferencesUtils.removeMemberCard(context);

                            ((MainActivity)context).showAlertOK("",context.getString(R.string.alert_title_withdrawal_ok));
                        } else {
                            // The withdrawal call already succeeded at this point; only the device
                            // re-registration failed, so just the app id is rolled back.
                            SharedPreferencesUtils.saveAppIDSP(context, oldMD5);
                            ((MainActivity)context).showAlertOK(context.getString(R.string.alert_title_network_error),
                                    context.getString(R.string.alert_message_withdrawal_error));
                        }
                        ((MainActivity)context).dismissProgress();
                    }

                    @Override
                    public void onError(final Throwable e) {
                        SharedPreferencesUtils.saveAppIDSP(context, oldMD5);
                        ((MainActivity)context).dismissProgress();
                        ((MainActivity)context).showAlertOK(context.getString(R.string.alert_title_network_error),
                                context.getString(R.string.alert_message_withdrawal_error));
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    // コラボクーポンを削除
    private static void requestDeleteUseColabo(Context context, final CompositeDisposable mCompositeDisposable){
        // Reads the user id when called, so it must run before the stored id is removed; the id is
        // sent under the key user_id.
        String jiqooID = SharedPreferencesUtils.loadJiqooID(context);

        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", jiqooID);

        ApiClient.jServer().requestDeleteUseColabo(params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<CommonColaboEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mCompositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(@NonNull Response<CommonColaboEntity> commonColaboEntityResponse) {
                        // A missing body is passed to onError, which takes no action; the logout
                        // flow neither waits for this call nor reacts to its outcome.
                        if (commonColaboEntityResponse.body() == null) {
                            onError(new HttpException(commonColaboEntityResponse));
                            return;
                        }
                        commonColaboEntityResponse.body().isResult();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
