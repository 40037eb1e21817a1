/*
 * Lists flowers the user has sent, one row per FlowerRecord. Each row shows the flower image, and
 * places the flower name, the record's nickname and the send time into format string resources.
 * Images load through the application's shared loader, with URLs from OSSImageConfig. Tapping a
 * row opens ProfileActivity with the record's uid under the user_id key.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.FlowerRecord;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.util.Date;
import java.util.List;

public class SendFlowerRecordAdapter extends RecyclerView.Adapter<SendFlowerRecordAdapter.ViewHolder> {
    /**
     * Held by reference; a null list yields zero rows.
     */
    private List<FlowerRecord> mFlowerRecord;

    public SendFlowerRecordAdapter(List<FlowerRecord> list) {
        mFlowerRecord = list;
    }

    @Override
    public SendFlowerRecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_send_flower_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SendFlowerRecordAdapter.ViewHolder holder, int position) {
        // Exceptions while binding are printed and swallowed, so a bad record leaves the row half
        // filled instead of crashing. Views set before the failing call show this record; later
        // ones keep a recycled holder's old text.
        try {
            FlowerRecord fr = mFlowerRecord.get(position);
            MyApplication.getInstance().imageLoader.displayImage(OSSImageConfig.getPictureUrl(fr.flowerImg), holder.flower_img);
            // Strings come from the application context through AppManager, not the row's context.
            // Each format resource receives exactly one argument.
            holder.flower_name.setText(String.format(AppManager.getContext().getString(R.string.flower_name_format), fr.flowerName));
            holder.send_to_user.setText(String.format(AppManager.getContext().getString(R.string.send_to_user_format), fr.nickname));
            // createTime is taken by Date as epoch milliseconds and printed with
            // DateUtil.DEFAULT_PATTERN before going into the send-time format.
            holder.send_time.setText(String.format(AppManager.getContext().getString(R.string.send_time_format), DateUtil.formatDateByFormat(new Date(fr.createTime), DateUtil.DEFAULT_PATTERN)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mFlowerRecord == null ? 0 : mFlowerRecord.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView flower_img;
        TextView flower_name;
        TextView send_to_user;
        TextView send_time;

        public ViewHolder(View itemView) {
            super(itemView);

            flower_img = (ImageView) itemView.findViewById(R.id.flower_img);
            flower_name = (TextView) itemView.findViewById(R.id.flower_name);
            send_to_user = (TextView) itemView.findViewById(R.id.send_to_user);
            send_time = (TextView) itemView.findViewById(R.id.send_time);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Skips taps on a holder that has lost its row, where getAdapterPosition gives
            // NO_POSITION (-1).
            if (position < 0) {
                return;
            }
            FlowerRecord fr = mFlowerRecord.get(position);
            Intent intent = new Intent();

            // Only itemView has this listener, so this branch runs on every tap that passes the
            // position check.
            if (itemView.getId() == v.getId()) {
                intent.setClass(v.getContext(), ProfileActivity.class);
                intent.putExtra("user_id", fr.uid);
                v.getContext().startActivity(intent);
            }

        }
    }
}
