/*
 * Binds a list of users to grid cards that show an avatar, gender, age, member tag, nickname,
 * online state and star sign. Age and star sign are both derived from the user's birthday, which
 * is read as an epoch-millisecond value. Tapping a card looks up the user at the holder's current
 * adapter position and opens ContactsDetailsActivity with that user's uid.
 */
package com.velrorio.yicfjmmy.style1.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.style1.activity.ContactsDetailsActivity;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EncountersAdapter extends RecyclerView.Adapter<EncountersAdapter.ViewHolder> {

    /**
     * This is the caller's list by reference, and the click handler reads it as well, so items
     * must not be removed without notifying.
     */
    private List<User> mEncounters;

    public EncountersAdapter(List<User> encounters) {
        mEncounters = encounters;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return mEncounters == null ? 0 : mEncounters.size();
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = mEncounters.get(position);
        String path = OSSImageConfig.getAvatarUrl(user.avatarUrl);
        holder.head_portrait.setImageURI(Uri.parse(path));
        // A sex value of 0 shows the female label, and any other value shows the male label.
        holder.gender.setText(user.sex == 0 ? AppManager.getContext().getResources().getString(R.string.female) : AppManager.getContext().getResources().getString(R.string.male));
        // The birthday is wrapped in a Date and handed to DateUtil.getAge, and the result fills
        // the age_format string resource.
        holder.age.setText(String.format(AppManager.getContext().getResources().getString(R.string.age_format), DateUtil.getAge(new Date(user.birthday))));

        if (user.isMember) {
            holder.vip_tag.setVisibility(View.VISIBLE);
        } else {
            holder.vip_tag.setVisibility(View.GONE);
        }

        holder.nickname.setText(user.nickname);

        // resid picks the dot drawable drawn to the left of the online/offline label.
        int resid;
        if (user.isOnline) {
            holder.online.setText("在线");
            resid = R.drawable.shape_online_point;
        } else {
            holder.online.setText("离线");
            resid = R.drawable.shape_offline_point;
        }

        // On API 22 and above the Theme overload is used with a null theme, and older devices use
        // the single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.online.setCompoundDrawablesWithIntrinsicBounds(AppManager.getContext().getResources().getDrawable(resid, null), null, null, null);
        } else {
            holder.online.setCompoundDrawablesWithIntrinsicBounds(AppManager.getContext().getResources().getDrawable(resid), null, null, null);
        }

        Calendar c = Calendar.getInstance();
        c.setTime(new Date(user.birthday));
        // Calendar.MONTH is zero-based, so a 15 March birthday yields month 2, which becomes 3,
        // and day 15 for AstroUtil.
        String astro = AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        holder.astro.setText(astro);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_nearby, parent, false);
        return new ViewHolder(view);
    }


    /**
     * The holder is a non-static inner class, so onClick can reach mEncounters.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView head_portrait;
        TextView age;
        TextView nickname;
        TextView vip_tag;
        TextView gender;
        TextView astro;
        TextView online;

        FrameLayout root_lay;


        public ViewHolder(View itemView) {
            super(itemView);
            head_portrait = (SimpleDraweeView) itemView.findViewById(R.id.head_portrait);
            age = (TextView) itemView.findViewById(R.id.age);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            vip_tag = (TextView) itemView.findViewById(R.id.vip_tag);
            gender = (TextView) itemView.findViewById(R.id.gender);
            astro = (TextView) itemView.findViewById(R.id.astro);
            online = (TextView) itemView.findViewById(R.id.online);

            root_lay = (FrameLayout) itemView.findViewById(R.id.root_lay);
            // The listener is attached once, when the holder is created, so rebinding never stacks
            // listeners.
            root_lay.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // getAdapterPosition can be -1 while an item is being removed, and the resulting
                // index error is caught and logged below.
                int position = getAdapterPosition();
                User encounter = mEncounters.get(position);
                Intent intent = new Intent();
                intent.setClass(itemView.getContext(), ContactsDetailsActivity.class);
                // The detail screen receives the user under the "user_id" extra.
                intent.putExtra("user_id", encounter.uid);
                itemView.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
