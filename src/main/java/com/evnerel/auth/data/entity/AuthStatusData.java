/*
 * Pairs an auth type with its outcome; both are fixed at construction and exposed only through
 * getters.
 */
package com.evnerel.auth.data.entity;

public class AuthStatusData {

    private final AuthType type;
    private final AuthStatus status;

    public AuthStatusData(AuthType type, AuthStatus status) {
        this.type = type;
        this.status = status;
    }

    public AuthType getType() {
        return type;
    }

    public AuthStatus getStatus() {
        return status;
    }
}
