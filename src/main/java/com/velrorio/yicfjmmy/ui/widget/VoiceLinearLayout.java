package com.velrorio.yicfjmmy.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velrorio.yicfjmmy.R;

/**
 * LinearLayout of the voice recording panel. It draws a circle behind its children, centred in the
 * layout, whose radius follows the microphone level passed to animateRadius.
 */
public class VoiceLinearLayout extends LinearLayout {

    private Paint mPaint;
    private float mRadius;
    private ValueAnimator mAnimator;

    public VoiceLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // A ViewGroup skips onDraw unless this is cleared.
        setWillNotDraw(false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(context.getResources().getColor(R.color.theme_primary));
        mPaint.setAlpha(0x40);
    }

    /**
     * Moves the circle's radius (px) smoothly from its current value to radius.
     */
    public void animateRadius(float radius) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mRadius, radius);
        mAnimator.setDuration(100);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRadius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mRadius, mPaint);
        }
    }
}
