package com.velrorio.yicfjmmy.ui.widget.card;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.velrorio.yicfjmmy.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of SlideCardView cards, one per user of the list given to fillData. The top card can be
 * dragged away with a finger or thrown out by leftSlide and rightSlide; the next user's card then
 * comes to the top. appendData adds users to the end of that same list.
 */
public class SlideStackView extends FrameLayout {

    /**
     * Passed to onCardVanish for a card thrown to the left (not liked).
     */
    public static final int VANISH_TYPE_LEFT = 0;
    /**
     * Passed to onCardVanish for a card thrown to the right (liked).
     */
    public static final int VANISH_TYPE_RIGHT = 1;

    public interface CardSwitchListener {
        /**
         * The card of list item index is now on top.
         */
        void onShow(int index);

        /**
         * The card of list item index has left the stack; type is VANISH_TYPE_RIGHT (1) or
         * VANISH_TYPE_LEFT (0).
         */
        void onCardVanish(int index, int type);

        /**
         * The top card, showing list item index, was tapped.
         */
        void onItemClick(View cardImageView, int index);
    }

    /**
     * Cards kept in the view at once; the rest of the list waits.
     */
    private static final int VIEW_COUNT = 4;
    private static final int ANIM_DURATION = 300;

    /**
     * Cards from the top (index 0) down. The card at depth d shows list item mIndex + d.
     */
    private final List<SlideCardView> mCards = new ArrayList<>();
    private List<User> mList;
    /**
     * List index of the top card.
     */
    private int mIndex;
    private CardSwitchListener mCardSwitchListener;
    private boolean mAnimating = false;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging = false;

    public SlideStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCardSwitchListener(CardSwitchListener listener) {
        mCardSwitchListener = listener;
    }

    /**
     * Shows list from its first user. The list is kept, and appendData adds to it.
     */
    public void fillData(List<User> list) {
        removeAllViews();
        mCards.clear();
        mList = list;
        mIndex = 0;
        mAnimating = false;
        addMissingCards();
        if (!mCards.isEmpty() && mCardSwitchListener != null) {
            mCardSwitchListener.onShow(mIndex);
        }
    }

    /**
     * Appends users to the list given to fillData and fills the stack from them.
     */
    public void appendData(List<User> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        if (mList == null) {
            fillData(new ArrayList<>(users));
            return;
        }
        boolean wasEmpty = mCards.isEmpty();
        mList.addAll(users);
        addMissingCards();
        if (wasEmpty && !mCards.isEmpty() && mCardSwitchListener != null) {
            mCardSwitchListener.onShow(mIndex);
        }
    }

    /**
     * Throws the top card out to the left.
     */
    public void leftSlide() {
        vanish(VANISH_TYPE_LEFT);
    }

    /**
     * Throws the top card out to the right.
     */
    public void rightSlide() {
        vanish(VANISH_TYPE_RIGHT);
    }

    /**
     * Adds cards under the stack while there is room and the list has users for them.
     */
    private void addMissingCards() {
        while (mList != null && mCards.size() < VIEW_COUNT && mIndex + mCards.size() < mList.size()) {
            final SlideCardView card = new SlideCardView(getContext());
            card.setData(mList.get(mIndex + mCards.size()));
            card.getClickView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mAnimating && !mCards.isEmpty() && mCards.get(0) == card && mCardSwitchListener != null) {
                        mCardSwitchListener.onItemClick(v, mIndex);
                    }
                }
            });
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            // The bottom of the stack is the first child.
            addView(card, 0, lp);
            mCards.add(card);
        }
        layoutStack();
    }

    /**
     * Scales and shifts the cards under the top one so the stack shows behind it.
     */
    private void layoutStack() {
        float step = getResources().getDisplayMetrics().density * 8;
        for (int depth = 0; depth < mCards.size(); depth++) {
            SlideCardView card = mCards.get(depth);
            float scale = 1f - 0.05f * depth;
            card.setScaleX(scale);
            card.setScaleY(scale);
            card.setTranslationX(0);
            card.setTranslationY(step * depth);
            card.setRotation(0);
        }
    }

    private void vanish(final int type) {
        if (mAnimating || mCards.isEmpty()) {
            return;
        }
        mAnimating = true;
        SlideCardView top = mCards.get(0);
        int sign = type == VANISH_TYPE_RIGHT ? 1 : -1;
        float distance = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels) * 1.5f;
        top.animate()
                .translationX(sign * distance)
                .rotation(sign * 20)
                .setDuration(ANIM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onCardVanished(type);
                    }
                })
                .start();
    }

    private void onCardVanished(int type) {
        if (mCards.isEmpty()) {
            mAnimating = false;
            return;
        }
        SlideCardView top = mCards.remove(0);
        top.animate().setListener(null);
        removeView(top);
        int vanishedIndex = mIndex;
        mIndex++;
        addMissingCards();
        mAnimating = false;
        if (mCardSwitchListener != null) {
            mCardSwitchListener.onCardVanish(vanishedIndex, type);
            if (!mCards.isEmpty()) {
                mCardSwitchListener.onShow(mIndex);
            }
        }
    }

    private boolean canDrag() {
        return !mAnimating && !mCards.isEmpty();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canDrag() && Math.abs(ev.getRawX() - mDownX) > mTouchSlop) {
                    startDragging();
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag()) {
            return false;
        }
        SlideCardView top = mCards.get(0);
        float dx = ev.getRawX() - mDownX;
        float dy = ev.getRawY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    startDragging();
                }
                if (mDragging) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    top.setRotation(15f * dx / Math.max(1, getWidth()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4f) {
                        vanish(dx > 0 ? VANISH_TYPE_RIGHT : VANISH_TYPE_LEFT);
                    } else {
                        // Not far enough: the card goes back on top of the stack.
                        top.animate().translationX(0).translationY(0).rotation(0)
                                .setDuration(ANIM_DURATION).setListener(null).start();
                    }
                }
                return true;
        }
        return true;
    }

    private void startDragging() {
        mDragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
