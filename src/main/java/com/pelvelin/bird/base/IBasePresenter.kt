/*
 * Marker interface tying a presenter type to its view type.
 */
package com.pelvelin.bird.base

interface IBasePresenter<V : IBaseView>
