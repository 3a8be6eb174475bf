/*
 * Runs the first-launch sequence against the main API and the Jiqoo API. Callbacks run on the main
 * thread, and each subscription joins the caller's CompositeDisposable so all of them can be
 * cancelled together. getMaintenanceInfo checks the maintenance and version status; unless it
 * stops on a dialog, it calls request. request registers the device, compares the server's
 * contents file name with the stored one and, only when they differ, fetches the file URL,
 * downloads the file and saves it before opening the main screen and checking for a popup.
 * Failures in this chain go to requestError, which shows an alert and still opens the main screen,
 * and the Jiqoo ID lookup runs next to the chain.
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

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.database.RealmManager;
import jp.garlaria.file.StaticContentsFileManager;
import jp.garlaria.models.AppStatusEntity;
import jp.garlaria.models.ContentsTimesEntity;
import jp.garlaria.models.ContentsUrlEntity;
import jp.garlaria.models.DeviceEntity;
import jp.garlaria.models.LoginJiqooEntity;
import jp.garlaria.models.Popup;
import jp.garlaria.models.PopupInfoEntity;
import jp.garlaria.utils.ImanaraIdUtils;
import jp.garlaria.utils.SharedPreferencesUtils;
import jp.garlaria.view.PopupFragment;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Every method is static and keeps the passed context in its callbacks until they finish. request
 * and the download chain cast that context to MainActivity without a check, while showPopup and
 * requestError test for it first, so request needs a MainActivity.
 */
public class AppBootRequest {

