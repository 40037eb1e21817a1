/*
 * Runs a swipe-card matching screen: a loading animation plays around the user's own avatar while
 * candidates are fetched, and then the candidates appear as a card stack. setupData loads the
 * avatar and calls startAnim after 500 ms. startAnim scales the avatar in, starts the ripples when
 * that ends, records mStartTime and sends the first MatchPeopleTask. The first non-empty answer is
 * held until the loading layer has shown for SHOW_TIME_MIN, and then the cards replace it. Later
 * answers are appended when a card vanish finds few cards left, and the card callbacks, the
 * buttons and the task all share mUsers, mShowIndex and isInRequestData.
 */
package com.velrorio.yicfjmmy.style2.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AddLoveRequest;
import com.velrorio.yicfjmmy.net.MatchPeopleRequest;
import com.velrorio.yicfjmmy.ui.widget.RippleBackground;
import com.velrorio.yicfjmmy.ui.widget.card.SlideStackView;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class SlideCardFragment extends Fragment implements View.OnClickListener {

    private SlideStackView mSlideStackView;
    private Button mCardLeft, mCardMid, mCardRight;
    /**
     * 当前显示的ITEM在数据集合中的位置
     */
    private int mShowIndex;

    private View rootView;
    private FrameLayout slideCardLay;
    private RelativeLayout loadAnimLay;
    private RippleBackground match_people_point2_rl;
    private RippleBackground match_people_point1_rl;
    private RippleBackground match_people_point3_rl;
    private RippleBackground match_people_photo_rl;
    private SimpleDraweeView head_portrait;

    private List<User> mUsers;
    /**
     * Time the first match request was sent. It is used to keep the loading layer up for a minimum
     * time.
     */
    private long mStartTime;
    /**
     * Minimum milliseconds the loading animation stays before the first cards replace it.
     */
    private final int SHOW_TIME_MIN = 3500;
    /**
     * Count of retries after empty or failed answers, capped at 3. Each non-empty answer resets it
     * to 0.
     */
    private int mRetryRequestCount = 0;
    /**
     * Stops appendData from starting a second request while one and its retries are pending.
     * appendData sets it; a success or running out of retries clears it.
     */
    private boolean isInRequestData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and starts loading only on the first call. Later calls reuse the cached tree
        // and its cards.
        if (rootView == null) {
            FrameLayout wrapper = new FrameLayout(getActivity());
            rootView = inflater.inflate(R.layout.fragment_slide_card, wrapper, true);

            setupViews();
            setupEvent();
            setupData();
        }
        // Detaches the cached tree from any previous container, since a view can have only one
        // parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();;
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("邂逅");
        return rootView;
    }

    /**
     * init views
     */
    private void setupViews () {
        match_people_point2_rl = (RippleBackground) rootView.findViewById(R.id.match_people_point2_rl);
        match_people_point1_rl = (RippleBackground) rootView.findViewById(R.id.match_people_point1_rl);
        match_people_point3_rl = (RippleBackground) rootView.findViewById(R.id.match_people_point3_rl);
        match_people_photo_rl = (RippleBackground) rootView.findViewById(R.id.match_people_photo_rl);
        head_portrait = (SimpleDraweeView) rootView.findViewById(R.id.head_portrait);

        mCardLeft = (Button) rootView.findViewById(R.id.card_left_btn);
        mCardMid = (Button) rootView.findViewById(R.id.card_mid_btn);
        mCardRight = (Button) rootView.findViewById(R.id.card_right_btn);

        mSlideStackView = (SlideStackView) rootView.findViewById(R.id.slide_stack_view);

        loadAnimLay = (RelativeLayout) rootView.findViewById(R.id.load_anim_lay);
        slideCardLay = (FrameLayout) rootView.findViewById(R.id.slide_card_lay);
    }

    /**
     * 设置事件
     */
    private void setupEvent () {
        mCardLeft.setOnClickListener(this);
        mCardMid.setOnClickListener(this);
        mCardRight.setOnClickListener(this);

        mSlideStackView.setCardSwitchListener(new SlideStackView.CardSwitchListener() {
            @Override
            public void onShow(int index) {
                // Records the card on top, which onItemClick and the middle button read.
                mShowIndex = index;
            }

            @Override
            public void onCardVanish(int index, int type) {
                try {
                    // Runs before the type check, so more cards are fetched after any vanish,
                    // whatever its direction or type.
                    appendData(index);
                    // Only vanishes with a type other than -1 and a non-negative index record a
                    // like or show a guide.
                    if(type != -1 && index >= 0) {
                        /**
                         * 喜欢，添加喜欢纪录
                         */
                        if(type == SlideStackView.VANISH_TYPE_RIGHT) {
                            // A right vanish records a like for that card's user.
                            new AddLoveRequest().request(mUsers.get(index).uid);
                            // The guide shows once, because the preference flag is set right after
                            // it, so later right swipes skip it.
                            if (!PreferencesUtils.getCardSlideRightTips(getContext())){
                                showPopupWindow(R.mipmap.ic_like_guide, R.string.right_button_desc, R.string.right_guide_desc);
                                PreferencesUtils.setCardSlideRightTips(getContext(), true);
                            }
                        } else {
                            // Every other vanish type counts as a left swipe and has its own
                            // once-only guide.
                            if (!PreferencesUtils.getCardSlideLeftTips(getContext())){
                                showPopupWindow(R.mipmap.ic_dislike_guide, R.string.left_button_desc, R.string.left_guide_desc);
                                PreferencesUtils.setCardSlideLeftTips(getContext(), true);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception inside the callback is printed and swallowed, so it never
                    // reaches the stack view.
                    e.printStackTrace();
                }
            }

            /**
             * 回调 接口
             */
            @Override
            public void onItemClick(View cardImageView, int index) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ProfileActivity.class);
                // Uses mShowIndex from onShow, not the index passed in.
                intent.putExtra("user_id", mUsers.get(mShowIndex).uid);
                startActivity(intent);
            }
        });
    }

    private void appendData (int cardVanishIndex) {
        // Fetches more when 10 or fewer cards remain after the vanished one. With 20 users,
        // vanishing index 9 leaves 20 - 10 = 10 and starts a request, while index 8 leaves 11 and
        // does not.
        if (!isInRequestData && (mUsers.size() - (cardVanishIndex + 1)) <= 10) {
            isInRequestData = true;
            new MatchPeopleTask().request();
        }
    }

    private void showPopupWindow(final int imgRes, final int buttonDescRes, final int guideDescRes) {
        // Posted to root_lay's message queue so the popup opens after the current pass.
        // showAtLocation needs its anchor view attached to a window.
        rootView.findViewById(R.id.root_lay).post(new Runnable() {
            @Override
            public void run() {
                View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popwindow_match_guide, null);
                ImageView guide_image = (ImageView)contentView.findViewById(R.id.guide_image);
                guide_image.setImageResource(imgRes);
                TextView button_desc = (TextView)contentView.findViewById(R.id.button_desc);
                button_desc.setText(buttonDescRes);
                TextView guide_desc = (TextView)contentView.findViewById(R.id.guide_desc);
                guide_desc.setText(guideDescRes);

                // A full-screen, focusable popup. Touches outside it and taps on its content both
                // dismiss it.
                final PopupWindow popupWindow = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAtLocation((View) rootView.findViewById(R.id.root_lay), Gravity.CENTER, 0, 0);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    private void setupData () {
        // The URL comes from OSSImageConfig, built from the signed-in user's avatarUrl held by
        // AppManager.
        head_portrait.setImageURI(Uri.parse( OSSImageConfig.getAvatarUrl(AppManager.getClientUser().avatarUrl)));
        // This Handler is created during onCreateView, on the main thread, so startAnim runs on
        // that thread 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnim();
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.card_left_btn:
                // 向左侧滑动
                mSlideStackView.leftSlide();
                break;

            case R.id.card_mid_btn:
                // 跳转到详情页
                intent.setClass(getContext(), ProfileActivity.class);
                intent.putExtra("user_id", mUsers.get(mShowIndex).uid);
                startActivity(intent);
                break;

            case R.id.card_right_btn:
                // 向右侧滑动
                mSlideStackView.rightSlide();
                break;
        }
    }

    /**
     * Stops all four ripple layers. It is called only when the first cards replace the loading
     * layer.
     */
    private void stopAnim () {
        match_people_point2_rl.stopRippleAnimation();
        match_people_point1_rl.stopRippleAnimation();
        match_people_point3_rl.stopRippleAnimation();
        match_people_photo_rl.stopRippleAnimation();
    }

    private void startAnim () {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        ArrayList<Animator> animatorList = new ArrayList<Animator>();
        // Both axes scale 0 → 1.2 → 1 over 500 ms, so the avatar grows past full size and settles
        // back.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(head_portrait, "ScaleX", 0.0f, 1.2f, 1.0f);
        animatorList.add(scaleXAnimator);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(head_portrait, "ScaleY", 0.0f, 1.2f, 1.0f);
        animatorList.add(scaleYAnimator);

        animatorSet.playTogether(animatorList);
        // The avatar is made visible just before its scale starts from 0.
        head_portrait.setVisibility(View.VISIBLE);
        animatorSet.start();
        // The ripples start only after the avatar has finished scaling in.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                match_people_point2_rl.startRippleAnimation();
                match_people_point1_rl.startRippleAnimation();
                match_people_point3_rl.startRippleAnimation();
                match_people_photo_rl.startRippleAnimation();
            }
        });

        // The minimum display time is measured from here, when the first request is sent, not from
        // when the layout appeared.
        mStartTime = System.currentTimeMillis();
        new MatchPeopleTask().request();
    }

    class MatchPeopleTask extends MatchPeopleRequest {

        @Override
        public void onPostExecute(final List<User> users) {
                // Only a non-empty list counts as success. A null or empty answer goes to the
                // retry branch.
                if (users != null && users.size() > 0) {
                    // The loading layer is visible only before the first cards are shown, which
                    // separates the first answer from later appends.
                    if(loadAnimLay.getVisibility() == View.VISIBLE) {
                        // The wait is SHOW_TIME_MIN minus the time already spent. An answer after
                        // 1200 ms waits 2300 ms more; one after 4000 ms gives -500, so the
                        // runnable is queued without waiting.
                        long loadingTime = System.currentTimeMillis() - mStartTime;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopAnim();
                                loadAnimLay.setVisibility(View.GONE);
                                slideCardLay.setVisibility(View.VISIBLE);
                                // The first answer becomes mUsers, the list that the vanish
                                // callback, onItemClick and appendData index into.
                                mUsers = users;
                                mSlideStackView.fillData(mUsers);
                                mRetryRequestCount = 0;
                                isInRequestData = false;
                            }
                        }, SHOW_TIME_MIN - loadingTime);

                    } else {
                        // Later answers go to the stack view; mUsers is not reassigned here.
                        mSlideStackView.appendData(users);
                        mRetryRequestCount = 0;
                        isInRequestData = false;
                    }
                } else {
                    // An empty answer triggers up to 3 more requests. After the third, the guard
                    // is cleared, so the next card vanish can try again.
                    if (mRetryRequestCount < 3) {
                        new MatchPeopleTask().request();
                        mRetryRequestCount++;
                    } else {
                        isInRequestData = false;
                    }
                }
        }

        @Override
        public void onErrorExecute(String error) {
            // Errors draw on the same retry budget as empty answers.
            if (mRetryRequestCount < 3) {
                new MatchPeopleTask().request();
                mRetryRequestCount++;
            } else {
                isInRequestData = false;
            }
        }
    }
}
