/*
 * OkHttp interceptor that rebuilds each outgoing request with an added Accept: application/json
 * header before passing it down the chain.
 */
package com.welnevo.in4wallet.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Asks for JSON on every request, since the answer is read as JSON.
 */
public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .addHeader("Accept", "application/json")
                .build());
    }
}
