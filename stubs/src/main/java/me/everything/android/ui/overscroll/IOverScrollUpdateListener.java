// Stand-in for overscroll-decor's IOverScrollUpdateListener: told the state and the offset (positive
// past the start, negative past the end) on every move of an over-scroll.
package me.everything.android.ui.overscroll;

public interface IOverScrollUpdateListener {
    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);
}
