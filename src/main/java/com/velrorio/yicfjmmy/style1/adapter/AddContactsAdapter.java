/*
 * Supplies a RecyclerView with one avatar tile per user in the given list, and each tile is sized
 * at bind time so that four tiles share the screen width left after a 102 dp margin. Each bind
 * loads the user's avatar URL from OSSImageConfig into the tile's SimpleDraweeView and then forces
 * the tile to be square.
 */
package com.velrorio.yicfjmmy.style1.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.utils.DensityUtil;

import java.util.List;

public class AddContactsAdapter extends RecyclerView.Adapter<AddContactsAdapter.ViewHolder> {

    /**
     * Holds the caller's list by reference, so the caller must change it and then notify this
     * adapter.
     */
    private List<User> mEncounters;

    public AddContactsAdapter(List<User> encounters) {
        mEncounters = encounters;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing rather than throwing.
        if (mEncounters == null || mEncounters.size() == 0) {
            return 0;
        } else {
            return mEncounters.size();
        }
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.avatar.getLayoutParams();
        // If the screen is 1080 px wide and 102 dp converts to 306 px, w is 774, and integer
        // division gives 193 px per tile.
        int w = DensityUtil.getWidthInPx(AppManager.getContext()) - DensityUtil.dip2px(AppManager.getContext(), 102.0F);
        lp.width = w / 4;

        User user = mEncounters.get(position);
        String path = OSSImageConfig.getAvatarUrl(user.avatarUrl);
        holder.avatar.setImageURI(Uri.parse(path));

        // The height copies the computed width, so every avatar is square whatever the layout file
        // declares.
        lp.height = lp.width;
        holder.avatar.setLayoutParams(lp);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_style1_add_contacts, parent, false);
        return new ViewHolder(view);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView avatar;

        LinearLayout root_lay;


        public ViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            root_lay = (LinearLayout) itemView.findViewById(R.id.root_lay);
        }


    }
}
