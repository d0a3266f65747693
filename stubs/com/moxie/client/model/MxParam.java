// Stand-in for the Moxie data check SDK (a sign-in service, not rebuilt); see MoxieSDK.
package com.moxie.client.model;

public class MxParam {

    private String apiKey;
    private String taskType;
    private String userId;
    private String name;
    private String phone;
    private String idcard;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

    @Override
    public String toString() {
        return taskType + " task " + userId + " for " + name + "/" + idcard + "/" + phone + " (" + apiKey + ")";
    }
}
