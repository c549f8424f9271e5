/*
 * Maps animation time to eased progress. getInterpolation clamps the input, solveT inverts the x
 * polynomial and sampleY evaluates y at the parameter found. The constructor turns the control
 * points into coefficients once, so each frame does only arithmetic.
 */
package com.meldevex.mp3cutter.ringtone.view.interpolator;

import android.view.animation.Interpolator;

/**
 * Cubic Bezier easing through (0,0), (x1,y1), (x2,y2), (1,1), as CSS cubic-bezier() describes it.
 * For an input x it finds the t where x(t) = x, then answers y(t). x1 and x2 must lie in [0, 1],
 * so x(t) only grows and each x has one t.
 */
public class CubicBezierInterpolator implements Interpolator {
    /**
     * Tolerance on x, not on t, for both the Newton stop and the bisection stop.
     */
    private static final double EPSILON = 1e-7;

    // x(t) = ((ax * t + bx) * t + cx) * t, and the same for y: the Bezier polynomial with the
    // end points (0,0) and (1,1) already put in.
    private final double ax, bx, cx;
    private final double ay, by, cy;

    public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        // With x1 = 0.25 and x2 = 0.25: cx = 0.75, bx = 0 - 0.75 = -0.75 and ax = 1 - 0.75 + 0.75
        // = 1.0. ax + bx + cx = 1 always, so x(1) = 1.
        cx = 3.0 * x1;
        bx = 3.0 * (x2 - x1) - cx;
        ax = 1.0 - cx - bx;
        cy = 3.0 * y1;
        by = 3.0 * (y2 - y1) - cy;
        ay = 1.0 - cy - by;
    }

    private double sampleX(double t) {
        return ((ax * t + bx) * t + cx) * t;
    }

    private double sampleY(double t) {
        return ((ay * t + by) * t + cy) * t;
    }

    private double sampleSlopeX(double t) {
        // The derivative dx/dt of sampleX, used as the divisor of each Newton step.
        return (3.0 * ax * t + 2.0 * bx) * t + cx;
    }

    /**
     * Newton's method from t = x converges in a few steps on most curves. Where the slope is flat
     * or a step leaves [0, 1], bisection finishes the job, since x(t) is monotonic.
     */
    private double solveT(double x) {
        double t = x;
        for (int i = 0; i < 8; i++) {
            double error = sampleX(t) - x;
            if (Math.abs(error) < EPSILON) {
                return t;
            }
            double slope = sampleSlopeX(t);
            if (Math.abs(slope) < EPSILON) {
                break;
            }
            t -= error / slope;
            // The bisection below restarts from t = x with its own bounds, so an out-of-range step
            // is simply discarded.
            if (t < 0.0 || t > 1.0) {
                break;
            }
        }

        double low = 0.0;
        double high = 1.0;
        t = x;
        // Sixty-four halvings narrow [0, 1] far past the tolerance, so the loop ends on the
        // EPSILON check or with t at the limit of double precision.
        for (int i = 0; i < 64; i++) {
            double value = sampleX(t);
            if (Math.abs(value - x) < EPSILON) {
                break;
            }
            if (value < x) {
                low = t;
            } else {
                high = t;
            }
            t = (low + high) / 2.0;
        }
        return t;
    }

    @Override
    public float getInterpolation(float input) {
        // Exact ends, so an animation starts at 0 and ends at 1 whatever the solver's rounding.
        // Between them the output can leave [0, 1] when y1 or y2 does.
        if (input <= 0f) {
            return 0f;
        }
        if (input >= 1f) {
            return 1f;
        }
        return (float) sampleY(solveT(input));
    }
}
