/*
 * Builds the HTTP calls that the auth flows use, all sharing one OkHttpClient created once in a
 * lazily loaded singleton. Every request gets fixed headers, including APP_KEY under AppName. The
 * methods return an unexecuted Call, which the caller must enqueue or execute.
 */
package com.evnerel.auth.data;

import com.evnerel.auth.base.Config;
import com.evnerel.auth.data.remote.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DataManager {

    /**
     * Built in the constructor and shared by every Call, so its timeouts and interceptors apply to
     * all three requests.
     */
    private final OkHttpClient client;

    /**
     * The holder class is loaded only on the first getInstance call, and JVM class initialization
     * makes that creation happen once across threads.
     */
    private static class DataManagerHolder {
        private static final DataManager INSTANCE = new DataManager();
    }

    private DataManager() {
        client = new OkHttpClient.Builder()
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request()
                                .newBuilder()
                                .addHeader("Content-type","application/json")
                                .addHeader("Accept", "application/json;responseformat=3")
                                .addHeader("AppName", Config.APP_KEY)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .addInterceptor(new HttpLoggingInterceptor())
                .build();
    }

    public static DataManager getInstance() {
        return DataManagerHolder.INSTANCE;
    }

    public Call checkRealNameState(String taskId) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appkey", Config.APP_KEY);
        builder.add("taskid", taskId);

        Request request = new Request.Builder()
                .url(Config.getUrl() +"checkservice/permit/realname/realnamestate")
                .post(builder.build())
                .build();
        return client.newCall(request);
    }

    public Call requestTaskId(String userId, String service, String type, String randomString) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userid", userId);
        builder.add("appkey", Config.APP_KEY);
        builder.add("service", service);

        // Optional fields are left out rather than sent empty. For example, the OPERATOR flow
        // passes a null type, so only userid, appkey, service and randomString are posted.
        if (null != randomString) {
            builder.add("randomString", randomString);
        }

        if (null != type) {
            builder.add("type", type);
        }
        Request request = new Request.Builder()
                .url(Config.getUrl() +"checkservice/permit/taskid")
                .post(builder.build())
                .build();
        return client.newCall(request);
    }

    /**
     * The caller supplies the whole body; unlike the other two requests, no appkey field is added
     * here.
     */
    public Call uploadDeviceInfo(RequestBody requestBody) {
        Request request = new Request.Builder()
                .url(Config.getUrl() +"venture/venture/device/upsert")
                .post(requestBody)
                .build();
        return client.newCall(request);
    }

}
