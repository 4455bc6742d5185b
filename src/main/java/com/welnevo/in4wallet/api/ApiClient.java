/*
 * Builds one Retrofit PaymentApi when the class is first loaded, and getService hands out that
 * same instance. The static block adds the header interceptor before a logging interceptor set to
 * level NONE. It enables retry on connection failure and sets 30-second connect and read timeouts.
 * The base URL is read from the in4wallet.api.url system property, with a built-in default, and is
 * fixed at class-load time. Gson parses the responses, and the RxJava adapter makes the API
 * methods return Observables.
 */
package com.welnevo.in4wallet.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static PaymentApi service;
    private static HeaderInterceptor headerInterceptor = new HeaderInterceptor();

    static {
        //初始化一个 client
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor();
        loggingInterceptor
                .setLevel(HttpLoggingInterceptor.Level.NONE);

        httpClientBuilder
                .addInterceptor(headerInterceptor)
                .addInterceptor(loggingInterceptor)
                .retryOnConnectionFailure(true);

        //设置超时
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        //初始化接口，并且实现
        service =
                new Retrofit.Builder()
                        .baseUrl(System.getProperty("in4wallet.api.url", "https://api.example/"))
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .client(httpClientBuilder.build())
                        .build()
                        .create(PaymentApi.class);
    }

    public static PaymentApi getService() {
        return service;
    }
}
