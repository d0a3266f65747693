/*
 * Base for presenters: holds the view passed in and gathers each subscription's Disposable into
 * one CompositeDisposable, so they can be disposed together.
 */
package com.pelvelin.bird.base;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BasePresenter<V extends IBaseView> {

    protected V mView;

    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public BasePresenter(V view) {
        mView = view;
    }

    protected void addDisposable(Disposable disposable) {
        mDisposables.add(disposable);
    }
}
