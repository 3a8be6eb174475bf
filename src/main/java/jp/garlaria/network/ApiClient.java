/*
 * Builds Retrofit service proxies for two backends, ApiServer and JiqooServer. Gson converts the
 * JSON bodies, and the methods return RxJava 2 Observables. The no-argument methods use the fixed
 * base URLs in WebUrlConst, and the String overloads point a proxy at another host, as the boot
 * download does. Each call builds a new Retrofit and a new OkHttpClient, so nothing is cached or
 * shared between proxies.
 */
package jp.garlaria.network;

import java.util.concurrent.TimeUnit;

import jp.garlaria.consts.WebUrlConst;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static ApiServer server() {
        return server(WebUrlConst.API_BASE_URL);
    }

    /**
     * Retrofit rejects a base URL that does not end in "/", so a base built by the caller must
     * keep that form.
     */
    public static ApiServer server(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiServer.class);
    }

    public static JiqooServer jServer() {
       return jServer(WebUrlConst.ONLINE_JIQOO_BASE_URL);
    }

    public static JiqooServer jServer(String baseUrl) {
        // Same setup as server(String), but the proxy is created for the JiqooServer interface.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(JiqooServer.class);
    }

    /**
     * Connect, read and write each time out on their own after 25 * 1000 = 25,000 ms. The logging
     * interceptor is set to Level.NONE, so it logs nothing.
     */
    private static OkHttpClient okHttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        return new OkHttpClient().newBuilder()
                       .addInterceptor(httpLoggingInterceptor)
                       .readTimeout(25 * 1000, TimeUnit.MILLISECONDS)
                       .writeTimeout(25 * 1000, TimeUnit.MILLISECONDS)
                       .connectTimeout(25 * 1000, TimeUnit.MILLISECONDS)
                       .build();
    }
}
