/*
 * Lists dating applications in a RecyclerView. Each DatingApply's nickname, avatar, project and
 * time fill an item_dating_apply row, and its datingStatus picks a status label. The type string
 * given at construction picks the label set: "send" uses wording about the other side, and any
 * other value uses wording about the current user. Tapping a row opens DatingDetailedActivity with
 * the tapped application and the same type, so the detail screen keeps the same perspective.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.DatingDetailedActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.model.DatingApply;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.Date;
import java.util.List;

public class DatingApplyAdapter extends RecyclerView.Adapter<DatingApplyAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, so later changes to it appear after a notify call;
     * getItemCount treats null as an empty list.
     */
    private List<DatingApply> mDatingApplys;
    private Context mContext;
    /**
     * Besides choosing the label set in onBindViewHolder, this is passed on as the "type" extra;
     * it must be non-null because binding calls type.equals on it.
     */
    private String type;

    public DatingApplyAdapter(List<DatingApply> datingApplys, Context context, String type) {
        this.mDatingApplys = datingApplys;
        this.mContext = context;
        this.type = type;
    }

    @Override
    public DatingApplyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dating_apply,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DatingApplyAdapter.ViewHolder holder, int position) {
        DatingApply da = mDatingApplys.get(position);
        holder.nickname.setText(da.nickname );
        holder.head_portrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(da.avatarUrl)));
        // The project is formatted into the dating_theme_format resource string with
        // String.format.
        holder.dating_project.setText(String.format(mContext.getResources().getString(R.string.dating_theme_format),da.project));
        // datingTime is read as epoch milliseconds through new Date(long) and formatted with
        // DateUtil.TIMESTAMP_MINUTE.
        holder.dating_time.setText(DateUtil.formatDateByFormat(new Date(da.datingTime),DateUtil.TIMESTAMP_MINUTE));
        // Status codes 0 to 4 stand for waiting, agreed, refused, timed out and ended; only codes
        // 0 to 2 change wording between the two perspectives, while 3 and 4 use the same strings
        // in both branches.
        if(type.equals("send")){
            if(da.datingStatus== 0){
                holder.status.setText(R.string.wait_agree_other_side);
            }else if(da.datingStatus==1){
                holder.status.setText(R.string.already_agree_other_side);
            }else if(da.datingStatus==2){
                holder.status.setText(R.string.already_refused_other_side);
            }else if(da.datingStatus==3){
                holder.status.setText(R.string.time_out_cancel);
            }else if(da.datingStatus==4){
                holder.status.setText(R.string.already_end);
            }
        }else{
            if(da.datingStatus== 0){
                holder.status.setText(R.string.wait_agree_my);
            }else if(da.datingStatus==1){
                holder.status.setText(R.string.already_agree);
            }else if(da.datingStatus==2){
                holder.status.setText(R.string.already_refused);
            }else if(da.datingStatus==3){
                holder.status.setText(R.string.time_out_cancel);
            }else if(da.datingStatus==4){
                holder.status.setText(R.string.already_end);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatingApplys == null ? 0 : mDatingApplys.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView head_portrait;
        TextView nickname;
        TextView dating_project;
        TextView status;
        TextView dating_time;


        public ViewHolder(View itemView) {
            super(itemView);
            head_portrait = (SimpleDraweeView) itemView.findViewById(R.id.head_portrait);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            dating_project = (TextView) itemView.findViewById(R.id.dating_project);
            status = (TextView) itemView.findViewById(R.id.status);
            dating_time = (TextView) itemView.findViewById(R.id.dating_time);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
            // removed or the layout is pending, so the tap is ignored rather than indexing the
            // list with -1.
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }
            DatingApply da = mDatingApplys.get(position);
            // The listener is registered only on itemView, so this check matches every tap on the
            // row.
            if(v.getId()==itemView.getId()){
                Intent intent = new Intent(mContext,DatingDetailedActivity.class);
                // Putting the model object in an Intent extra needs DatingApply to be Parcelable
                // or Serializable.
                intent.putExtra("dating_apply", da);
                intent.putExtra("type",type);
                mContext.startActivity(intent);
            }
        }
    }
}
