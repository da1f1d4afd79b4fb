package com.lannoren.appmakerstorenative.base

/**
 * A presenter bound to a view between attachView and detachView; viewIsReady starts its work.
 */
interface MvpPresenter<V> {

    fun attachView(mvpView: V)

    /**
     * Called after attachView, when the view can take results.
     */
    fun viewIsReady()

    fun detachView()
}
