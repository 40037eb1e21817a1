/*
 * Plays a matching animation around the user's avatar while asking the server for matched users,
 * then opens the card screen with them. setupData loads the avatar and, half a second later,
 * startAnim scales it in, starts the ripples when the scale ends, records mStartTime and sends
 * MatchPeopleTask. Both exits, toSlideCardActivity and the overridden finish, wait until
 * SHOW_TIME_MIN has passed since mStartTime before stopping the ripples. Empty answers and errors
 * share one retry counter.
 */
package com.velrorio.yicfjmmy.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.MatchPeopleRequest;
import com.velrorio.yicfjmmy.ui.widget.RippleBackground;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MatchPeopleActivity extends BaseActivity {

    private final int SHOW_TIME_MIN = 3500; // 匹配页面最短显示时间
    private RippleBackground match_people_point2_rl, match_people_point1_rl, match_people_point3_rl, match_people_photo_rl;
    private SimpleDraweeView head_portrait;
    /**
     * Counts retries for both empty results and errors; a retry goes out only while it is below 3,
     * so at most four requests are sent in all.
     */
    private int mRetryRequestCount = 0;
    /**
     * Stays 0 until startAnim runs, so a finish before then measures the whole epoch in
     * milliseconds, gets a negative delay and closes at once.
     */
    private long mStartTime;  //开始加载时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_people);
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        setupViews();
        setupData();
    }

    private void setupViews() {
        match_people_point2_rl = (RippleBackground) findViewById(R.id.match_people_point2_rl);
        match_people_point1_rl = (RippleBackground) findViewById(R.id.match_people_point1_rl);
        match_people_point3_rl = (RippleBackground) findViewById(R.id.match_people_point3_rl);
        match_people_photo_rl = (RippleBackground) findViewById(R.id.match_people_photo_rl);
        head_portrait = (SimpleDraweeView) findViewById(R.id.head_portrait);
    }

    private void setupData() {
        head_portrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(AppManager.getClientUser().avatarUrl)));
        // 0.5 秒后执行动画
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 显示动画开始, unless the screen was closed first
                if (!isFinishing()) {
                    startAnim();
                }
            }
        }, 500);
    }

    private void stopAnim() {
        match_people_point2_rl.stopRippleAnimation();
        match_people_point1_rl.stopRippleAnimation();
        match_people_point3_rl.stopRippleAnimation();
        match_people_photo_rl.stopRippleAnimation();
    }

    private void startAnim() {
        AnimatorSet animatorSet = new AnimatorSet(); //组合动画
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        ArrayList<Animator> animatorList = new ArrayList<Animator>();

        // Scales from nothing past 1.2 back to 1, so the avatar overshoots before settling; the
        // set's 500 ms duration applies to both animators.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(head_portrait, "ScaleX", 0.0f, 1.2f, 1f);
        animatorList.add(scaleX);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(head_portrait, "ScaleY", 0.0f, 1.2f, 1f);
        animatorList.add(scaleY);

        animatorSet.playTogether(animatorList);
        head_portrait.setVisibility(View.VISIBLE);
        animatorSet.start();

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                match_people_point2_rl.startRippleAnimation();
                match_people_point1_rl.startRippleAnimation();
                match_people_point3_rl.startRippleAnimation();
                match_people_photo_rl.startRippleAnimation();
            }
        });
        mStartTime = System.currentTimeMillis();
        new MatchPeopleTask().request();
    }

    private void toSlideCardActivity(final List<User> users) {
        // The delay is the rest of the minimum time: a response after 1200 ms waits 2300 ms more,
        // while one after 4000 ms gives a negative delay and the runnable runs without waiting.
        long loadingTime = System.currentTimeMillis() - mStartTime;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user left while the minimum time ran: no card screen.
                if (isFinishing()) {
                    return;
                }
                stopAnim();
                Intent intent = new Intent(MatchPeopleActivity.this, SlideCardActivity.class);
                // The list is cast to Serializable for the extra, so the list passed in must
                // implement it.
                intent.putExtra("users", (Serializable) users);
                startActivity(intent);
                // This goes through the overridden finish, which now computes a delay of zero or
                // less and closes promptly.
                MatchPeopleActivity.this.finish();
            }
        }, SHOW_TIME_MIN - loadingTime);
    }

    @Override
    public void finish() {
        // The real close is deferred until the minimum display time is reached; isFinishing turns
        // true only once the posted super.finish has run.
        long loadingTime = System.currentTimeMillis() - mStartTime;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAnim();
                MatchPeopleActivity.super.finish();
            }
        }, SHOW_TIME_MIN - loadingTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    /**
     * 匹配接口
     */
    class MatchPeopleTask extends MatchPeopleRequest {

        @Override
        public void onPostExecute(List<User> result) {
            if (result != null && result.size() > 0) {
                toSlideCardActivity(result);
            } else {
                // An empty match list retries; if the third retry is also empty nothing more
                // happens and the screen stays open with the ripples running.
                if (mRetryRequestCount < 3) {
                    new MatchPeopleTask().request();
                    mRetryRequestCount++;
                }
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // Errors retry the same way; once the retries are used up the error is shown and
            // finish closes the screen after the minimum time.
            if (mRetryRequestCount < 3) {
                new MatchPeopleTask().request();
                mRetryRequestCount++;
            } else {
                ToastUtil.showMessage(error);
                finish();
            }
        }

    }

}