    /**
     * メンテナンス情報を取得します
     *
     * @param context
     */
    public static void getMaintenanceInfo(final Context context, final CompositeDisposable compositeDisposable) {

        // Each subscription runs the call on a new thread and delivers the reply on the main
        // thread, where the dialogs and activity calls below must run. An empty contents_id is
        // sent with the default parameters.
        ApiClient.server().requestGetMainteVup(DefaultParameter.createDefaultParameter(context), "")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<AppStatusEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the Disposable lets the owner of the container cancel this
                        // call; every observer below does the same.
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(Response<AppStatusEntity> response) {

                        // An error status gives a null body here. No mode is checked then, and
                        // boot goes on with request at the end of onNext.
                        AppStatusEntity appStatusEntity = response.body();
                        if (appStatusEntity != null) {
                            final AppStatusEntity data = appStatusEntity;
                            // "0" runs the version check, "1" shows the maintenance dialog, and
                            // any other value falls through to request.
                            if (TextUtils.equals(data.data.maintenance, "0")) {
                                // メンテナンスモードが0のときはバージョンチェックを行います
                                PackageManager packageManager = context.getPackageManager();
                                String versionName = "";
                                try {
                                    // Flag 0 asks for no extra package data; only versionName is
                                    // read.
                                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                                    versionName = packageInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // 最新のバージョンがアプリのバージョンより新しい場合
                                if (isNewerVersion(data.data.current_version, versionName)) {
                                    // Example: a server version "2.1" against an installed "2.0.5"
                                    // differs in the second part (1 > 0), so this update dialog is
                                    // built.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    // Back cannot dismiss the dialog, and its only button opens
                                    // the store. Because request is never called on this path, the
                                    // boot sequence ends here.
                                    builder.setCancelable(false);
                                    builder.setMessage(data.data.message);
                                    builder.setPositiveButton("ストアへ移動", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the server-given store URL with ACTION_VIEW.
                                            // The caller is finished only when it is an
                                            // AppCompatActivity.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.data.store_url));
                                            context.startActivity(intent);
                                            if (context instanceof AppCompatActivity) {
                                                AppCompatActivity activity = (AppCompatActivity) context;
                                                activity.finish();
                                            }
                                        }
                                    });
                                    builder.show();
                                    // Skips the call to request at the end of onNext.
                                    return;
                                }
                            } else if (TextUtils.equals(data.data.maintenance, "1")) {
                                // メンテナンスモードが1のときはメンテナンス中アラートを表示
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // This dialog also cannot be cancelled, but its OK button goes on
                                // with request. Maintenance mode therefore shows the message and
                                // then lets boot continue.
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

                        // Reached for a null body, for mode "0" when the installed version is not
                        // older, and for any unknown mode.
                        request(context, compositeDisposable);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed status call, such as one that hits the 25-second client
                        // timeout, skips device registration and goes straight to the alert and
                        // main screen.
                        requestError(context);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * デバイスの初期情報登録処理を行います。
     *
     * @param context
     * @param compositeDisposable
     */
    public static void request(final Context context, final CompositeDisposable compositeDisposable) {

        // The flag is set only after downloaded contents are saved. Until then, each boot
        // initialises Realm and makes an app ID if none is stored. Because isBlank also treats
        // null and whitespace as missing, a repeated first boot keeps an ID that was already
        // generated.
        boolean isStarted = SharedPreferencesUtils.loadIsStartedSP(context);
        if (!isStarted) {
            Realm.init(context);
            if (StringUtils.isBlank(SharedPreferencesUtils.loadAppIDSP(context))) {
                SharedPreferencesUtils.saveAppIDSP(context, ImanaraIdUtils.generateImagaraID(context));
            }
        }

        ((MainActivity) context).showProgress("", context.getString(R.string.progress_message_load));

        // Device registration comes first, and its reply is not inspected. Any reply, even one
        // with a null body, goes on to the contents check nested in onNext, so the main calls run
        // strictly one after another.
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

                        ApiClient.server().requestGetContentsTimes(DefaultParameter.createDefaultParameter(context))
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Response<ContentsTimesEntity>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        compositeDisposable.add(d);
                                    }

                                    @Override
                                    public void onNext(Response<ContentsTimesEntity> response) {

                                        final ContentsTimesEntity contentsTimesEntity = response.body();
                                        // The stored name is the content_file saved after the last
                                        // successful download; a different server name is what
                                        // triggers a new download.
                                        String oldContentsFileName = SharedPreferencesUtils.loadContentsTimesSP(context);
                                        // The download runs only when a reply came with a true
                                        // result and the server's file name differs from the
                                        // stored one. Otherwise the main screen starts at once
                                        // with the existing local contents.
                                        if (contentsTimesEntity != null && contentsTimesEntity.isResult() && !contentsTimesEntity.data.content_file.equals(oldContentsFileName)) {
                                            // Asks the server for the full URL of the contents
                                            // file, using the contents_id from the previous reply.
                                            ApiClient.server()
                                                    .requestGetContentsUrl(DefaultParameter.createDefaultParameter(context), contentsTimesEntity.data.contents_id)
                                                    .subscribeOn(Schedulers.newThread())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Observer<Response<ContentsUrlEntity>>() {
                                                        @Override
                                                        public void onSubscribe(Disposable d) {
                                                            compositeDisposable.add(d);
                                                        }

                                                        @Override
                                                        public void onNext(Response<ContentsUrlEntity> response) {
                                                            ContentsUrlEntity contentsUrlEntity = response.body();
                                                            // Calling this observer's own onError sends an error
                                                            // status down the same alert path as a network
                                                            // failure.
                                                            if (contentsUrlEntity == null) {
                                                                onError(new HttpException(response));
                                                                return;
                                                            }
                                                            // Example: for a URL whose path is "/a/b/f.zip",
                                                            // split gives ["", "a", "b", "f.zip"], and the
                                                            // trailing empty strings are dropped by limit 0.
                                                            Uri mUri = Uri.parse(contentsUrlEntity.data.content_file);
                                                            String[] paths = mUri.getPath().split("/", 0);

                                                            String pathUrl = "";
                                                            // The loop skips the leading empty entry and the
                                                            // last entry, so the example gives pathUrl "a/b/". A
                                                            // path of "/f.zip" leaves pathUrl empty.
                                                            for (int i = 1; i < paths.length - 1; i++) {
                                                                pathUrl += paths[i] + File.separator;
                                                            }

                                                            // Only the scheme and authority are kept, so the
                                                            // path, query and fragment of the URL are dropped
                                                            // before the directory is appended.
                                                            Uri.Builder uriBuilder = new Uri.Builder();

                                                            uriBuilder.scheme(mUri.getScheme());

                                                            // The encoded form keeps a port's ":" as it is.
                                                            uriBuilder.encodedAuthority(mUri.getEncodedAuthority());

                                                            ApiClient.server(uriBuilder.build().toString() + File.separator + pathUrl)
                                                                    .requestDownloadStaticContents(contentsTimesEntity.data.content_file)
                                                                    .subscribeOn(Schedulers.newThread())
                                                                    .observeOn(AndroidSchedulers.mainThread())
                                                                    .subscribe(new Observer<Response<ResponseBody>>() {
                                                                        @Override
                                                                        public void onSubscribe(Disposable d) {
                                                                            compositeDisposable.add(d);
                                                                        }

                                                                        @Override
                                                                        public void onNext(Response<ResponseBody> response) {

                                                                            // Same null-body guard as the URL step: an error
                                                                            // status goes to onError.
                                                                            if (response.body() == null) {
                                                                                onError(new HttpException(response));
                                                                                return;
                                                                            }
                                                                            // The body's stream is passed to the save step,
                                                                            // which reports through a Boolean whether saving
                                                                            // worked.
                                                                            InputStream inputStream = response.body().byteStream();
                                                                            StaticContentsFileManager.saveStaticContentsLocalStorage(context, inputStream)
                                                                                    .subscribeOn(Schedulers.newThread())
                                                                                    .observeOn(AndroidSchedulers.mainThread())
                                                                                    .subscribe(new Observer<Boolean>() {
                                                                                        @Override
                                                                                        public void onSubscribe(Disposable d) {
                                                                                            compositeDisposable.add(d);
                                                                                        }

                                                                                        @Override
                                                                                        public void onNext(Boolean aBoolean) {
                                                                                            // Only true marks first boot as done and records the
                                                                                            // new file name. False only logs, leaves both values
                                                                                            // unchanged and does not start the main screen, so
                                                                                            // the next boot downloads again.
                                                                                            if (aBoolean) {
                                                                                                SharedPreferencesUtils.saveIsStartedSP(context, true);
                                                                                                // Both values are stored before the screen starts,
                                                                                                // so later popup failures do not undo the installed
                                                                                                // state.
                                                                                                SharedPreferencesUtils.saveContentsTimesSP(context, contentsTimesEntity.data.content_file);
                                                                                                ((MainActivity) context).startFragment();
                                                                                                ((MainActivity) context).schemeStart(((MainActivity) context).getIntent());
                                                                                                Log.d("saveStaticContents", " onNext => 保存成功");
                                                                                                showPopup(context, compositeDisposable);
                                                                                            } else {
                                                                                                Log.d("saveStaticContents", " onNext => 保存失敗");
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onError(Throwable e) {

                                                                                            // A failed save falls back to the alert and main
                                                                                            // screen, which use whatever contents are already
                                                                                            // stored.
                                                                                            requestError(context);
                                                                                        }

                                                                                        // The progress shown at the start of request is
                                                                                        // dismissed here, after the save stream ends without
                                                                                        // error.
                                                                                        @Override
                                                                                        public void onComplete() {
                                                                                            ((MainActivity) context).dismissProgress();
                                                                                        }
                                                                                    });
                                                                        }

                                                                        @Override
                                                                        public void onError(Throwable e) {

                                                                            // Download failures, including a null body passed on
                                                                            // from onNext, end in the same fallback.
                                                                            requestError(context);
                                                                        }

                                                                        @Override
                                                                        public void onComplete() {

                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            // Fires for a failed URL request or a null URL body.
                                                            requestError(context);
                                                        }

                                                        @Override
                                                        public void onComplete() {

                                                        }
                                                    });
                                        } else {
                                            ((MainActivity) context).startFragment();
                                            ((MainActivity) context).schemeStart(((MainActivity) context).getIntent());
                                            // Same end steps as after a successful download: start
                                            // the fragment, hand over the launch intent, then
                                            // check for a popup.
                                            showPopup(context, compositeDisposable);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                        // If the contents-times call fails, the download is
                                        // skipped and the alert and main screen are shown.
                                        requestError(context);
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {

                        // If registration fails, the contents check never starts.
                        requestError(context);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // get jiqooID
        String appID = SharedPreferencesUtils.loadAppIDSP(context);
        // Subscribed right after the device chain starts, not after it ends, so both run at once.
        // It reads the app ID that a first boot has just generated above.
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
                            // Turns an error status into onError, which ignores it.
                            onError(new HttpException(response));
                            return;
                        }
                        // A result of 1 stores the returned jiqoo_id. Any other result overwrites
                        // it with "". On a network error or an error status, onError leaves the
                        // stored ID unchanged.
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
    }

    /**
     * Does nothing unless the context is a MainActivity. Otherwise it requests the current popup,
     * shows it when the Realm check passes and records its schedule ID.
     */
    private static void showPopup(Context context, final CompositeDisposable compositeDisposable) {

        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            // The parameter map is built from the application context.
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
                            // A new RealmManager is made for each reply.
                            RealmManager realmManager = new RealmManager(activity.getApplicationContext());
                            // The popup is shown only when isPopupReceived returns true for the
                            // schedule ID. A null body or missing data shows nothing.
                            if (popupInfoEntity != null && popupInfoEntity.data != null && realmManager.isPopupReceived(popupInfoEntity.data.popup_schedule_id)) {
                                PopupFragment fragment = PopupFragment.newInstance(WebUrlConst.MODAL_POPUP_DETAIL_PAGE_URL + popupInfoEntity.data.popup_schedule_id, popupInfoEntity.data.url, popupInfoEntity.data.title, popupInfoEntity.data.message);
                                // "PopupFragment" is the tag the dialog is added under in the
                                // activity's fragment manager.
                                fragment.show(activity.getSupportFragmentManager(), "PopupFragment");
                                // The ID is stored after show has been requested. Both results are
                                // only logged, and the popup stays on screen either way.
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

                        // Popup errors are ignored because the main screen is already running at
                        // this point.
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
     * Compares versions part by part as numbers, so "3.10.0" is newer than "3.9.1". Only the
     * digits of each part count, and a missing part counts as 0.
     */
    static boolean isNewerVersion(String latest, String current) {
        // Example: "2.0" against "2.0.1" has 2 and 3 parts, so the third part is 0 against 1 and
        // the result is false. A part such as "2-beta" is read as 2.
        String[] l = latest.split("\\."), c = current.split("\\.");
        for (int i = 0; i < Math.max(l.length, c.length); i++) {
            int a = i < l.length ? Integer.parseInt(l[i].replaceAll("[^0-9]", "")) : 0;
            int b = i < c.length ? Integer.parseInt(c[i].replaceAll("[^0-9]", "")) : 0;
            // The first part that differs decides the result; equal parts move on to the next.
            if (a != b) return a > b;
        }
        // All parts are equal, as in "1.0" against "1.0.0", so the server version does not count
        // as newer.
        return false;
    }

    /**
     * Shared fallback for the main chain. It shows the timeout alert and still starts the fragment
     * and hands over the launch intent, so the app opens with its stored contents.
     */
    private static void requestError(Context context) {

        // Without a context no alert can be shown, so nothing happens.
        if (context == null) return;

        // Any context that is not a MainActivity gets no alert and no screen.
        if (context instanceof MainActivity) {

            MainActivity mainActivity = (MainActivity) context;

            mainActivity.showAlertOK(context.getString(R.string.alert_title_timeout_error),
                    context.getString(R.string.alert_message_timeout_error));
            mainActivity.startFragment();
            mainActivity.schemeStart(mainActivity.getIntent());
        }
    }
}
