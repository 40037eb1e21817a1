/*
 * Lists flowers the user has received, one row per FlowerRecord, showing the sender's avatar,
 * nickname, time received and flower image. Both URLs come from OSSImageConfig. The avatar loads
 * through Fresco's SimpleDraweeView and the flower through the application's shared image loader.
 * Tapping a row opens ProfileActivity with the record's uid.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.model.FlowerRecord;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.Date;
import java.util.List;

public class ReceiveFlowersRecordAdapter extends RecyclerView.Adapter<ReceiveFlowersRecordAdapter.ViewHolder> {
    /**
     * Held by reference; null means no rows.
     */
    private List<FlowerRecord> mFlowerRecord;

    public ReceiveFlowersRecordAdapter(List<FlowerRecord> flowerRecord) {
        mFlowerRecord = flowerRecord;
    }

    @Override
    public ReceiveFlowersRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_receive_flower_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReceiveFlowersRecordAdapter.ViewHolder holder, int position) {
        // Any exception during binding is printed and swallowed, so binding stops at the failing
        // step. Views set before it show this record, and the rest keep whatever a recycled holder
        // showed before.
        try {
            FlowerRecord fr = mFlowerRecord.get(position);
            holder.head_portrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(fr.avatarUrl)));
            // createTime is passed to Date, so it is read as milliseconds since the epoch, then
            // formatted to the minute.
            holder.receive_time.setText(DateUtil.formatDateByFormat(new Date(fr.createTime), DateUtil.TIMESTAMP_MINUTE));
            holder.nickname.setText(fr.nickname);
            MyApplication.getInstance().imageLoader.displayImage(OSSImageConfig.getPictureUrl(fr.flowerImg), holder.flower_img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mFlowerRecord == null ? 0 : mFlowerRecord.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView head_portrait;
        ImageView flower_img;
        TextView nickname;
        TextView receive_time;

        public ViewHolder(View itemView) {
            super(itemView);

            head_portrait = (SimpleDraweeView) itemView.findViewById(R.id.head_portrait);
            flower_img = (ImageView) itemView.findViewById(R.id.flower_img);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            receive_time = (TextView) itemView.findViewById(R.id.receive_time);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION (-1) arrives when the holder is no longer bound; the list lookup below
            // would throw with it.
            if (position < 0) {
                return;
            }
            FlowerRecord fr = mFlowerRecord.get(position);

            Intent intent = new Intent();
            // Only itemView registers this listener, so this check passes for every tap that gets
            // here.
            if (itemView.getId() == v.getId()) {
                intent.setClass(v.getContext(), ProfileActivity.class);
                intent.putExtra("user_id", fr.uid);
                v.getContext().startActivity(intent);
            }
        }
    }
}
