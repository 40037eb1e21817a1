/*
 * Shows nearby users in a RecyclerView. Each item_discover_nearby row gets the avatar, gender,
 * age, membership tag, nickname, online state and zodiac sign, all taken from User fields.
 * Resources come from AppManager.getContext() rather than from a context passed in, so the adapter
 * holds only the user list. A tap on the row's root_lay frame opens ProfileActivity for that
 * user's uid.
 */
package com.velrorio.yicfjmmy.adapter;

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
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DiscoverNearbyAdapter extends RecyclerView.Adapter<DiscoverNearbyAdapter.ViewHolder> {

    private List<User> mNearbyUsers;

    public DiscoverNearbyAdapter(List<User> nearbyUsers) {
        this.mNearbyUsers = nearbyUsers;
    }

    @Override
    public DiscoverNearbyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_nearby,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DiscoverNearbyAdapter.ViewHolder holder, int position) {
        User user = mNearbyUsers.get(position);
        String path = OSSImageConfig.getAvatarUrl(user.avatarUrl);
        holder.head_portrait.setImageURI(Uri.parse(path));
        // A sex value of 0 shows as female, and any other value, including unexpected codes, shows
        // as male.
        holder.gender.setText(user.sex == 0 ? AppManager.getContext().getResources().getString(R.string.female) : AppManager.getContext().getResources().getString(R.string.male));
        // birthday is epoch milliseconds; DateUtil.getAge's result is formatted into the
        // age_format resource string.
        holder.age.setText(String.format(AppManager.getContext().getResources().getString(R.string.age_format), DateUtil.getAge(new Date(user.birthday))));
        // Visibility is set in both branches because holders are recycled; setting it in only one
        // would let a reused row keep the previous user's tag.
        if(user.isMember){
            holder.vip_tag.setVisibility(View.VISIBLE);
        }else {
            holder.vip_tag.setVisibility(View.GONE);
        }
        holder.nickname.setText(user.nickname);
        // resid picks the dot drawable that matches the online or offline text; below, it becomes
        // the label's left compound drawable.
        int resid ;
        if (user.isOnline) {
            holder.online.setText("在线");
            resid = R.drawable.shape_online_point;
        } else {
            holder.online.setText("离线");
            resid = R.drawable.shape_offline_point;
        }
        // From LOLLIPOP_MR1 on, the two-argument getDrawable is called with a null theme; older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.online.setCompoundDrawablesWithIntrinsicBounds(AppManager.getContext().getResources().getDrawable(resid, null), null, null, null);
        } else
            holder.online.setCompoundDrawablesWithIntrinsicBounds(AppManager.getContext().getResources().getDrawable(resid), null, null, null);

        // 星座
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added to pass months 1 to 12; a birthday on 21
        // March has MONTH 2, and getAstro receives (3, 21).
        c.setTime(new Date(user.birthday));
        String astro = AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        holder.astro.setText(astro);
    }

    @Override
    public int getItemCount() {
        return mNearbyUsers == null ? 0 : mNearbyUsers.size();
    }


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
            // The holder is its own click listener, attached to root_lay, and onClick dispatches
            // on the clicked view's id.
            root_lay.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
			try{
				// A position of -1 means the row is no longer bound to an item, so the tap is
				// dropped.
				int position = getAdapterPosition();
				if(position>=0){
					User user = mNearbyUsers.get(position);
					Intent intent = new Intent();
					// Only root_lay is handled; any other id falls to default and nothing starts.
					switch (v.getId()) {
						case R.id.root_lay:
							
							intent.setClass(itemView.getContext(), ProfileActivity.class);
							intent.putExtra("user_id", user.uid);
							itemView.getContext().startActivity(intent);
							break;

						default:
							break;
					}
				}
			}catch (Exception e){
				// An exception from the lookup or from starting the activity is printed and not
				// rethrown.
				e.printStackTrace();
			}
        }
    }


}
