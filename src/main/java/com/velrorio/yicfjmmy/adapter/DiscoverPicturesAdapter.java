/*
 * Shows a feed of user pictures in a RecyclerView. Each photo is sized to half the usable screen
 * width at its own aspect ratio, and its URL is requested at exactly that size. Each row also
 * shows the uploader's avatar, nickname, creation time and an optional city line. Two click
 * targets share one listener: the user info block opens ProfileActivity for the picture's uid, and
 * the photo opens PhotoViewPagerActivity with every picture URL and the tapped index.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.PhotoViewPagerActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.Picture;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.DensityUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscoverPicturesAdapter extends RecyclerView.Adapter<DiscoverPicturesAdapter.ViewHolder> {

    /**
     * onClick reads this list both for the tapped item and to build the viewer's URL list from
     * every entry.
     */
    private List<Picture> mPictures;

    public DiscoverPicturesAdapter(List<Picture> pictures) {
        this.mPictures = pictures;
    }

    @Override
    public int getItemCount() {
        return mPictures == null ? 0 : mPictures.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Picture picture = mPictures.get(position);
        //排版的时候根据宽高比例动态调整图片的宽高
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.photo.getLayoutParams();
        // w is the width from DensityUtil.getWidthInPx minus the pixel value dip2px returns for 8;
        // each photo gets half of it.
        int w = DensityUtil.getWidthInPx(AppManager.getContext())-DensityUtil.dip2px(AppManager.getContext(),8);
        lp.width = w/2;
        // Height keeps the source ratio: if w is 1056, the width becomes 528, and an 800 by 1200
        // picture gets 528 / 800 * 1200 = 792; the cast to double stops 528 / 800 from truncating
        // to 0 in integer division.
        lp.height = (int)((double)lp.width/picture.width*picture.height);
        holder.photo.setLayoutParams(lp);

        // The computed pixel size is also passed to getPictureUrl, so the requested image matches
        // the view's size.
        holder.photo.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(picture.path,lp.width,lp.height)));
        holder.head_portrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(picture.avatarUrl)));
        holder.nickname.setText(picture.nickname);
        // createTime is read as epoch milliseconds and formatted with DateUtil.TIMESTAMP_MINUTE.
        holder.create_time.setText(DateUtil.formatDateByFormat(new Date(picture.createTime),DateUtil.TIMESTAMP_MINUTE));
        // The hometown line is only written when a city is present, else cleared.
        if(!TextUtils.isEmpty(picture.city)){
            holder.hometown_from.setText(String.format(holder.itemView.getResources().getString(R.string.from_city),picture.city));
        } else {
            holder.hometown_from.setText("");
        }
    }

    @Override
    public DiscoverPicturesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_pictures,
                parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView photo;
        SimpleDraweeView head_portrait;
        TextView nickname;
        TextView create_time;
        TextView hometown_from;
        LinearLayout user_info_lay;

        public ViewHolder(View itemView) {
            super(itemView);
            photo = (SimpleDraweeView) itemView.findViewById(R.id.photo);
            head_portrait = (SimpleDraweeView) itemView.findViewById(R.id.head_portrait);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            create_time = (TextView) itemView.findViewById(R.id.create_time);
            hometown_from = (TextView) itemView.findViewById(R.id.hometown_from);
            user_info_lay = (LinearLayout) itemView.findViewById(R.id.user_info_lay);
            // Both views report to this holder, and onClick tells them apart by view id.
            photo.setOnClickListener(this);
            user_info_lay.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try{
                // A position of -1 means the row is no longer bound, so the tap is ignored.
                int position = getAdapterPosition();
                if(position>=0){
                    Picture picture = mPictures.get(position);
                    Intent intent = new Intent();
                    switch (v.getId()){
                        case R.id.user_info_lay:
                            intent.setClass(v.getContext(), ProfileActivity.class);
                            intent.putExtra("user_id", picture.uid);
                            v.getContext().startActivity(intent);
                            break;
                        case R.id.photo:
                            // The list is rebuilt on each tap from every picture currently held,
                            // using getPictureUrl without size arguments; its order matches
                            // adapter positions, so tapping the third row sends position 2 and the
                            // viewer opens on that picture.
                            ArrayList<String> pictureUrls = new ArrayList<String>();
                            if(mPictures!=null&&mPictures.size()>0){
                                for (Picture pic : mPictures){
                                    pictureUrls.add(OSSImageConfig.getPictureUrl(pic.path));
                                }
                                intent.setClass(v.getContext(), PhotoViewPagerActivity.class);
                                intent.putExtra("position", position);
                                intent.putStringArrayListExtra("picture_urls",pictureUrls );
                                v.getContext().startActivity(intent);
                            }
                            break;
                    }
                }
            }catch (Exception e){
                // An exception from the lookup or from starting an activity is printed and not
                // rethrown.
                e.printStackTrace();
            }
        }
    }
}
