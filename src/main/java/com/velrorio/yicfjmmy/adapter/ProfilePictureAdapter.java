/*
 * Feeds a grid of profile pictures. For another user it shows at most eight photos. On one's own
 * profile it shows every photo, plus an add tile at the end when there are fewer than eight.
 * getCount decides how many cells exist, and getView applies the same rule to decide whether the
 * last cell is the add tile or a photo. Each cell is sized to a quarter of the screen width less
 * 19dp and loads a picture URL that OSSImageConfig builds at that size.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.Picture;
import com.velrorio.yicfjmmy.utils.DensityUtil;

import java.util.List;

public class ProfilePictureAdapter extends ArrayAdapter<Picture> {
    private List<Picture> mPictures;
    /**
     * True when the grid belongs to the viewing user; this enables the trailing add tile.
     */
    private boolean isSelf = false;

    private class ViewHolder {
        SimpleDraweeView picture;
    }

    public ProfilePictureAdapter(Context context, List<Picture> list, boolean self) {
        super(context, 0, list);
        mPictures = list;
        isSelf = self;
    }

    @Override
    public int getCount() {
        // Self with a null list gives 1, just the add tile. Fewer than 8 pictures gives size + 1
        // for self and size otherwise. 8 or more gives every picture for self but only 8 for
        // others. For example, 5 pictures give 6 for self and 5 for others; 10 give 10 for self
        // and 8 for others.
        int count = 0;
        if (mPictures == null) {
            if (isSelf)
                count = 1;
        } else if (mPictures.size() < 8) {
            if (isSelf)
                count = mPictures.size() + 1;
            else
                count = mPictures.size();
        } else {
            if (isSelf)
                count = mPictures.size();
            else
                count = 8;
        }

        return count;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(
                    R.layout.item_profile_pricture, null);
            viewHolder = new ViewHolder();
            viewHolder.picture = (SimpleDraweeView) convertView
                    .findViewById(R.id.image);

            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        // Four cells per row. On a 1080px screen where 19dp comes to 57px, this gives (1080 - 57)
        // / 4 = 255px square cells, with integer division dropping the remainder.
        int wh = (DensityUtil.getWidthInPx(AppManager.getContext()) - DensityUtil.dip2px(AppManager.getContext(), 19)) / 4;
        ViewGroup.LayoutParams lp = viewHolder.picture.getLayoutParams();
        lp.width = wh;
        lp.height = wh;
        viewHolder.picture.setLayoutParams(lp);

        GenericDraweeHierarchy hierarchy = viewHolder.picture.getHierarchy();

        // Mirrors getCount: the extra last cell exists only for self with fewer than eight
        // pictures, so every other position is a real picture index.
        if (isSelf && ((mPictures == null) || (mPictures.size() < 8)) && position == getCount() - 1) {
            // Both the placeholder and the image are set on every call, because a convertView may
            // switch between add tile and photo.
            hierarchy.setPlaceholderImage(R.mipmap.ic_add_img);
            viewHolder.picture.setImageURI(Uri.parse("res://" + AppManager.getPackageName() + "/" + R.mipmap.ic_add_img));
        } else {
            Picture picture = mPictures.get(position);
            hierarchy.setPlaceholderImage(R.drawable.default_photo_bg);
            viewHolder.picture.setImageURI(Uri.parse(OSSImageConfig.getPictureUrl(picture.path, wh, wh)));
        }

        return convertView;
    }
}
