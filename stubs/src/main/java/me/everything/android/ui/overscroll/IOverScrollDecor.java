// Stand-in for overscroll-decor's IOverScrollDecor: a decorator over one scrolling view.
package me.everything.android.ui.overscroll;

import android.view.View;

public interface IOverScrollDecor {
    View getView();

    void setOverScrollUpdateListener(IOverScrollUpdateListener listener);
}
