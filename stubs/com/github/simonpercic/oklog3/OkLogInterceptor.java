// Small replacement for OkLog3 (com.github.simonpercic.oklog3), not the real library:
// an okhttp3 Interceptor that logs each request and response to logcat and passes them on unchanged.
package com.github.simonpercic.oklog3;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class OkLogInterceptor implements Interceptor {
    private static final String TAG = "OkLog";
    private final boolean allData;

    private OkLogInterceptor(Builder b) {
        allData = b.allData;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        StringBuilder log = new StringBuilder("--> " + request.method() + " " + url);
        if (allData) {
            log.append('\n').append(request.headers());
            if (request.body() != null) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                log.append(buffer.readUtf8());
            }
        }
        Log.d(TAG, log.toString());
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        log = new StringBuilder("<-- " + response.code() + " " + url + " ("
                + (System.nanoTime() - start) / 1000000 + " ms)");
        if (allData) log.append('\n').append(response.headers()).append(response.peekBody(1 << 20).string());
        Log.d(TAG, log.toString());
        return response;
    }

    public static class Builder {
        private boolean allData;

        public Builder withAllLogData() {
            allData = true;
            return this;
        }

        /** The real library shortens the link to its web log viewer; there is no such link here. */
        public Builder shortenInfoUrl(boolean shorten) {
            return this;
        }

        public OkLogInterceptor build() {
            return new OkLogInterceptor(this);
        }
    }
}
