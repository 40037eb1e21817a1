/*
 * Shows Follow records in item_follow rows: avatar, nickname, zodiac sign from the birthday,
 * signature, last login as a relative time in Chinese, and the age on a badge styled by sex. The
 * adapter keeps the caller's list by reference and treats null as an empty list when counting.
 * Tapping anywhere on a row opens ProfileActivity for that record's uid.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.model.Follow;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.ViewHolder> {
    /**
     * The caller's list, stored without copying and read again on every bind and click.
     */
    private List<Follow> mFollows;

    public FollowAdapter(List<Follow> follows) {
        mFollows = follows;
    }

    @Override
    public int getItemCount() {
        return mFollows == null ? 0 : mFollows.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Follow user = mFollows.get(position);
        holder.head_portrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(user.avatarUrl)));
        holder.nickname.setText(user.nickname);
        // 星座
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(user.birthday));
        // Calendar.MONTH is zero-based, so +1 turns a December birthday (MONTH 11) into 12 for
        // getAstro.
        String astro = AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        holder.astro.setText(astro);
        // The signature is set directly, so null or empty text leaves the view empty.
        holder.signature.setText(user.signature);
        // lastLoginTime is epoch milliseconds. PrettyTime renders it relative to the current time,
        // as a phrase of the "N hours ago" kind in Chinese.
        holder.lastTime.setText(new PrettyTime(Locale.CHINESE).format(new Date(user.lastLoginTime)));

        // 显示 年龄性别 背景
        holder.gender_tag.setText(String.valueOf(DateUtil.getAge(new Date(user.birthday))));
        // sex 0 picks the female badge and icon; every other value gets the male style.
        if (user.sex == 0) {
            holder.gender_tag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            holder.gender_tag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_famale)
                    , null, null, null);
        } else {
            holder.gender_tag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            holder.gender_tag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_male)
                    , null, null, null);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_follow, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView head_portrait;
        TextView nickname;
        TextView lastTime;
        TextView gender_tag;
        TextView astro;
        TextView signature;

        public ViewHolder(View itemView) {
            super(itemView);
            head_portrait = (SimpleDraweeView) itemView.findViewById(R.id.head_portrait);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            lastTime = (TextView) itemView.findViewById(R.id.lastTime);
            gender_tag = (TextView) itemView.findViewById(R.id.gender_tag);
            astro = (TextView) itemView.findViewById(R.id.astro);
            signature = (TextView) itemView.findViewById(R.id.signature);
            // The whole item view is the click target, so a tap anywhere on the row reaches
            // onClick.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A negative position (NO_POSITION) means the row is being removed or is not yet laid
            // out, so the tap is ignored.
            if (position < 0) {
                return;
            }
            Follow follow = mFollows.get(position);
            Intent intent = new Intent();
            // v is always itemView, the only registered view, so this check passes for every tap
            // that gets here.
            if (v.getId() == itemView.getId()) {
                intent.setClass(v.getContext(), ProfileActivity.class);
                // The uid goes under the extra key "user_id".
                intent.putExtra("user_id", follow.uid);
                v.getContext().startActivity(intent);
            }
        }
    }
}
