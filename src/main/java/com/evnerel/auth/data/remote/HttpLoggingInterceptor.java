package com.evnerel.auth.data.remote;

import android.util.Log;

import com.evnerel.auth.base.Config;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its answer while the module runs in debug mode (see EvnerelAuth.init).
 */
public class HttpLoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The request is always sent; only the log line depends on DEBUG.
        Response response = chain.proceed(request);
        if (Config.DEBUG) {
            // peekBody copies at most 4096 bytes, so the caller can still read the body and long
            // answers are cut short in the log.
            Log.d("EvnerelAuth", request.method() + " " + request.url() + " -> " + response.code()
                    + " " + response.peekBody(4096).string());
        }
        return response;
    }
}
