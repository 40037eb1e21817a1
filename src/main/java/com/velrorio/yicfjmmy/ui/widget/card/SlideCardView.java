/*
 * A profile card inflated from view_slidecard, holding one large square avatar and four smaller
 * square picture slots whose sizes come from the screen width. The constructor inflates the
 * layout, looks up the child views and resizes the slots, and setData then fills the slots and
 * text fields from a User. mWH1 and mWH2 are computed once in initView and reused by setData to
 * request images at slot size. getClickView exposes the content area so that callers can attach
 * click handling to it.
 */
package com.velrorio.yicfjmmy.ui.widget.card;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.DensityUtil;

import java.util.Calendar;
import java.util.Date;

public class SlideCardView extends LinearLayout {

    private SimpleDraweeView avatar_image0;
    private SimpleDraweeView avatar_image1;
    private SimpleDraweeView avatar_image2;
    private SimpleDraweeView avatar_image3;
    private SimpleDraweeView avatar_image4;
    private TextView nickname;
    private TextView distance;
    private TextView signature;
    private TextView gender_tag;
    private TextView astrotx;
    private LinearLayout mSlidecardContent;
    private RelativeLayout avatar_container;
    private Context mContext;

    /**
     * Edge length in pixels of the large avatar square and the height of its container.
     */
    private int mWH1;
    /**
     * Edge length of each small square: (mWH1 − 6dp) / 2, so two small squares plus a 6dp gap span
     * about one large square.
     */
    private int mWH2;

    public SlideCardView(Context context) {
        this(context, null);
    }

    public SlideCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation must come before initView, because every findViewById in it depends on the
     * inflated children.
     */
    public SlideCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_slidecard, this);
        mContext = context;
        initView();
    }

    private void initView() {
        avatar_container = (RelativeLayout) findViewById(R.id.avatar_container);
        avatar_image0 = (SimpleDraweeView) findViewById(R.id.avatar_image0);
        avatar_image1 = (SimpleDraweeView) findViewById(R.id.avatar_image1);
        avatar_image2 = (SimpleDraweeView) findViewById(R.id.avatar_image2);
        avatar_image3 = (SimpleDraweeView) findViewById(R.id.avatar_image3);
        avatar_image4 = (SimpleDraweeView) findViewById(R.id.avatar_image4);
        nickname = (TextView) findViewById(R.id.nickname);
        distance = (TextView) findViewById(R.id.distance);
        signature = (TextView) findViewById(R.id.signature);
        gender_tag = (TextView) findViewById(R.id.gender_tag);
        astrotx = (TextView) findViewById(R.id.astro);
        mSlidecardContent = (LinearLayout) findViewById(R.id.slidecard_content);

        // 动态设置大小
        mWH1 = getContainerHeight(mContext);
        // The cast requires avatar_container's parent in the layout to be a LinearLayout, and each
        // picture slot's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        LinearLayout.LayoutParams params = (LayoutParams) avatar_container.getLayoutParams();
        params.height = mWH1;
        avatar_container.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) avatar_image0.getLayoutParams();
        params1.height = mWH1;
        params1.width = mWH1;
        avatar_image0.setLayoutParams(params1);

        // With a 1080px screen and dip2px giving 18 for 6dp, mWH1 = 441 gives (441 − 18) / 2 =
        // 211; the integer division drops the half pixel.
        mWH2 = (mWH1 - DensityUtil.dip2px(mContext, 6)) / 2;
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) avatar_image1.getLayoutParams();
        params2.height = mWH2;
        params2.width = mWH2;
        avatar_image1.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) avatar_image2.getLayoutParams();
        params3.height = mWH2;
        params3.width = mWH2;
        avatar_image2.setLayoutParams(params3);

        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) avatar_image3.getLayoutParams();
        params4.height = mWH2;
        params4.width = mWH2;
        avatar_image3.setLayoutParams(params4);

        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) avatar_image4.getLayoutParams();
        params5.height = mWH2;
        params5.width = mWH2;
        avatar_image4.setLayoutParams(params5);
    }

    public int getContainerHeight(Context context) {
        // Subtracts 60dp and 6dp from the screen width and halves the remainder. For example, a
        // 1080px screen with 180 and 18 for those margins gives (1080 − 198) / 2 = 441.
        return (DensityUtil.getWidthInPx(context) - DensityUtil.dip2px(context, 60) - DensityUtil.dip2px(context, 6)) / 2;
    }

    /**
     * 数据的绑定
     *
     * @param user
     */
    public void setData(User user) {

        // With an empty or null avatarUrl the large slot is not touched and keeps any image it
        // already showed.
        if (!TextUtils.isEmpty(user.avatarUrl))
            avatar_image0.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(user.avatarUrl, mWH1, mWH1)));
        if (user.pictures != null && user.pictures.size() > 0) {
            // Only indexes 0–3 map to the four small slots, so pictures past the fourth are
            // ignored. Slots with an empty path, or with no picture at their index, keep their
            // previous image.
            for (int i = 0; i < user.pictures.size(); i++) {
                String url = user.pictures.get(i).path;
                if (!TextUtils.isEmpty(url)) {
                    switch (i) {
                        case 0:
                            avatar_image1.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(url, mWH2, mWH2)));
                            break;
                        case 1:
                            avatar_image2.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(url, mWH2, mWH2)));
                            break;
                        case 2:
                            avatar_image3.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(url, mWH2, mWH2)));
                            break;
                        case 3:
                            avatar_image4.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(url, mWH2, mWH2)));
                            break;
                    }
                }
            }
        }

        nickname.setText(user.nickname);
        // The distance is divided by 1000 and printed to two decimals with a "km" suffix, for
        // example 1234 becomes "1.23km"; String.format uses the default locale, so the decimal
        // separator follows it.
        distance.setText(String.format("%.2f", user.distance / 1000.0) + "km");
        signature.setText(String.format(getResources().getString(R.string.signature_format),
                TextUtils.isEmpty(user.signature) ? "" : user.signature));
        // birthday is treated as epoch milliseconds; the tag text shows the age, not the gender.
        gender_tag.setText(String.valueOf(DateUtil.getAge(new Date(user.birthday))));
        // Only 0 selects the female style; any other value gets the male style.
        if (user.sex == 0) { // 性别:0女生；1男生
            gender_tag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            gender_tag.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.mipmap.ic_user_famale), null, null, null);
        } else {
            gender_tag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            gender_tag.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.mipmap.ic_user_male), null, null, null);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(user.birthday));
        // Calendar.MONTH is zero-based, so adding 1 gives months 1–12; the month and day come from
        // the default time zone.
        String astro = AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        astrotx.setText(astro);

    }

    /**
     * Returns the slidecard_content layout rather than the whole card, so click listeners are
     * attached only to that content area.
     */
    public View getClickView() {
        return mSlidecardContent;
    }

}
