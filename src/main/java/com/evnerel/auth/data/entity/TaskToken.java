/*
 * Holds a task ID and a token, readable only through its two getters.
 */
package com.evnerel.auth.data.entity;

public class TaskToken {

    private String taskID;
    private String token;

    public String getTaskID() {
        return taskID;
    }

    public String getToken() {
        return token;
    }
}
