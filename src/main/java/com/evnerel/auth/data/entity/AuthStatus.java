/*
 * The four outcomes an auth check can report to its caller.
 */
package com.evnerel.auth.data.entity;

public enum AuthStatus {
    AUTH_SUCCESS, AUTH_FAIL, AUTH_CANCEL, AUTH_UNKNOW
}
