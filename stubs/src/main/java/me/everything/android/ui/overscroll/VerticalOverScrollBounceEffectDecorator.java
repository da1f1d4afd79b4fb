// Stand-in for overscroll-decor's VerticalOverScrollBounceEffectDecorator: as the touch listener of
// the adapter's view it takes over a vertical drag that goes past the view's start or end, moves
// the view by a third of the drag and reports each move; on release it reports the bounce-back,
// animates the view back and reports idle.
package me.everything.android.ui.overscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor, View.OnTouchListener {
    /**
     * Drags move the view by a third both away from and back towards the edge in this stub, while
     * the library's decorator by default uses a ratio of 3 outwards and 1 back.
     */
    private static final float DRAG_RATIO = 3f;
    private static final long BOUNCE_BACK_MILLIS = 200;

    private final IOverScrollDecoratorAdapter adapter;
    private IOverScrollUpdateListener listener = (decor, state, offset) -> { };
    private int state = IOverScrollState.STATE_IDLE;
    private boolean tracking;
    private float lastY;
    private float offset;
    private ObjectAnimator bounceBack;

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter adapter) {
        this.adapter = adapter;
        adapter.getView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter.getView().setOnTouchListener(this);
    }

    @Override
    public View getView() {
        return adapter.getView();
    }

    @Override
    public void setOverScrollUpdateListener(IOverScrollUpdateListener listener) {
        this.listener = listener;
    }

    /** Returns true while it handles the drag itself, so the view does not scroll meanwhile. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                track(event.getRawY());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    // The view's child took the down event.
                    track(event.getRawY());
                    return false;
                }
                return move(event.getRawY());
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return release();
            default:
                return false;
        }
    }

    private void track(float y) {
        tracking = true;
        lastY = y;
        if (bounceBack != null) {
            bounceBack.cancel();
        }
    }

    private boolean move(float y) {
        float dy = y - lastY;
        lastY = y;
        if (!dragging()) {
            if (dy > 0 && adapter.isInAbsoluteStart()) {
                state = IOverScrollState.STATE_DRAG_START_SIDE;
            } else if (dy < 0 && adapter.isInAbsoluteEnd()) {
                state = IOverScrollState.STATE_DRAG_END_SIDE;
            } else {
                return false;
            }
            offset = 0;
        }
        offset += dy / DRAG_RATIO;
        if (state == IOverScrollState.STATE_DRAG_START_SIDE ? offset <= 0 : offset >= 0) {
            // Dragged back over the edge: the view scrolls normally again.
            update(IOverScrollState.STATE_IDLE, 0);
            return false;
        }
        update(state, offset);
        return true;
    }

    private boolean release() {
        if (!dragging()) {
            return false;
        }
        update(IOverScrollState.STATE_BOUNCE_BACK, offset);
        // The bounce-back here is one fixed 200 ms decelerating animation, while the library's
        // decorator first slows the release velocity down and scales the bounce-back time with the
        // offset.
        bounceBack = ObjectAnimator.ofFloat(getView(), View.TRANSLATION_Y, offset, 0f);
        bounceBack.setDuration(BOUNCE_BACK_MILLIS);
        bounceBack.setInterpolator(new DecelerateInterpolator());
        bounceBack.addUpdateListener(a -> {
            if (state == IOverScrollState.STATE_BOUNCE_BACK) {
                offset = (float) a.getAnimatedValue();
                listener.onOverScrollUpdate(this, state, offset);
            }
        });
        bounceBack.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bounceBack = null;
                update(IOverScrollState.STATE_IDLE, 0);
            }
        });
        bounceBack.start();
        return true;
    }

    private boolean dragging() {
        return state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE;
    }

    private void update(int newState, float newOffset) {
        state = newState;
        offset = newOffset;
        getView().setTranslationY(newOffset);
        listener.onOverScrollUpdate(this, newState, newOffset);
    }
}
