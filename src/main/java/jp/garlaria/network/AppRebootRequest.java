/*
 * Runs the lighter launch sequence for an app that has booted before. It makes the same
 * maintenance and version check as AppBootRequest and reuses its version comparison, then calls
 * request, which starts device registration, the Jiqoo ID lookup and the popup check at the same
 * time. Unlike the first-boot flow, nothing here downloads contents or starts the main fragment,
 * and errors only show an alert. Each subscription joins the caller's CompositeDisposable, and
 * callbacks run on the main thread.
 */
package jp.garlaria.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.Map;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.database.RealmManager;
import jp.garlaria.models.AppStatusEntity;
import jp.garlaria.models.DeviceEntity;
import jp.garlaria.models.LoginJiqooEntity;
import jp.garlaria.models.Popup;
import jp.garlaria.models.PopupInfoEntity;
import jp.garlaria.utils.SharedPreferencesUtils;
import jp.garlaria.view.PopupFragment;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * アプリ再起動時の情報取得処理を行います
 */
public class AppRebootRequest {

    /**
     * メンテナンス情報を取得します
     * @param context
     */
    public static void getMaintenanceInfo(final Context context, final CompositeDisposable compositeDisposable) {

        // Same status call and dialogs as AppBootRequest.getMaintenanceInfo; only the follow-up
        // request and the error handling differ.
        ApiClient.server().requestGetMainteVup(DefaultParameter.createDefaultParameter(context), "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<AppStatusEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response<AppStatusEntity> response) {

                        AppStatusEntity appStatusEntity = response.body();
                        // A null body from an error status skips both mode checks and goes
                        // straight to request.
                        if(appStatusEntity != null) {
                            final AppStatusEntity data = appStatusEntity;
                            // "0" checks the version, "1" shows the maintenance message, and any
                            // other value goes on to request.
                            if(TextUtils.equals(data.data.maintenance, "0")) {

                                // メンテナンスモードが0のときはバージョンチェックを行います
                                PackageManager packageManager = context.getPackageManager();
                                String versionName = "";
                                try {
                                    // Flag 0 asks for no extra package data; only versionName is
                                    // used.
                                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                                    versionName = packageInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // 最新のバージョンがアプリのバージョンより新しい場合
                                if(AppBootRequest.isNewerVersion(data.data.current_version, versionName)) {
                                    // Example: "2.1" from the server against an installed "2.0.5"
                                    // is newer, so this dialog appears and the launch sequence
                                    // stops here.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    // Back cannot close it, and no button calls request.
                                    builder.setCancelable(false);
                                    builder.setMessage(data.data.message);
                                    builder.setPositiveButton("ストアへ移動", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the store URL from the server, then finishes
                                            // the caller when it is an AppCompatActivity.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.data.store_url));
                                            context.startActivity(intent);
                                            if(context instanceof AppCompatActivity) {
                                                AppCompatActivity activity = (AppCompatActivity) context;
                                                activity.finish();
                                            }
                                        }
                                    });
                                    builder.show();
                                    // Skips the request call at the end of onNext.
                                    return;
                                }
                            } else if(TextUtils.equals(data.data.maintenance, "1")) {

                                // メンテナンスモードが1のときはメンテナンス中アラートを表示
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // This dialog cannot be cancelled, but OK goes on with request, so
                                // maintenance shows the message without blocking the later calls.
                                builder.setCancelable(false);
                                builder.setMessage(data.data.message);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        request(context, compositeDisposable);
                                    }
                                });
                                builder.show();
                                return;
                            }
                        }

                        // Reached for a null body, mode "0" with a version that is not older, or
                        // an unknown mode.
                        request(context, compositeDisposable);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed status call only shows the alert; request is not called, so the
                        // device, Jiqoo and popup calls are skipped.
                        requestError(context);
                    }

                    @Override
                    public void onComplete() {
                        // 完了時
                    }
                });
    }

    /**
     * デバイスの初期情報登録処理を行います。
     * @param context
     */
    public static void request(final Context context, final CompositeDisposable compositeDisposable){

        // Device registration, the Jiqoo lookup and the popup request are subscribed one after
        // another without waiting, so their replies can arrive in any order.
        ApiClient.server().requestSetDevice(DefaultParameter.createDefaultParameter(context))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<DeviceEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response<DeviceEntity> response) {
                        DeviceEntity deviceEntity = response.body();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed registration shows the timeout alert; the other two calls do
                        // not depend on it and go on.
                        requestError(context);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

        // get jiqooID
        String appID = SharedPreferencesUtils.loadAppIDSP(context);
        // Uses the stored app ID. Nothing on this path creates one when it is blank.
        ApiClient.jServer().requestGetLoginJiqooID(appID)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<LoginJiqooEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response<LoginJiqooEntity> response) {
                        LoginJiqooEntity loginJiqooEntity = response.body();
                        if (loginJiqooEntity == null) {
                            // An error status goes to the onError below, which leaves the stored
                            // ID alone.
                            onError(new HttpException(response));
                            return;
                        }
                        // A result of 1 stores the returned jiqoo_id and any other result stores
                        // "". On a network error or an error status the stored ID is left unchanged.
                        if(loginJiqooEntity.getResult() == 1) {
                            SharedPreferencesUtils.saveJiqooID(context, loginJiqooEntity.data.jiqoo_id);
                        }else {
                            SharedPreferencesUtils.saveJiqooID(context, "");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });

        // The popup check runs only for a MainActivity context. It repeats
        // AppBootRequest.showPopup inline and does not wait for the calls above.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            Map<String, String> parameter = DefaultParameter.createDefaultParameter(activity.getApplicationContext());

            ApiClient.server().requestGetPopupInfo(parameter)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<PopupInfoEntity>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            compositeDisposable.add(d);
                        }

                        @Override
                        public void onNext(Response<PopupInfoEntity> response) {
                            PopupInfoEntity popupInfoEntity = response.body();
                            // A new RealmManager is made for each reply, using the application
                            // context.
                            RealmManager realmManager = new RealmManager(activity.getApplicationContext());
                            // The popup is shown only when isPopupReceived returns true for the
                            // schedule ID. That ID is then stored through registerPopup.
                            if (popupInfoEntity != null && popupInfoEntity.data != null && realmManager.isPopupReceived(popupInfoEntity.data.popup_schedule_id)) {
                                PopupFragment fragment = PopupFragment.newInstance(WebUrlConst.MODAL_POPUP_DETAIL_PAGE_URL + popupInfoEntity.data.popup_schedule_id, popupInfoEntity.data.url, popupInfoEntity.data.title, popupInfoEntity.data.message);
                                fragment.show(activity.getSupportFragmentManager(), "PopupFragment");
                                // The outcome of the registration is only logged.
                                realmManager.registerPopup(new Popup(popupInfoEntity.data.popup_schedule_id), new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        Log.d("RealmSuccess", "Popup registered successfully");
                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        Log.e("RealmError", "Failed to register popup", error);
                                    }
                                });
                            }
                        }

                        // Popup errors are ignored.
                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }


    /**
     * Fallback that only shows an alert. Unlike AppBootRequest.requestError, it does not start the
     * fragment or hand over the launch intent.
     */
    private static void requestError(Context context) {

        // With no context no alert can be built, so nothing happens.
        if (context == null) return;

        if (context instanceof MainActivity) {

            MainActivity mainActivity = (MainActivity) context;

            mainActivity.showAlertOK(context.getString(R.string.alert_title_timeout_error),
                    context.getString(R.string.alert_message_timeout_error));
        }
    }
}
