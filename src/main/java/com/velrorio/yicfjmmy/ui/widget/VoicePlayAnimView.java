package com.velrorio.yicfjmmy.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;

/**
 * TextView that plays a looping three-frame voice icon as a compound drawable: on the left when
 * setVoiceFrom(true), on the right otherwise.
 */
public class VoicePlayAnimView extends TextView {

	/**
	 * Per-frame time in ms, read only while initAnimImage builds the frames. Three frames give a
	 * 900 ms loop, and changing this later does not affect them.
	 */
	private int mDuration = 300;
	private AnimationDrawable mLeftAnimationDrawable;
	private AnimationDrawable mRightAnimationDrawable;
	private AlphaAnimation mAlphaAnimation;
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

	private void initAnimImage() {
		mAlphaAnimation = new AlphaAnimation(0.1f, 0.1f);
		mAlphaAnimation.setDuration(1000);
		mAlphaAnimation.setRepeatCount(Animation.INFINITE);
		mAlphaAnimation.setRepeatMode(Animation.REVERSE);

		// 初始化动画
		mLeftAnimationDrawable = new AnimationDrawable();
		Drawable leftDrawale1;
		// API 22 and up use the overload with a theme argument, passed as null; lower levels use
		// the single-argument call.
		if (android.os.Build.VERSION.SDK_INT >= 22) {
			leftDrawale1 = getResources().getDrawable(
					R.mipmap.left_voice_node_play01, null);
		} else {
			leftDrawale1 = getResources().getDrawable(
					R.mipmap.left_voice_node_play01);
		}
		leftDrawale1.setBounds(0, 0, leftDrawale1.getIntrinsicWidth(),
				leftDrawale1.getIntrinsicHeight());
		mLeftAnimationDrawable.addFrame(leftDrawale1, mDuration);
		Drawable leftDrawale2;
		if (android.os.Build.VERSION.SDK_INT >= 22) {
			leftDrawale2 = getResources().getDrawable(
					R.mipmap.left_voice_node_play02, null);
		} else {
			leftDrawale2 = getResources().getDrawable(
					R.mipmap.left_voice_node_play02);
		}
		leftDrawale2.setBounds(0, 0, leftDrawale2.getIntrinsicWidth(),
				leftDrawale2.getIntrinsicHeight());
		mLeftAnimationDrawable.addFrame(leftDrawale2, mDuration);

		Drawable leftDrawale3;
		if (android.os.Build.VERSION.SDK_INT >= 22) {
			leftDrawale3 = getResources().getDrawable(
					R.mipmap.left_voice_node_play03, null);
		} else {
			leftDrawale3 = getResources().getDrawable(
					R.mipmap.left_voice_node_play03);
		}
		leftDrawale3.setBounds(0, 0, leftDrawale3.getIntrinsicWidth(),
				leftDrawale3.getIntrinsicHeight());
		mLeftAnimationDrawable.addFrame(leftDrawale3, mDuration);
		// Loop forever instead of holding the last frame.
		mLeftAnimationDrawable.setOneShot(false);
		// Marks the drawable visible; restart true puts it back on its first frame.
		mLeftAnimationDrawable.setVisible(true, true);

		mRightAnimationDrawable = new AnimationDrawable();
		Drawable chattingTDrawable_1;
		if (android.os.Build.VERSION.SDK_INT >= 22) {
			chattingTDrawable_1 = getResources().getDrawable(
					R.mipmap.right_voice_node_play01, null);
		} else {
			chattingTDrawable_1 = getResources().getDrawable(
					R.mipmap.right_voice_node_play01);
		}
		chattingTDrawable_1.setBounds(0, 0,
				chattingTDrawable_1.getIntrinsicWidth(),
				chattingTDrawable_1.getIntrinsicHeight());
		mRightAnimationDrawable.addFrame(chattingTDrawable_1, mDuration);
		Drawable chattingTDrawable_2;
		if (android.os.Build.VERSION.SDK_INT >= 22) {
			chattingTDrawable_2 = getResources().getDrawable(
					R.mipmap.right_voice_node_play02, null);
		} else {
			chattingTDrawable_2 = getResources().getDrawable(
					R.mipmap.right_voice_node_play02);
		}
		chattingTDrawable_2.setBounds(0, 0,
				chattingTDrawable_2.getIntrinsicWidth(),
				chattingTDrawable_2.getIntrinsicHeight());
		mRightAnimationDrawable.addFrame(chattingTDrawable_2, mDuration);
		Drawable chattingTDrawable_3;
		if (android.os.Build.VERSION.SDK_INT >= 22) {
			chattingTDrawable_3 = getResources().getDrawable(
					R.mipmap.right_voice_node_play03, null);
		} else {
			chattingTDrawable_3 = getResources().getDrawable(
					R.mipmap.right_voice_node_play03);
		}
		chattingTDrawable_3.setBounds(0, 0,
				chattingTDrawable_3.getIntrinsicWidth(),
				chattingTDrawable_3.getIntrinsicHeight());
		mRightAnimationDrawable.addFrame(chattingTDrawable_3, mDuration);
		mRightAnimationDrawable.setOneShot(false);
		mRightAnimationDrawable.setVisible(true, true);

	}

	// 设置语音来自哪里
	public final void setVoiceFrom(boolean is_from) {
		this.isFrom = is_from;
	}

	public final void startVoiceAnimation() {
		if (isFrom) {
			// Replacing all four compound drawables removes the other side's icon, so only one
			// side shows at a time.
			this.setCompoundDrawablesWithIntrinsicBounds(
					mLeftAnimationDrawable, null, null, null);
			// start() does nothing while already running, so stopping first makes every call
			// replay from the first frame.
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
		// frame drawables are stopped in any case.
		if (mAlphaAnimation != null && mAlphaAnimation.isInitialized()) {
			setAnimation(null);
		}
		mLeftAnimationDrawable.stop();
		mRightAnimationDrawable.stop();
	}

}
