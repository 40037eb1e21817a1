/*
 * A TextView that plays a looping three-frame voice animation as a compound drawable, on the left
 * edge when the voice is marked as "from" and on the right edge otherwise. All drawables are built
 * once in the constructors through initAnimImage. Callers set the side with setVoiceFrom before
 * startVoiceAnimation, because the start call reads that flag to pick the side. stopVoiceAnimation
 * halts both frame animations but leaves the last shown drawable in place.
 */
package com.velrorio.yicfjmmy.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;

public class VoicePlayAnimView extends TextView {

	/**
	 * Frame length in milliseconds for every frame, so one full three-frame cycle takes 900 ms;
	 * the field initializer runs before the constructor body, so initAnimImage already sees 300.
	 */
	private int mDuration = 300;
	private AnimationDrawable mLeftAnimationDrawable;
	private AnimationDrawable mRightAnimationDrawable;
	private AlphaAnimation mAlphaAnimation;
	/**
	 * True selects the left-hand animation, false (the default) the right-hand one.
	 */
	private boolean isFrom = false;

	public VoicePlayAnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAnimImage();
	}

	public VoicePlayAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimImage();
	}

	public VoicePlayAnimView(Context context) {
		super(context);
		initAnimImage();
	}

	/**
	 * Builds two AnimationDrawables of three frames each, one per side, and sets each frame's
	 * bounds to its intrinsic size so it has a drawable area.
	 */
	private void initAnimImage() {
		// Both alpha values are 0.1, so the repeating reverse cycle never changes opacity;
		// stopVoiceAnimation checks this object.
		mAlphaAnimation = new AlphaAnimation(0.1f, 0.1f);
		mAlphaAnimation.setDuration(1000);
		mAlphaAnimation.setRepeatCount(Animation.INFINITE);
		mAlphaAnimation.setRepeatMode(Animation.REVERSE);

		// 初始化动画
		mLeftAnimationDrawable = new AnimationDrawable();
		Drawable leftDrawable1;
		// On API 22 and later the overload that takes a Theme is used with a null theme; older
		// levels use the one-argument call.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			leftDrawable1 = getResources().getDrawable(
					R.mipmap.left_voice_node_play01, null);
		} else {
			leftDrawable1 = getResources().getDrawable(
					R.mipmap.left_voice_node_play01);
		}
		leftDrawable1.setBounds(0, 0, leftDrawable1.getIntrinsicWidth(),
				leftDrawable1.getIntrinsicHeight());
		mLeftAnimationDrawable.addFrame(leftDrawable1, mDuration);
		Drawable leftDrawable2;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			leftDrawable2 = getResources().getDrawable(
					R.mipmap.left_voice_node_play02, null);
		} else {
			leftDrawable2 = getResources().getDrawable(
					R.mipmap.left_voice_node_play02);
		}
		leftDrawable2.setBounds(0, 0, leftDrawable2.getIntrinsicWidth(),
				leftDrawable2.getIntrinsicHeight());
		mLeftAnimationDrawable.addFrame(leftDrawable2, mDuration);

		Drawable leftDrawable3;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			leftDrawable3 = getResources().getDrawable(
					R.mipmap.left_voice_node_play03, null);
		} else {
			leftDrawable3 = getResources().getDrawable(
					R.mipmap.left_voice_node_play03);
		}
		leftDrawable3.setBounds(0, 0, leftDrawable3.getIntrinsicWidth(),
				leftDrawable3.getIntrinsicHeight());
		mLeftAnimationDrawable.addFrame(leftDrawable3, mDuration);
		// Not one-shot, so the frames loop until stop is called.
		mLeftAnimationDrawable.setOneShot(false);
		// The second argument restarts the drawable as it becomes visible.
		mLeftAnimationDrawable.setVisible(true, true);

		mRightAnimationDrawable = new AnimationDrawable();
		Drawable rightDrawable1;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			rightDrawable1 = getResources().getDrawable(
					R.mipmap.right_voice_node_play01, null);
		} else {
			rightDrawable1 = getResources().getDrawable(
					R.mipmap.right_voice_node_play01);
		}
		rightDrawable1.setBounds(0, 0,
				rightDrawable1.getIntrinsicWidth(),
				rightDrawable1.getIntrinsicHeight());
		mRightAnimationDrawable.addFrame(rightDrawable1, mDuration);
		Drawable rightDrawable2;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			rightDrawable2 = getResources().getDrawable(
					R.mipmap.right_voice_node_play02, null);
		} else {
			rightDrawable2 = getResources().getDrawable(
					R.mipmap.right_voice_node_play02);
		}
		rightDrawable2.setBounds(0, 0,
				rightDrawable2.getIntrinsicWidth(),
				rightDrawable2.getIntrinsicHeight());
		mRightAnimationDrawable.addFrame(rightDrawable2, mDuration);
		Drawable rightDrawable3;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			rightDrawable3 = getResources().getDrawable(
					R.mipmap.right_voice_node_play03, null);
		} else {
			rightDrawable3 = getResources().getDrawable(
					R.mipmap.right_voice_node_play03);
		}
		rightDrawable3.setBounds(0, 0,
				rightDrawable3.getIntrinsicWidth(),
				rightDrawable3.getIntrinsicHeight());
		mRightAnimationDrawable.addFrame(rightDrawable3, mDuration);
		mRightAnimationDrawable.setOneShot(false);
		mRightAnimationDrawable.setVisible(true, true);

	}

	// 设置语音来自哪里
	public final void setVoiceFrom(boolean is_from) {
		this.isFrom = is_from;
	}

	public final void startVoiceAnimation() {
		if (isFrom) {
			// This call replaces all four compound drawables, so the other side is cleared and
			// only one icon shows.
			this.setCompoundDrawablesWithIntrinsicBounds(
					mLeftAnimationDrawable, null, null, null);
			// AnimationDrawable.start does nothing while it is already running, so stopping first
			// makes every call restart from the first frame.
			mLeftAnimationDrawable.stop();
			mLeftAnimationDrawable.start();
		} else {
			this.setCompoundDrawablesWithIntrinsicBounds(null, null,
					mRightAnimationDrawable, null);
			mRightAnimationDrawable.stop();
			mRightAnimationDrawable.start();
		}
	}

	/**
	 * stop voice node animation
	 */
	public final void stopVoiceAnimation() {
		// The view animation is cleared only once the alpha animation has been initialized; both
		// frame animations are then stopped regardless of which side is showing.
		if (mAlphaAnimation != null && mAlphaAnimation.isInitialized()) {
			setAnimation(null);
		}
		mLeftAnimationDrawable.stop();
		mRightAnimationDrawable.stop();
	}

}
