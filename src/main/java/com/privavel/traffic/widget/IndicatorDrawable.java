/*
 * Draws a three-dot loading indicator and animates which dot is dark. A ValueAnimator counts from
 * 0 to 3 over 900 ms and repeats without end. Its listener turns the value into the active dot and
 * calls invalidateSelf only when the dot changes. draw sizes the dots from the bounds. start and
 * stop drive the animator, and stop also resets the dark dot.
 */
package com.privavel.traffic.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Three grey dots in the middle of the bounds; the highlighted dot moves from left to right while
 * the drawable runs.
 */
public class IndicatorDrawable extends Drawable implements Animatable {

    private static final int DOTS = 3;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator mAnimator = ValueAnimator.ofInt(0, DOTS);
    private int mActive = 0;
    private boolean mRunning = false;

    public IndicatorDrawable() {
        mAnimator.setDuration(900);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The linear count reaches 3 only at the end of a cycle, so it is clamped to the
                // last dot; each dot stays dark for about 300 ms.
                int active = Math.min(DOTS - 1, (Integer) animation.getAnimatedValue());
                if (active != mActive) {
                    mActive = active;
                    invalidateSelf();
                }
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius is an eighth of the shorter side, at least 2 px, and the dots sit three radii
        // apart around the centre. Bounds of 48x24 give radius 3 and dots at centre x minus 9,
        // centre x and centre x plus 9.
        float radius = Math.max(2f, Math.min(b.height(), b.width()) / 8f);
        float gap = radius * 3;
        float x = b.exactCenterX() - gap;
        for (int i = 0; i < DOTS; i++) {
            // While stopped, every dot draws light grey whatever mActive holds.
            mPaint.setColor(i == mActive && isRunning() ? 0xFF555555 : 0xFFBBBBBB);
            canvas.drawCircle(x + gap * i, b.exactCenterY(), radius, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // The guard keeps a second start from restarting the animation at dot 0.
        if (!mRunning) {
            mRunning = true;
            mAnimator.start();
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        mAnimator.cancel();
        mActive = 0;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }
}
