package com.lannoren.appmakerstorenative.base

/**
 * Holds the attached view; null once detached, so late results reach no dead screen.
 */
abstract class BaseMvpPresenter<V> : MvpPresenter<V> {

    /**
     * Only attachView and detachView change it. Check for null before each use.
     */
    var view: V? = null
        private set

    override fun attachView(mvpView: V) {
        view = mvpView
    }

    override fun detachView() {
        view = null
    }
}
