package com.velrorio.yicfjmmy.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.PhotoViewActivity;
import com.velrorio.yicfjmmy.config.DisplayImageOptionsConfig;
import com.velrorio.yicfjmmy.im.model.ImageBean;
import com.velrorio.yicfjmmy.listener.ChoseImageListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PhotoChoserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ImageBean> mBeans;
    private ChoseImageListener mChoseImageListener;
    private OnClickCameraListener mCameraListener;

    /**
     * The ordinals serve as view type ints, so PHOTO is 0 and CAMERA is 1. onCreateViewHolder
     * compares against the same ordinal, so reordering the constants stays consistent.
     */
    private enum ITEM_TYPE {
        ITEM_TYPE_PHOTO, ITEM_TYPE_CAMERA
    }

    public PhotoChoserAdapter(List<ImageBean> beans) {
        mBeans = beans;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE.ITEM_TYPE_CAMERA.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publish_camera, parent, false);
            return new CameraViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_choser, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            final PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            // Position 0 is the camera tile, so photos are shifted by one: with three beans,
            // position 2 binds bean index 1.
            final ImageBean imageBean = mBeans.get(position - 1);
            ImageLoader.getInstance().displayImage("file://" + imageBean.getPath(), photoViewHolder.img_queue, DisplayImageOptionsConfig.photoOptions);
            photoViewHolder.v_selected_frame.setBackgroundResource(imageBean.isSeleted() ? R.color.image_selected_color : android.R.color.transparent);
            photoViewHolder.select_photo.setChecked(imageBean.isSeleted());
            // A fresh listener is set on every bind so that it captures the bean for the current
            // position; a recycled holder thereby stops acting on its previous bean.
            photoViewHolder.select_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChoseImageListener != null) {
                        if (imageBean.isSeleted())
                            mChoseImageListener.onCancelSelect(imageBean);
                        else
                            mChoseImageListener.onSelected(imageBean);

                        // Checkbox and frame are re-read from the bean after the listener runs, so
                        // they show whatever selection the listener actually applied.
                        photoViewHolder.select_photo.setChecked(imageBean.isSeleted());
                        photoViewHolder.v_selected_frame.setBackgroundResource(imageBean.isSeleted() ? R.color.image_selected_color : android.R.color.transparent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Adds one item for the camera tile, so five beans give six items. A null list gives zero
        // items and no camera tile either.
        return mBeans == null ? 0 : mBeans.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return ITEM_TYPE.ITEM_TYPE_CAMERA.ordinal();

        return ITEM_TYPE.ITEM_TYPE_PHOTO.ordinal();
    }

    public void setChoseImageListener(ChoseImageListener listener) {
        this.mChoseImageListener = listener;
    }

    public void setCameraListener(OnClickCameraListener listener) {
        this.mCameraListener = listener;
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView img_queue;
        CheckBox select_photo;
        View v_selected_frame;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            img_queue = (ImageView) itemView.findViewById(R.id.img_queue);
            select_photo = (CheckBox) itemView.findViewById(R.id.select_photo);
            v_selected_frame = itemView.findViewById(R.id.v_selected_frame);

            // Only the whole cell opens the preview; the checkbox gets its own listener in
            // onBindViewHolder.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION (-1) means the holder is detached from a row. Position 0 never reaches
            // here, since that slot is a CameraViewHolder.
            if (position < 0) {
                return;
            }
            ImageBean ib = mBeans.get(position - 1);
            Intent intent = new Intent(v.getContext(), PhotoViewActivity.class);
            intent.putExtra("image_url","file://"+ib.getPath());
            v.getContext().startActivity(intent);
        }
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CameraViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps on the camera tile do nothing.
            if (mCameraListener != null) {
                mCameraListener.openCamera();
            }
        }
    }

    public interface OnClickCameraListener {
        void openCamera();
    }
}
