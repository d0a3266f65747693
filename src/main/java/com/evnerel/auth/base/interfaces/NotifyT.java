/*
 * One-method callback that hands a single value of type T back.
 */
package com.evnerel.auth.base.interfaces;

public interface NotifyT<T> {

    void notifyT(T t);
}
