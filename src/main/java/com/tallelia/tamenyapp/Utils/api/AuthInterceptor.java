/*
 * Logs one debug line for each request that passes through the OkHttp client it is added to, then
 * sends the request on unchanged and returns its response.
 */
package com.tallelia.tamenyapp.Utils.api;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

    private static final String TAG = "AuthInterceptor";
    @Override
    public Response intercept(Chain chain) throws IOException {

        Log.d(TAG, "Your Request is fired....");
        return chain.proceed(chain.request());
    }
}
