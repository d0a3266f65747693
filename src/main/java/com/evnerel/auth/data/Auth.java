/*
 * Runs three identity checks, one through RPSDK and two through MoxieSDK, and reports each outcome
 * to a callback stored per AuthType. Each start method stores its callback, shows a loading dialog
 * and asks DataManager for a server task token. On a usable reply it launches the SDK on the UI
 * thread. Every OkHttp reply passes through handleResponse and every OkHttp failure through
 * handleFailure; both dismiss the dialog and turn errors into AUTH_FAIL. dispatchResult is the
 * only place a callback is notified: it notifies the stored callback and removes it, so only the
 * first result per type reaches the caller until that type is started again.
 */
package com.evnerel.auth.data;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.security.rp.RPSDK;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.moxie.client.manager.MoxieCallBack;
import com.moxie.client.manager.MoxieCallBackData;
import com.moxie.client.manager.MoxieContext;
import com.moxie.client.manager.MoxieSDK;
import com.moxie.client.model.MxParam;
import com.evnerel.auth.R;
import com.evnerel.auth.base.Config;
import com.evnerel.auth.base.interfaces.IAuth;
import com.evnerel.auth.base.interfaces.NotifyT;
import com.evnerel.auth.data.entity.AuthStatus;
import com.evnerel.auth.data.entity.AuthStatusData;
import com.evnerel.auth.data.entity.AuthType;
import com.evnerel.auth.data.entity.BaseBean;
import com.evnerel.auth.data.entity.TaskToken;
import com.evnerel.auth.utils.LoadingDialogUtils;
import com.evnerel.auth.utils.SingleToast;
import com.evnerel.auth.utils.rc.RCUpdateInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class Auth implements IAuth {

    /**
     * Holds at most one callback per AuthType, and a repeated start for the same type replaces the
     * earlier one. It is a concurrent map because it is written on the caller's thread and read or
     * emptied from OkHttp callback threads and the UI thread.
     */
    private ConcurrentHashMap<AuthType, NotifyT<AuthStatus>> pendingCallbacks = new ConcurrentHashMap<>();
    /**
     * Shared by handleResponse and the start methods to parse the reply bean and the TaskToken
     * nested in it.
     */
    private final Gson gson = new Gson();

    /**
     * True for a null or collected activity, or one that is destroyed.
     */
    private boolean isActivityInvalid(Activity activity) {
        return null == activity || activity.isDestroyed();
    }

    @Override
    public void startAuthLivingAli(final Activity activity, NotifyT<AuthStatus> callback,
                                    String userId, String randomString) {
        // Registered before the request, so any later dispatchResult for LIVING_ALI, failures
        // included, finds it.
        pendingCallbacks.put(AuthType.LIVING_ALI, callback);
        // The network callbacks resolve the activity through this reference, so a collected
        // activity takes the same path as a destroyed one in handleResponse and handleFailure.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        // The dialog stays up until handleResponse or handleFailure dismisses it. The request
        // below asks for a task with service "realname" and type "ali", and randomString is sent
        // only when it is non-null.
        LoadingDialogUtils.showLoadingDialog(activity);
        // 打开loading
        DataManager.getInstance().requestTaskId(userId, "realname",
                "ali", randomString)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        handleFailure(e, activityRef.get(), AuthType.LIVING_ALI);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        final Activity currentActivity = activityRef.get();
                        // A null result means handleResponse has already dismissed the dialog and
                        // arranged the outcome, so nothing more may run here.
                        BaseBean data = handleResponse(response, currentActivity, AuthType.LIVING_ALI);
                        if (null == data) {
                            return;
                        }
                        // The bean's data payload is parsed a second time, into TaskToken. Its
                        // task id is kept for the later state check, and its token starts RPSDK.
                        TaskToken taskToken = gson.fromJson(data.getData(), TaskToken.class);
                        final String taskId = taskToken.getTaskID();
                        final String sdkToken = taskToken.getToken();
                        // RPSDK is started on the UI thread because this callback runs on an
                        // OkHttp background thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RPSDK.start(sdkToken, activity, new RPSDK.RPCompletedListener() {
                                    @Override
                                    public void onAuditResult(RPSDK.AUDIT audit, String info, String detail) {
                                        Log.i("AUTH_TEST", "onAuditResult: a:" + info + "---b:" + detail);
                                        // PASS and FAIL are not final on their own: each is
                                        // confirmed by checkRealNameState, and only an accepted
                                        // reply dispatches SUCCESS or FAIL. A rejected reply
                                        // becomes AUTH_FAIL through handleResponse even after a
                                        // PASS. IN_AUDIT and EXCEPTION map to AUTH_UNKNOW and NOT
                                        // maps to AUTH_CANCEL. Any audit value not matched here
                                        // leaves the callback registered.
                                        if (audit == RPSDK.AUDIT.AUDIT_PASS) {
                                            // Shown again because handleResponse dismissed the
                                            // first dialog before the SDK started.
                                            LoadingDialogUtils.showLoadingDialog(activity);
                                            DataManager.getInstance().checkRealNameState(taskId)
                                                    .enqueue(new Callback() {
                                                        @Override
                                                        public void onFailure(Call call, IOException e) {
                                                            handleFailure(e, activityRef.get(), AuthType.LIVING_ALI);
                                                        }

                                                        @Override
                                                        public void onResponse(final Call call, final Response response) throws IOException {
                                                            final Activity currentActivity = activityRef.get();
                                                            // Only the reply code matters here and the bean body
                                                            // is not read, so any accepted code confirms the
                                                            // PASS.
                                                            if (null == handleResponse(response, currentActivity, AuthType.LIVING_ALI)) {
                                                                return;
                                                            }
                                                            // currentActivity is non-null here because
                                                            // handleResponse returns a bean only after checking
                                                            // the activity.
                                                            currentActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    dispatchResult(new AuthStatusData(AuthType.LIVING_ALI, AuthStatus.AUTH_SUCCESS));
                                                                }
                                                            });
                                                        }
                                                    });
                                        } else if (audit == RPSDK.AUDIT.AUDIT_FAIL) {
                                            LoadingDialogUtils.showLoadingDialog(activity);
                                            DataManager.getInstance().checkRealNameState(taskId)
                                                    .enqueue(new Callback() {
                                                        @Override
                                                        public void onFailure(Call call, IOException e) {
                                                            handleFailure(e, activityRef.get(), AuthType.LIVING_ALI);
                                                        }

                                                        @Override
                                                        public void onResponse(final Call call, Response response) throws IOException {
                                                            final Activity currentActivity = activityRef.get();
                                                            // Same check as in the PASS branch. Because the
                                                            // audit already failed, an accepted reply and a
                                                            // rejected reply both end in AUTH_FAIL; the rejected
                                                            // one also shows the server message.
                                                            if (null == handleResponse(response, currentActivity, AuthType.LIVING_ALI)) {
                                                                return;
                                                            }
                                                            currentActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    dispatchResult(new AuthStatusData(AuthType.LIVING_ALI, AuthStatus.AUTH_FAIL));
                                                                }
                                                            });
                                                        }
                                                    });
                                        } else if (audit == RPSDK.AUDIT.AUDIT_IN_AUDIT) {
                                            dispatchResult(new AuthStatusData(AuthType.LIVING_ALI, AuthStatus.AUTH_UNKNOW));
                                        } else if (audit == RPSDK.AUDIT.AUDIT_NOT) {
                                            dispatchResult(new AuthStatusData(AuthType.LIVING_ALI, AuthStatus.AUTH_CANCEL));
                                        } else if (audit == RPSDK.AUDIT.AUDIT_EXCEPTION) {
                                            dispatchResult(new AuthStatusData(AuthType.LIVING_ALI, AuthStatus.AUTH_UNKNOW));
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
    }

    @Override
    public void startAuthZhifubao(final Activity activity, NotifyT<AuthStatus> callback, String userId) {
        // Registered under ZHIMA. The request passes service "aliauth" with null type and
        // randomString, so neither field appears in the posted form.
        pendingCallbacks.put(AuthType.ZHIMA, callback);
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        LoadingDialogUtils.showLoadingDialog(activity);
        DataManager.getInstance().requestTaskId(userId, "aliauth", null, null).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleFailure(e, activityRef.get(), AuthType.ZHIMA);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Activity currentActivity = activityRef.get();
                BaseBean data = handleResponse(response, activityRef.get(), AuthType.ZHIMA);
                if (null == data) {
                    return;
                }
                TaskToken taskToken = gson.fromJson(data.getData(), TaskToken.class);
                final String taskId = taskToken.getTaskID();
                // An empty or null task id skips the SDK and reports AUTH_UNKNOW instead of a
                // failure.
                if (!TextUtils.isEmpty(taskId)) {
                    String apiKey = Config.getMoxieApiKey();
                    MxParam mxParam = new MxParam();
                    mxParam.setApiKey(apiKey);
                    mxParam.setTaskType("alipay");
                    // The server task id, not userId, is passed as the SDK's user id.
                    mxParam.setUserId(taskId);
                    Log.d("AUTH_TEST", "MoxieSDK  taskId:" + taskId);
                    // OkHttp calls onResponse on a background thread, and the SDK starts on the UI thread.
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The SDK receives currentActivity, which handleResponse has just
                            // checked as live.
                            MoxieSDK.getInstance().start(currentActivity, mxParam, new MoxieCallBack() {

                                @Override
                                public boolean callback(MoxieContext moxieContext, MoxieCallBackData moxieCallBackData) {
                                    if (null != moxieCallBackData) {
                                        Log.d("AUTH_TEST", "MoxieSDK Callback Data: " + moxieCallBackData.toString());
                                        int code = moxieCallBackData.getCode();
                                        // Codes -4, -3, -2 and 0 dispatch AUTH_FAIL and 1
                                        // dispatches AUTH_SUCCESS. Because dispatchResult removes
                                        // the callback, a 0 followed by a 1 reports only
                                        // AUTH_FAIL. Code 2 and any other value dispatch nothing.
                                        switch (code) {
                                            case -4:
                                            case -3:
                                            case -2:
                                            case 0:
                                                dispatchResult(new AuthStatusData(AuthType.ZHIMA, AuthStatus.AUTH_FAIL));
                                                break;
                                            case 1:
                                                dispatchResult(new AuthStatusData(AuthType.ZHIMA, AuthStatus.AUTH_SUCCESS));
                                                // Success closes the SDK context and returns true;
                                                // every other path through this method returns
                                                // false.
                                                moxieContext.finish();
                                                return true;
                                            case 2:
                                                moxieCallBackData.isLoginDone();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onError(MoxieContext moxieContext, int errorCode, Throwable throwable) {
                                    // Failure is dispatched before the error code is inspected, so
                                    // every SDK error, including code 1, ends the flow as
                                    // AUTH_FAIL.
                                    dispatchResult(new AuthStatusData(AuthType.ZHIMA, AuthStatus.AUTH_FAIL));
                                    Log.i("AUTH_TEST", "onError: errorCode" + errorCode + "---throwable:" + throwable.getMessage());
                                    // the SDK could not be opened
                                    if (errorCode == 1) {
                                        SingleToast.showToast(moxieContext.getContext(), "SDK打开失败!");
                                        return true;
                                    }
                                    // Codes other than 1 fall through to MoxieCallBack's default
                                    // handling after the failure has been reported.
                                    return super.onError(moxieContext, errorCode, throwable);
                                }
                            });
                        }
                    });

                } else {
                    // Posted to the UI thread so that dispatchResult runs there, as it does on the
                    // paths through handleResponse and handleFailure.
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dispatchResult(new AuthStatusData(AuthType.ZHIMA, AuthStatus.AUTH_UNKNOW));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void startAuthOperator(final Activity activity,
                                  NotifyT<AuthStatus> callback,
                                  String userId, final String name, final String idCard,
                                  final String phone,
                                  String randomString) {
        // Registered under OPERATOR. name, idCard and phone are not sent to the server; they go
        // only into the SDK parameters below.
        pendingCallbacks.put(AuthType.OPERATOR, callback);
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        LoadingDialogUtils.showLoadingDialog(activity);
        // 打开loading
        DataManager.getInstance().requestTaskId(userId, "operator", null, randomString)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handleFailure(e, activityRef.get(), AuthType.OPERATOR);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final Activity currentActivity = activityRef.get();
                        BaseBean data = handleResponse(response, currentActivity, AuthType.OPERATOR);
                        if (null == data) {
                            return;
                        }
                        TaskToken taskToken = gson.fromJson(data.getData(), TaskToken.class);
                        final String taskId = taskToken.getTaskID();
                        // Same task-id gate as the ZHIMA flow: an empty id reports AUTH_UNKNOW.
                        if (!TextUtils.isEmpty(taskId)) {
                            String apiKey = Config.getMoxieApiKey();
                            MxParam mxParam = new MxParam();
                            mxParam.setName(name);
                            mxParam.setPhone(phone);
                            mxParam.setIdcard(idCard);
                            mxParam.setApiKey(apiKey);

                            // Apart from the "carrier" task type and the three identity fields,
                            // the parameters match the ZHIMA flow, again with the task id as the
                            // user id.
                            mxParam.setTaskType("carrier");
                            mxParam.setUserId(taskId);
                            Log.d("AUTH_TEST", "MoxieSDK  taskId:" + taskId);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MoxieSDK.getInstance().start(activity, mxParam, new MoxieCallBack() {
                                        @Override
                                        public boolean callback(MoxieContext moxieContext, MoxieCallBackData moxieCallBackData) {
                                            if (null != moxieCallBackData) {
                                                Log.d("AUTH_TEST", "MoxieSDK Callback Data: " + moxieCallBackData.toString());
                                                int code = moxieCallBackData.getCode();
                                                // Same code mapping as the ZHIMA flow, except that
                                                // on 1 the SDK context is finished before success is
                                                // dispatched.
                                                switch (code) {
                                                    case -4:
                                                    case -3:
                                                    case -2:
                                                    case 0:
                                                        dispatchResult(new AuthStatusData(AuthType.OPERATOR, AuthStatus.AUTH_FAIL));
                                                        break;
                                                    case 1:
                                                        moxieContext.finish();
                                                        dispatchResult(new AuthStatusData(AuthType.OPERATOR, AuthStatus.AUTH_SUCCESS));
                                                        return true;
                                                    case 2:
                                                        moxieCallBackData.isLoginDone();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onError(MoxieContext moxieContext, int errorCode, Throwable throwable) {
                                            // As in the ZHIMA flow, the failure is reported before
                                            // the error code decides between the toast and the
                                            // default handling.
                                            dispatchResult(new AuthStatusData(AuthType.OPERATOR, AuthStatus.AUTH_FAIL));
                                            Log.i("AUTH_TEST", "onError: errorCode" + errorCode + "---throwable:" + throwable.getMessage());
                                            // the SDK could not be opened
                                            if (errorCode == 1) {
                                                SingleToast.showToast(moxieContext.getContext(), "SDK打开失败!");
                                                return true;
                                            }
                                            return super.onError(moxieContext, errorCode, throwable);
                                        }
                                    });
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchResult(new AuthStatusData(AuthType.OPERATOR, AuthStatus.AUTH_UNKNOW));
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void uploadRCInfo(Application application) {
        // Delegates to RCUpdateInfo. Nothing is stored in pendingCallbacks, so clear and
        // dispatchResult have no effect on this upload.
        RCUpdateInfo.uploadInfoAsync(application);
    }


    /**
     * Notifies the callback stored for the type, then removes it, so later results for that type
     * are ignored until a start method stores a new one. A null status, used when the activity is
     * gone, only removes the entry. A type with no entry, as after clear, is a no-op.
     */
    private void dispatchResult(AuthStatusData statusData) {
        AuthType authType = statusData.getType();
        AuthStatus status = statusData.getStatus();
        if (pendingCallbacks.containsKey(authType)) {
            if (status != null) {
                pendingCallbacks.get(authType).notifyT(status);
            }
            pendingCallbacks.remove(authType);
        }
    }

    @Override
    public void clear() {
        // Any flow still running afterwards finds no entry in dispatchResult and ends without
        // notifying anyone.
        pendingCallbacks.clear();
    }

    /**
     * Returns the parsed bean only for codes -1 or 0; any other code or an unparseable body shows
     * a message and dispatches failure, and a dead activity consumes the callback with no notification.
     */
    private BaseBean handleResponse(Response response, final Activity currentActivity, final AuthType type) throws IOException {
        // Dismissed first, so every reply, accepted or not, closes the dialog shown by the start
        // method.
        LoadingDialogUtils.dismissLoadingDialog();
        if (isActivityInvalid(currentActivity)) {
            // Closed unread, since no result will be built from the body.
            response.close();
            dispatchResult(new AuthStatusData(type, null));
            return null;
        }
        // string() reads and closes the body. An IOException here sits outside the try, so it
        // propagates out of onResponse instead of reaching handleFailure.
        String responseStr = response.body().string();
        try {
            // Gson throws JsonSyntaxException for malformed JSON, and the catch hands it to
            // handleFailure, which shows error_json_syntax.
            final BaseBean baseBean = gson.fromJson(responseStr, BaseBean.class);
            // A body such as {"code":3,"message":"m"} falls through: the UI thread shows "m" and
            // dispatches AUTH_FAIL. A null bean, as Gson returns for an empty body, shows the
            // fixed fallback text instead.
            if (baseBean != null && (baseBean.getCode() == -1 || baseBean.getCode() == 0)) {
                return baseBean;
            }
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = (baseBean == null) ? "未知错误" : baseBean.getMessage();
                    SingleToast.showToast(currentActivity, msg);
                    dispatchResult(new AuthStatusData(type, AuthStatus.AUTH_FAIL));
                }
            });
        } catch (Exception e) {
            // an unparseable body is reported as a failure
            handleFailure(e, currentActivity, type);
        }
        // Null is returned on every path except the accepted one, including after the failure has
        // been posted.
        return null;
    }

    private void handleFailure(final Throwable throwable, final Activity currentActivity, final AuthType type) {
        // Dismissed here too, because onFailure reaches this method without any handleResponse
        // call.
        LoadingDialogUtils.dismissLoadingDialog();
        // A dead activity gets no toast. The callback is removed with a null status directly from
        // the calling thread, which for onFailure is an OkHttp thread.
        if (isActivityInvalid(currentActivity)) {
            dispatchResult(new AuthStatusData(type, null));
            return;
        }
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // SocketTimeoutException is an IOException, so it must be tested before the
                // IOException branch. For example, a read that exceeds the 30 seconds set in
                // DataManager shows error_timeout, not error_network.
                if (throwable instanceof SocketTimeoutException) {
                    SingleToast.showToastResId(currentActivity, R.string.error_timeout);
                } else if (throwable instanceof JsonSyntaxException) {
                    SingleToast.showToastResId(currentActivity, R.string.error_json_syntax);
                } else if (throwable instanceof IOException) {
                    SingleToast.showToastResId(currentActivity, R.string.error_network);
                } else {
                    SingleToast.showToastResId(currentActivity, R.string.error_unknown);
                }
                dispatchResult(new AuthStatusData(type, AuthStatus.AUTH_FAIL));
            }
        });
    }
}
