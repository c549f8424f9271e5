/*
 * Extends the library ring with a remembered progress value, so an animation can start from the
 * value last set; setMax forwards to setMaxProgress. Every animation frame goes through
 * setProgress, which keeps the field and the drawn arc equal, and detaching from the window
 * cancels any running animation.
 */
package com.meldevex.mp3cutter.ringtone.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import com.jackandphantom.circularprogressbar.CircleProgressbar;

/**
 * The progress bar library's ring for progress/max, which can also animate to a new progress. The
 * splash skip button draws its countdown with it.
 */
public class CircleProgressBar extends CircleProgressbar {
    /**
     * The last value passed to setProgress. It starts at 0, so the first animation runs from 0.
     */
    private float progress;
    private ValueAnimator animator;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        setMaxProgress(max);
    }

    @Override
    public void setProgress(float progress) {
        this.progress = progress;
        super.setProgress(progress);
    }

    /**
     * Moves the arc from where it is now to the new progress over 100 ms, the splash countdown's
     * tick. A new call takes over from a running animation.
     */
    public void setProgressWithAnimation(float progress) {
        if (animator != null) {
            // Cancelling leaves the field at the last frame drawn, so the next animation continues
            // from there. For example, a run from 0 to 50 stopped at 30 and then asked for 60 goes
            // from 30 to 60 with no jump.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(100);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the update listener from calling setProgress on a view that is no longer attached.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
