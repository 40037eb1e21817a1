/*
 * Shows candidate users as swipeable cards, starting from the list passed in the Intent and
 * topping it up through MatchPeopleRequest as cards run low. Stack view callbacks keep mShowIndex
 * on the visible card, send a like for right swipes, and show a one-time guide popup for the first
 * right and first left swipe. The three buttons swipe left, open the current profile, or swipe
 * right. A request lock and a retry counter keep a single match-request chain in flight.
 */
package com.velrorio.yicfjmmy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.base.BaseActivity;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.net.AddLoveRequest;
import com.velrorio.yicfjmmy.net.MatchPeopleRequest;
import com.velrorio.yicfjmmy.ui.widget.card.SlideStackView;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SlideCardActivity extends BaseActivity implements View.OnClickListener{

    private Button mCardLeft, mCardMid, mCardRight;

    private SlideStackView mSlideStackView;

    /**
     * Users from the Intent; indexes from the stack view are looked up in this list.
     */
    private List<User> mUsers;

    /**
     * Index of the card now shown, set by onShow and used when opening a profile.
     */
    private int mShowIndex;

    //是否在请求数据
    private boolean isInRequestData = false;

    /**
     * Counts retries after empty or failed match requests; reset by a non-empty result.
     */
    private int mRetryRequestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_card);

        Toolbar toolbar = this.getActionBarToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        setupViews();
        setupEvent();
        setupData();
    }

    private void setupViews() {
        mCardLeft = (Button) this.findViewById(R.id.card_left_btn);
        mCardMid = (Button) this.findViewById(R.id.card_mid_btn);
        mCardRight = (Button) this.findViewById(R.id.card_right_btn);

        mSlideStackView = (SlideStackView) this.findViewById(R.id.slide_stack_view);
    }

    private void setupEvent() {
        mCardLeft.setOnClickListener(this);
        mCardMid.setOnClickListener(this);
        mCardRight.setOnClickListener(this);

        mSlideStackView.setCardSwitchListener(new SlideStackView.CardSwitchListener() {
            @Override
            public void onShow(int index) {
                mShowIndex = index;
            }
            @Override
            public void onCardVanish(int index, int type) {
                // appendData runs before the type and index checks, so a vanish with type -1 or a
                // negative index can still trigger loading more.
                try {
                    //剩余数据不足时加载更多
                    appendData(index);

                    if (type == -1 || index < 0){
                        return;
                    }

                    // Only a right swipe sends a like for the vanished card's user. Each guide is
                    // shown once, because its preference flag is set right after showing it.
                    if (type == SlideStackView.VANISH_TYPE_RIGHT){
                        new AddLoveRequest().request(mUsers.get(index).uid);

                        boolean isShow = PreferencesUtils.getCardSlideRightTips(SlideCardActivity.this);
                        if (!isShow){
                            showPopupWindow(R.mipmap.ic_like_guide, R.string.right_button_desc, R.string.right_guide_desc);
                            PreferencesUtils.setCardSlideRightTips(SlideCardActivity.this, true);
                        }
                    } else {
                        boolean isShow = PreferencesUtils.getCardSlideLeftTips(SlideCardActivity.this);
                        if (!isShow){
                            showPopupWindow(R.mipmap.ic_dislike_guide, R.string.left_button_desc, R.string.left_guide_desc);
                            PreferencesUtils.setCardSlideLeftTips(SlideCardActivity.this, true);
                        }
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            @Override
            public void onItemClick(View cardImageView, int index) {
                Intent intent = new Intent();
                intent.setClass(SlideCardActivity.this, ProfileActivity.class);
                // Opens the profile at mShowIndex, not at the index passed to this callback.
                intent.putExtra("user_id", mUsers.get(mShowIndex).uid);
                startActivity(intent);
            }
        });
    }

    private void appendData(int index){
        // Loads more when 10 or fewer users remain after this one. Example: with 30 users and
        // index 19, 30 - 20 = 10 triggers a request, while index 18 leaves 11 and does not. The
        // lock blocks another request until this chain ends.
        if (!isInRequestData && (mUsers.size() - (index + 1)) <= 10){
            //锁定请求
            isInRequestData = true;
            new MatchPeopleTask().request();
        }
    }

    private void showPopupWindow(final int imgRes, final int buttonDescRes, final int guideDescRes) {
        // 通过根布局 post 延后显示引导弹窗
        findViewById(R.id.root_lay).post(new Runnable() {
            @Override
            public void run() {
                View popupView = getLayoutInflater().inflate(R.layout.popwindow_match_guide, null);

                ImageView guide_image = (ImageView) popupView.findViewById(R.id.guide_image);
                guide_image.setImageResource(imgRes);

                TextView button_desc = (TextView) popupView.findViewById(R.id.button_desc);
                button_desc.setText(buttonDescRes);

                TextView guide_desc = (TextView) popupView.findViewById(R.id.guide_desc);
                guide_desc.setText(guideDescRes);

                // Full-screen, focusable popup. It closes on a touch outside it or a tap on its
                // content.
                final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAtLocation((View) findViewById(R.id.root_lay), Gravity.CENTER, 0, 0);
                popupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    private void  setupData(){
        // Unchecked cast; a null or empty list fills no cards.
        mUsers = (List<User>) getIntent().getSerializableExtra("users");
        if (mUsers != null && mUsers.size() > 0){
            mSlideStackView.fillData(mUsers);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()){
            case R.id.card_left_btn:
                mSlideStackView.leftSlide();
                break;
            case R.id.card_mid_btn:
                // Like tapping a card, the middle button opens the profile at mShowIndex.
                intent.setClass(SlideCardActivity.this, ProfileActivity.class);
                intent.putExtra("user_id", mUsers.get(mShowIndex).uid);
                startActivity(intent);
                break;
            case R.id.card_right_btn:
                mSlideStackView.rightSlide();
                break;
        }
    }

    class MatchPeopleTask extends MatchPeopleRequest{
        @Override
        public void onPostExecute(List<User> users) {
            // A non-empty result appends cards and clears both the counter and the lock. Otherwise
            // it retries while holding the lock: at counts 0, 1 and 2 it retries, and at 3 it
            // releases the lock without data so a later vanish can request again.
            if (users != null && users.size() > 0){
                mSlideStackView.appendData(users);
                mRetryRequestCount = 0;
                isInRequestData = false;
            } else {
                if (mRetryRequestCount < 3){
                    new MatchPeopleTask().request();
                    mRetryRequestCount++;
                } else { //关闭锁定
                    isInRequestData = false;
                }
            }
        }

        @Override
        public void onErrorExecute(String error) {
            // Errors follow the same retry rule as an empty result and share its counter.
            if (mRetryRequestCount < 3){
                new MatchPeopleTask().request();
                mRetryRequestCount++;
            } else { //关闭锁定
                isInRequestData = false;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause, keyed by the class name.
        MobclickAgent.onPageStart(SlideCardActivity.this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(SlideCardActivity.this.getClass().getName());
        MobclickAgent.onPause(this);
    }
}
