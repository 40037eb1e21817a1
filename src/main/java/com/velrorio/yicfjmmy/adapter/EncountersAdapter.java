/*
 * Binds a list of User records to RecyclerView rows inflated from item_encounters. Each row shows
 * the avatar, the age on a badge styled by sex, a member tag, the signature, nickname, city,
 * online state, the zodiac sign from the birthday, and up to four personality tags in distinct
 * random colours. The adapter keeps the caller's list by reference and reads it both when binding
 * and when a row is tapped. Each ViewHolder looks up its views once, and a tap on its body layout
 * opens ProfileActivity for that row's user.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import pl.charmas.android.tagview.TagView;

public class EncountersAdapter extends RecyclerView.Adapter<EncountersAdapter.ViewHolder> {
    /**
     * The caller's list, stored without copying; when it is null the item count is zero, so bind
     * and click are never reached for it.
     */
    private List<User> mEncounters;

    public EncountersAdapter(List<User> encounters) {
        mEncounters = encounters;
    }

    @Override
    public int getItemCount() {
        return mEncounters == null ? 0 : mEncounters.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is within the count from getItemCount, so get is in range as long as the list
        // has not changed since the last notify.
        User encounters = mEncounters.get(position);
        String path = OSSImageConfig.getAvatarUrl(encounters.avatarUrl);

        // 头像
        holder.head_portrait.setImageURI(Uri.parse(path));

        // 显示 年龄性别 背景
        holder.gender_tag.setText(String.valueOf(DateUtil.getAge(new Date(encounters.birthday))));
        // Only sex 0 gets the female badge and icon; any other value falls to the male style.
        if (encounters.sex == 0) {
            holder.gender_tag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            holder.gender_tag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_famale)
                    , null, null, null);
        } else {
            holder.gender_tag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            holder.gender_tag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_male)
                    , null, null, null);
        }
        // 显示vip 标签
        if (encounters.isMember) {
            // Both branches set the visibility because holders are recycled, so a reused row would
            // otherwise keep the previous user's member tag.
            holder.vip_tag.setVisibility(View.VISIBLE);
        } else {
            holder.vip_tag.setVisibility(View.GONE);
        }

        // 是否显示签名
        holder.signature.setVisibility(View.GONE);
        // The signature is hidden first and shown only for non-empty text, so null or "" leaves a
        // recycled row blank rather than showing an earlier user's signature.
        if (!TextUtils.isEmpty(encounters.signature)) {
            holder.signature.setVisibility(View.VISIBLE);
            holder.signature.setText(encounters.signature);
        }

        // 昵称颜色
        holder.nickname.setText(encounters.nickname);
        // The colour is set on every bind, red for members and black otherwise, for the same
        // recycling reason.
        holder.nickname.setTextColor(encounters.isMember ? Color.parseColor("#FE0000") : Color.BLACK);

        // 所在城市
        holder.residengce.setText(encounters.city);

        // 是否在线
        int reid;
        if (encounters.isOnline) {
            holder.online_time.setText("在线");
            reid = R.drawable.shape_online_point;
        } else {
            holder.online_time.setText("离线");
            reid = R.drawable.shape_offline_point;
        }
        // From API 22 the drawable is fetched with the two-argument getDrawable and a null theme;
        // older devices use the one-argument form. Both load it through the application context
        // from AppManager.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.online_time.setCompoundDrawablesWithIntrinsicBounds(AppManager.getContext().getResources().getDrawable(reid, null)
                    , null, null, null);
        } else {
            holder.online_time.setCompoundDrawablesWithIntrinsicBounds(AppManager.getContext().getResources().getDrawable(reid)
                    , null, null, null);
        }

        // 星座
        Calendar c = Calendar.getInstance();
        // birthday is epoch milliseconds. Calendar.MONTH is zero-based, so a 21 March birthday
        // gives MONTH 2 and getAstro receives (3, 21).
        c.setTime(new Date(encounters.birthday));
        String astro = AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        holder.astro.setText(astro);

        // 显示标签
        List<TagView.Tag> tags = new ArrayList<>();
        // The tag view is hidden first so that users with a null or empty tag list show no tags
        // from a recycled row.
        holder.tags_view.setVisibility(View.GONE);
        if (encounters.personalityTag != null && !encounters.personalityTag.isEmpty()) {
            holder.tags_view.setVisibility(View.VISIBLE);
            String[] tag_colors = AppManager.getContext().getResources().getStringArray(R.array.tag_colors);
            List<Integer> colors = new ArrayList<>();
            // At most four tags are drawn; with six tags only indices 0 to 3 appear.
            for (int i = 0; i < encounters.personalityTag.size() && i < 4; i++) {
                String tag = encounters.personalityTag.get(i);
                int min = 0;
                int max = tag_colors.length - 1;
                Random random = new Random();
                int index;
                do {
                    // nextInt(max - min + 1) + min picks from 0 to tag_colors.length - 1. The loop
                    // draws again until it finds an index not used in this row, so tag_colors must
                    // hold at least as many entries as tags drawn (up to four) for the loop to
                    // finish.
                    index = random.nextInt(max - min + 1) + min;
                } while (colors.contains(index));
                colors.add(index);
                // Each tag_colors entry must be a string that Color.parseColor accepts, such as
                // "#RRGGBB", or this throws.
                tags.add(new TagView.Tag(tag, Color.parseColor(tag_colors[index])));
            }
            holder.tags_view.setTags(tags, " ");
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false applies the RecyclerView's layout params without
        // attaching the view; the RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_encounters, parent, false);
        return new ViewHolder(view);
    }

    /**
     * An inner (non-static) class, so onClick can read the adapter's mEncounters.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView head_portrait;
        LinearLayout body_lay;
        TextView gender_tag;
        TextView nickname;
        TextView signature;
        TextView residengce;
        TextView online_time;
        TextView astro;
        TextView vip_tag;
        TagView tags_view;

        public ViewHolder(View itemView) {
            super(itemView);
            head_portrait = (SimpleDraweeView) itemView.findViewById(R.id.head_portrait);
            body_lay = (LinearLayout) itemView.findViewById(R.id.body_lay);
            gender_tag = (TextView) itemView.findViewById(R.id.gender_tag);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            signature = (TextView) itemView.findViewById(R.id.signature);
            residengce = (TextView) itemView.findViewById(R.id.residengce);
            online_time = (TextView) itemView.findViewById(R.id.online_time);
            astro = (TextView) itemView.findViewById(R.id.astro);
            vip_tag = (TextView) itemView.findViewById(R.id.vip_tag);
            tags_view = (TagView) itemView.findViewById(R.id.tags_view);
            // Only body_lay gets the listener, so onClick is reached only through that view.
            body_lay.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // getAdapterPosition returns -1 (NO_POSITION) while the holder is being removed or
                // before a layout pass, which the next line rejects.
                int position = getAdapterPosition();
                if (position < 0) return;
                User encounter = mEncounters.get(position);
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.body_lay:
                        intent.setClass(itemView.getContext(), ProfileActivity.class);
                        // The uid is passed under the extra key "user_id".
                        intent.putExtra("user_id", encounter.uid);
                        itemView.getContext().startActivity(intent);
                        break;
                }
            } catch (Exception e) {
                // Any exception, such as an index made stale by a list change, is printed and the
                // tap does nothing.
                e.printStackTrace();
            }
        }
    }
}
