/*
 * Tracks only a drag from the left edge, by hand, without the library's drag helper, shadow
 * drawable, other edges or fling handling. It never finishes an activity itself, so callers react
 * through onContentViewSwipedBack.
 */
package me.imid.swipebacklayout.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside SwipeBackLayout library, which no registry serves. Own small code: a
 * drag that starts at the left edge moves the content view right with the finger, a scrim fading
 * as it moves is drawn left of the content; released past the threshold the content slides off to
 * the right and onContentViewSwipedBack is called, else it settles back.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int EDGE_LEFT = 1;
    private static final int EDGE_SIZE_DP = 20;
    private static final float SCROLL_THRESHOLD = 0.3f;
    private static final int SETTLE_DURATION = 250;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final Paint scrimPaint = new Paint();
    private final int edgeSize;
    private final int touchSlop;
    private View contentView;
    private int scrimColor = 0x99000000;
    private boolean enableGesture = true;
    private boolean tracking;
    private boolean overThreshold;
    private int state = STATE_IDLE;
    private float downX, downY;
    private float scrollPercent;

    public SwipeBackLayout(Context context) {
        super(context);
        edgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The view that follows the finger; it may sit anywhere inside this layout. */
    public void setContentView(View view) {
        // Public here, with no activity attached; the library sets its content view itself when it
        // is attached to an activity.
        contentView = view;
    }

    public void setScrimColor(int color) {
        scrimColor = color;
        invalidate();
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN has already gone through onInterceptTouchEvent.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            track(ev);
        }
        return tracking || state == STATE_DRAGGING;
    }

    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // The edge is a fixed 20 dp here, with no setter, unlike the library's
                // setEdgeSize. A touch that lands while a settle animation runs is not tracked.
                tracking = enableGesture && contentView != null && state == STATE_IDLE && downX < edgeSize;
                if (tracking) {
                    overThreshold = false;
                    for (SwipeListener l : new ArrayList<>(listeners)) {
                        l.onEdgeTouch(EDGE_LEFT);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    break;
                }
                float dx = ev.getX() - downX;
                if (state != STATE_DRAGGING && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    setState(STATE_DRAGGING);
                }
                if (state == STATE_DRAGGING) {
                    moveTo(Math.max(0, Math.min(dx, contentView.getWidth())));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking && state == STATE_DRAGGING) {
                    // Only the position decides here. The library's release also finishes on a
                    // rightward fling below the threshold, going by the release velocity.
                    boolean finish = ev.getActionMasked() == MotionEvent.ACTION_UP && scrollPercent > SCROLL_THRESHOLD;
                    settleTo(finish);
                }
                tracking = false;
                break;
        }
        return state == STATE_DRAGGING;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onScrollStateChange(state, scrollPercent);
            }
        }
    }

    private void moveTo(float left) {
        contentView.setTranslationX(left);
        scrollPercent = contentView.getWidth() > 0 ? left / contentView.getWidth() : 0;
        invalidate();
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onScrollStateChange(state, scrollPercent);
        }
        if (!overThreshold && scrollPercent >= SCROLL_THRESHOLD) {
            overThreshold = true;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onScrollOverThreshold();
            }
        }
    }

    private void settleTo(final boolean finish) {
        setState(STATE_SETTLING);
        float from = contentView.getTranslationX();
        float to = finish ? contentView.getWidth() : 0;
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration((long) (SETTLE_DURATION * Math.abs(to - from) / Math.max(1, contentView.getWidth())));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (finish) {
                    for (SwipeListener l : new ArrayList<>(listeners)) {
                        if (l instanceof SwipeListenerEx) {
                            ((SwipeListenerEx) l).onContentViewSwipedBack();
                        }
                    }
                }
                setState(STATE_IDLE);
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (contentView == null || scrollPercent <= 0) {
            return;
        }
        // The scrim covers what the content has uncovered, from this layout's left edge to the content's.
        float left = 0;
        for (View v = contentView; v != null && v != this; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            left += v.getLeft() + v.getTranslationX();
        }
        int alpha = (int) (Color.alpha(scrimColor) * (1 - scrollPercent));
        scrimPaint.setColor((alpha << 24) | (scrimColor & 0x00ffffff));
        canvas.drawRect(0, 0, left, getHeight(), scrimPaint);
    }

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();
    }

    public interface SwipeListenerEx extends SwipeListener {
        void onContentViewSwipedBack();
    }
}
