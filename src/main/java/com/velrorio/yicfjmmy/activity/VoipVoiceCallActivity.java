/*
 * Shows a voice-call screen for an incoming or outgoing call, configured entirely from intent
 * extras. onCreate binds the views, routes all five check boxes to onCheckedChanged, and reads the
 * extras in setupData, which also picks which control layout is visible. It then runs voipCall:
 * for incoming calls it vibrates and loops the ring, and for outgoing calls it checks the user id,
 * membership and coin balance. finish is overridden to post the real finish 1200 ms later on the
 * UI thread, so every finish call in this class is delayed. onResume sets AppManager.isInCall and
 * onDestroy clears it, also stopping the vibrator and the ring.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.listener.MessageCallbackListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.yuntongxun.ecsdk.platformtools.ECHandlerHelper;

public class VoipVoiceCallActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

	/**
	 * Overwritten in setupData before anything reads it; true unless the intent says the call is
	 * outgoing.
	 */
	protected boolean mIncomingCall = false;
	protected String mCallId;
	private boolean mShowCallTips = false;

	private SimpleDraweeView  mPortrait;//头像;
	private TextView mNicknameTV;//昵称;
	private int mUserId;
	private String mNickname;
	private String mFaceUrl;


	private RelativeLayout mCallControlLay;
	private RelativeLayout mAnswerControlLay;

	private CheckBox mCallCancel;//拒接
	private CheckBox mVoiceBan;//静音
	private CheckBox mSpeaker;//免提

	private CheckBox mCallHangup;//挂断
	private CheckBox mCallAnswer;//接通

	private TextView mCallTips;//等待接听
	private Chronometer mCallTime;//通话时间
	private MediaPlayer mMediaPlayer;
	private String mMsgId;
	private Vibrator mVibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voip_voice_call);
		setupViews();
		setupEvent();
		setupData();
		voipCall();
	}

	@SuppressWarnings("deprecation")
	private void voipCall(){
		try {
			setUserInfo();

			// Fetched for both directions because onDestroy cancels it whenever it is non-null.
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if(mIncomingCall){
				 // Pattern starts after an 800 ms delay, then vibrates 1200 ms and pauses 1600 ms;
				 // repeat index 0 loops from the start until onDestroy cancels it.
				 mVibrator.vibrate(new long[] { 800, 1200, 1600 }, 0);
				 playRing(true);
				 mCallTips.setText(R.string.we_invited_you_to_a_voice_chat);
			}else{
				//判断有没有用户ID
				if(mUserId <= 0){
					ToastUtil.showMessage(R.string.call_error);
					finish();
					return;
				}
				// Non-members hear the ring once, without looping, and after 3 s get the
				// membership dialog; because the call is outgoing, its negative and cancel buttons
				// close the screen.
				if(AppManager.getClientUser() == null || !AppManager.getClientUser().isMember){
					playRing(false);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showSendMsgMemberDialog();
						}
					}, 3000);
					return;
				}
				//已经是会员，余额不足20时提示并结束
				if(AppManager.getClientUser().beansCoinNum < 20){
						mCallTips.setText(R.string.voip_call_connect);
						mVibrator.vibrate(new long[]{ 800, 800}, -1);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mCallTips.setText(R.string.no_balance);
								setResult(RESULT_OK);
								finish();
							}
						}, 1500);
						return;
				}
				// Reached only by a member with at least 20 coins; an empty call id ends the
				// screen with a server-disconnect message.
				if(TextUtils.isEmpty(mCallId)){
					ToastUtil.showMessage(R.string.err_disconnect_server_tips);
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playRing(boolean isLooping){
		try {
			// The asset sits inside the APK, so the player needs the descriptor's start offset and
			// length, not just the descriptor; the descriptor can be closed once setDataSource has
			// it.
			AssetFileDescriptor afd = getAssets().openFd("phonering.mp3");
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// With the ring volume at zero the player is created but never prepared or started, so
			// nothing sounds.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(isLooping);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showSendMsgMemberDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tips);
			// A sex value of 0 selects one membership message and any other value selects the
			// other.
			builder.setMessage(AppManager.getClientUser().sex == 0 ?
							R.string.chat_open_member_tips_tp_frmale
							: R.string.chat_open_member_tips_to_male);
			builder.setNegativeButton(R.string.continue_singles,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// An incoming call stays on screen after the dialog closes, so the
							// user can still reject or answer.
							if(!mIncomingCall){
								finish();
							}
						}
					});
			builder.setPositiveButton(R.string.open_service,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(VoipVoiceCallActivity.this, MemberCenterActivity.class);
							startActivity(intent);
							finish();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					dialogInterface.dismiss();
					if(!mIncomingCall){
						finish();
					}
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupViews() {
		mPortrait = (SimpleDraweeView) findViewById(R.id.portrait);
		mNicknameTV = (TextView) findViewById(R.id.nickname);

		mCallControlLay = (RelativeLayout) findViewById(R.id.call_control_lay);
		mAnswerControlLay = (RelativeLayout) findViewById(R.id.answer_control_lay);

		mCallCancel = (CheckBox) findViewById(R.id.call_cancel);
		mVoiceBan = (CheckBox) findViewById(R.id.voice_ban);
		mSpeaker = (CheckBox) findViewById(R.id.speaker);

		mCallHangup = (CheckBox) findViewById(R.id.call_hangup);
		mCallAnswer = (CheckBox) findViewById(R.id.call_answer);

		mCallTips = (TextView) findViewById(R.id.call_tips);
		mCallTime = (Chronometer) findViewById(R.id.chronometer);
	}


	private void setupEvent(){
		mCallCancel.setOnCheckedChangeListener(this);
		mVoiceBan.setOnCheckedChangeListener(this);
		mSpeaker.setOnCheckedChangeListener(this);
		mCallHangup.setOnCheckedChangeListener(this);
		mCallAnswer.setOnCheckedChangeListener(this);
	}

	private void setupData(){
		// The default of -1 makes voipCall reject an outgoing call that has no user id.
		mUserId = getIntent().getIntExtra("user_id",-1);
		mNickname = getIntent().getStringExtra("nickname");
		mFaceUrl = getIntent().getStringExtra("face_url");
		mIncomingCall = !getIntent().getBooleanExtra("extra_outgoing_call", false);
		mMsgId = getIntent().getStringExtra("msg_id");
		// Must run after setupViews because it changes the visibility of the bound layouts.
		setCallDirect(mIncomingCall ? CallType.INCOMING : CallType.OUTGOING);
	}

	private void setUserInfo(){
		try {
			if(!TextUtils.isEmpty(mFaceUrl)){
				String url = OSSImageConfig.getAvatarUrl(mFaceUrl);
				mPortrait.setImageURI(Uri.parse(url));
				setCircle();
			}
			if(!TextUtils.isEmpty(mNickname)){
				mNicknameTV.setText(mNickname);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCircle(){
		RoundingParams roundingParams =  mPortrait.getHierarchy().getRoundingParams();
		roundingParams.setRoundAsCircle(true);
		mPortrait.getHierarchy().setRoundingParams(roundingParams);
	}

	/**
	 * INCOMING shows the answer/reject layout. OUTGOING and ALERTING show the call layout with
	 * mute disabled and speaker enabled. INCALL enables both.
	 */
	public void setCallDirect(CallType callDirect){
		if(callDirect == CallType.INCOMING){
			mAnswerControlLay.setVisibility(View.VISIBLE);
			mCallControlLay.setVisibility(View.GONE);
		}else if(callDirect == CallType.OUTGOING || callDirect == CallType.ALERTING){
			mAnswerControlLay.setVisibility(View.GONE);
			mCallControlLay.setVisibility(View.VISIBLE);
			mVoiceBan.setEnabled(false);
			mSpeaker.setEnabled(true);
		}else if(callDirect == CallType.INCALL){
			mAnswerControlLay.setVisibility(View.GONE);
			mCallControlLay.setVisibility(View.VISIBLE);
			setControlEnable(true);
		}
	}

	private void setControlEnable(boolean enable){
		mVoiceBan.setEnabled(enable);
		mSpeaker.setEnabled(enable);
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		try {
			switch (compoundButton.getId()){
				case R.id.call_cancel:
					finish();
					if(!AppManager.getClientUser().isMember){
						finish();
					}
					break;
				case R.id.call_hangup:
					finish();
					break;
				case R.id.call_answer:
					// Members mark the stored call message as answered before closing; non-members
					// get the membership dialog and the screen stays open.
					if(AppManager.getClientUser().isMember){
						updateStatus(IMessage.VoiceCallStatus.ANSWER);
						finish();
					}else{
						showSendMsgMemberDialog();
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without a message id. Otherwise it writes the status, re-reads the row and
	 * passes it to the message listener so the chat item shows the new status.
	 */
	private void updateStatus(int status){
		if(!TextUtils.isEmpty(mMsgId)){
			IMessageSqlManager.updateIMessageVoiceCallStatus(mMsgId, status);
			IMessage msg = IMessageSqlManager.queryIMessageByMsgId(mMsgId);
			MessageCallbackListener.getInstance().notifyMessageItemChange(msg);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume so the call screen turns the display on and shows over the
		// lock screen.
		enterIncallMode();
		AppManager.isInCall = true;
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mVibrator != null){
			mVibrator.cancel();
		}

		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}

		AppManager.isInCall = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	final Runnable OnCallFinish = new Runnable() {
		@Override
		public void run() {
			// Calls the superclass directly; going through the overridden finish would only post
			// this runnable again.
			VoipVoiceCallActivity.super.finish();
		}
	};



	@Override
	public void finish() {
		// Every close, including button handlers and dialog buttons, waits 1200 ms before the
		// activity actually finishes.
		ECHandlerHelper.postDelayedRunnOnUI(OnCallFinish, 1200);
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed, so back cannot dismiss the call screen; only repeated
		// key events fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private boolean isEqualsCall(String callid)
	{
		return !TextUtils.isEmpty(callid) && callid.equals(mCallId);
	}

	protected void enterIncallMode() {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
		);
	}


	/**
	 * setupData only ever passes INCOMING or OUTGOING to setCallDirect.
	 */
	public enum CallType {
		INCOMING,
		ALERTING,
		OUTGOING,
		INCALL ;
	}

}
