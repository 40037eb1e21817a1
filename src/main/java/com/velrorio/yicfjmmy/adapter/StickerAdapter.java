/*
 * Shows the stickers of a pack as a grid and reports taps to an OnStickerItemClickListener. Each
 * cell loads its preview from a fixed host plus the sticker's previewUri. Its root height is set
 * to a quarter of the screen width. Taps pass through isFastClick, a 200 ms debounce whose
 * timestamp is static and so shared by every StickerAdapter.
 */
package com.velrorio.yicfjmmy.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.model.Sticker;
import com.velrorio.yicfjmmy.utils.DensityUtil;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {
    private List<Sticker> mStickers;
    private OnStickerItemClickListener mItemClickListener;
    /**
     * Static, so an accepted tap in one adapter instance can suppress a tap in another within the
     * 200 ms window.
     */
    private static long mLastClickTime;

    public StickerAdapter(List<Sticker> stickers) {
        mStickers = stickers;
    }

    @Override
    public StickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerAdapter.ViewHolder holder, int position) {
        Sticker sticker = mStickers.get(position);
        holder.sticker_img.setImageURI(Uri.parse("http://sticker-storage.example/" + sticker.previewUri));
        ViewGroup.LayoutParams lp = holder.sticker_root.getLayoutParams();
        // Sets height only; width comes from the layout. A 1080px-wide screen gives 270px rows.
        lp.height = DensityUtil.getWidthInPx(holder.itemView.getContext()) / 4;
        holder.sticker_root.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        return mStickers == null ? 0 : mStickers.size();
    }

    public static boolean isFastClick() {

        boolean flag = false;

        long curClickTime = System.currentTimeMillis();

        long timeInterval = curClickTime - mLastClickTime;

        // The timestamp moves only when a click passes, so the window runs from the last accepted
        // click. With the last at 1000 ms, a click at 1150 is rejected and leaves the mark at
        // 1000; one at 1250 is accepted and becomes the new mark. A zero or negative interval
        // counts as not fast.
        if (0 < timeInterval && timeInterval < 200) {

            flag = true;

        } else {

            mLastClickTime = curClickTime;

        }

        return flag;

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout sticker_root;
        SimpleDraweeView sticker_img;

        public ViewHolder(View itemView) {
            super(itemView);
            sticker_root = (RelativeLayout) itemView.findViewById(R.id.sticker_root);
            sticker_img = (SimpleDraweeView) itemView.findViewById(R.id.sticker_img);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            Sticker sticker = mStickers.get(position);
            // The debounce runs only when a listener is set, so without one, taps never update
            // mLastClickTime.
            if (mItemClickListener != null) {
                if (isFastClick())
                    return;
                mItemClickListener.onStickerItemClick(sticker);
            }

        }
    }

    public interface OnStickerItemClickListener {
        void onStickerItemClick(Sticker sticker);
    }

    public void setOnStickerItemClickListener(OnStickerItemClickListener listener) {
        mItemClickListener = listener;
    }
}
