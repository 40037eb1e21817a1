/*
 * Grows and fades three full-size circles from the layout's centre, starting them at staggered
 * times. init builds the ripple views together with one AnimatorSet holding three endlessly
 * repeating animators per view. startRippleAnimation shows the views and starts the set, and
 * stopRippleAnimation ends the set and hides the views. The mAnimationRunning flag turns repeated
 * start or stop calls into no-ops. Every circle is drawn with one shared Paint.
 */
package com.velrorio.yicfjmmy.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.velrorio.yicfjmmy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RelativeLayout that, while started, draws circles spreading out from its centre behind its
 * children.
 */
public class RippleBackground extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    /**
     * Length of one ripple cycle in ms; the start delays are spread across this span.
     */
    private static final int RIPPLE_DURATION = 3000;

    private final List<RippleView> mRippleViews = new ArrayList<>();
    private AnimatorSet mAnimatorSet;
    /**
     * Guards start and stop so a second call neither restarts nor ends the set again.
     */
    private boolean mAnimationRunning = false;
    private Paint mPaint;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(context.getResources().getColor(R.color.theme_primary));

        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            RippleView rippleView = new RippleView(context);
            // Stays hidden until startRippleAnimation.
            rippleView.setVisibility(INVISIBLE);
            // Index 0 keeps the ripples behind the layout's own children.
            addView(rippleView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mRippleViews.add(rippleView);

            // Spreads the start times evenly over one cycle: with 3 ripples over 3000 ms, i = 0,
            // 1, 2 gives 0, 1000 and 2000 ms.
            long delay = (long) i * RIPPLE_DURATION / RIPPLE_COUNT;
            // Each view scales from 10% to full size while its alpha falls from 0.6 to 0.
            animators.add(ripple(ObjectAnimator.ofFloat(rippleView, "ScaleX", 0.1f, 1.0f), delay));
            animators.add(ripple(ObjectAnimator.ofFloat(rippleView, "ScaleY", 0.1f, 1.0f), delay));
            animators.add(ripple(ObjectAnimator.ofFloat(rippleView, "Alpha", 0.6f, 0f), delay));
        }
        mAnimatorSet = new AnimatorSet();
        // The set passes this interpolator to each animator it plays.
        mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimatorSet.playTogether(animators);
    }

    private ObjectAnimator ripple(ObjectAnimator animator, long delay) {
        // With RESTART, each ripple jumps back to small and opaque at the start of every cycle.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setDuration(RIPPLE_DURATION);
        return animator;
    }

    public void startRippleAnimation() {
        if (!mAnimationRunning) {
            for (RippleView rippleView : mRippleViews) {
                rippleView.setVisibility(VISIBLE);
            }
            mAnimatorSet.start();
            mAnimationRunning = true;
        }
    }

    public void stopRippleAnimation() {
        if (mAnimationRunning) {
            // The views are hidden right after the set ends, so whatever values it leaves on them
            // are never seen.
            mAnimatorSet.end();
            for (RippleView rippleView : mRippleViews) {
                rippleView.setVisibility(INVISIBLE);
            }
            mAnimationRunning = false;
        }
    }

    private class RippleView extends View {

        RippleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Half the smaller side keeps the circle inside the view at scale 1, so a 400×600 view
            // gives a radius of 200.
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
        }
    }
}
