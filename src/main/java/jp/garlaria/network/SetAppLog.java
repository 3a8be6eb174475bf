/*
 * Sends one user-action log entry to the server in the background, with the default parameters and
 * a client-side timestamp. The outcome is only written to the debug log; errors are dropped, and
 * the subscription is not kept for disposal.
 */
package jp.garlaria.network;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.garlaria.models.AppLogEntity;

import retrofit2.Response;

/**
 * ユーザーの行動履歴をサーバーに送信するクラス
 *
 */

public class SetAppLog {
    /**
     * The timestamp is taken when execute is called, formatted to milliseconds in the device's
     * default locale and time zone.
     */
    public static void execute(final Context context,String type_name,String in_item,String out_item) {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
        Map<String, String> parameter = DefaultParameter.createDefaultParameter(context);
        ApiClient.server().requestSetAppLog(parameter,type_name,in_item,out_item, dateFormat.format(date))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<AppLogEntity>>() {
                    // The Disposable is not stored, so nothing outside can cancel the request once
                    // it starts.
                    @Override
                    public void onSubscribe(final Disposable d) {
                    }

                    @Override
                    public void onNext(final Response<AppLogEntity> appLogEntityResponse) {
                        // body() is null for non-2xx responses, which logs as a false result.
                        AppLogEntity appLogEntity = appLogEntityResponse.body();
                        Log.d("requestSetAppLog", "response: " + appLogEntityResponse.code());
                        // Logs the HTTP status code and whether the body reported a true result.
                        Log.d("requestSetAppLog", "response: " + (appLogEntity != null && appLogEntity.isResult()));
                    }

                    // Errors are ignored; logging is fire-and-forget and nothing is retried.
                    @Override
                    public void onError(final Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
