/*
 * Binds each Visitors record into a follow-list row and opens the visitor's profile on tap. The
 * birthday, taken as epoch milliseconds, yields both the star sign (via a Calendar) and the age
 * shown in the gender tag. The visit time is shown relative to now by PrettyTime in Chinese. The
 * value of sex picks the tag's background and icon.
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
import com.velrorio.yicfjmmy.model.Visitors;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * One visitor per row, in the follow-list row layout: avatar, nickname, star sign, signature, age
 * tag and when the visit was. Tapping a row opens that user's profile.
 */
public class VisitorsAdapter extends RecyclerView.Adapter<VisitorsAdapter.ViewHolder> {
    /**
     * The caller's list itself, indexed by adapter position.
     */
    private List<Visitors> mVisitors;

    public VisitorsAdapter(List<Visitors> visitors) {
        mVisitors = visitors;
    }

    @Override
    public int getItemCount() {
        return mVisitors == null ? 0 : mVisitors.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Visitors visitor = mVisitors.get(position);
        // The avatar key becomes a 200×200 resized thumbnail URL; an empty key gives "", so no
        // image is shown.
        holder.head_portrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(visitor.avatarUrl)));
        holder.nickname.setText(visitor.nickname);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(visitor.birthday));
        // Calendar.MONTH counts from 0, hence the +1. For example, a birthday of 21 March gives
        // MONTH 2, so getAstro receives 3 and 21.
        holder.astro.setText(AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
        holder.signature.setText(visitor.signature);
        // visitorsTime is epoch milliseconds, shown relative to now.
        holder.lastTime.setText(new PrettyTime(Locale.CHINESE).format(new Date(visitor.visitorsTime)));

        // The tag's text is the age, not the gender; the gender shows only through its background
        // and icon.
        holder.gender_tag.setText(String.valueOf(DateUtil.getAge(new Date(visitor.birthday))));
        // Only 0 takes the female styling; any other value, including an unset one, takes the male
        // styling. Both branches set background and icon because rows are recycled.
        if (visitor.sex == 0) {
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
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // -1 (NO_POSITION) means the row is being removed or the data has changed but not yet
            // been laid out, so the tap is ignored.
            if (position >= 0) {
                Intent intent = new Intent(v.getContext(), ProfileActivity.class);
                // The visitor's uid is passed under the "user_id" key.
                intent.putExtra("user_id", mVisitors.get(position).uid);
                v.getContext().startActivity(intent);
            }
        }
    }
}
