/*
 * Presenter contract for the take-away activity, bound to TakeAwayActivityView.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.activity

import com.lannoren.appmakerstorenative.base.MvpPresenter

interface TakeAwayActivityMvpPresenter : MvpPresenter<TakeAwayActivityView>
