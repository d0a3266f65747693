/*
 * The three auth types an AuthStatusData can carry with its status.
 */
package com.evnerel.auth.data.entity;

public enum AuthType {
    LIVING_ALI, ZHIMA, OPERATOR
}
