/*
 * Shows emoji images in a grid where each cell is made a square one seventh of the screen width.
 * Taps go to an optional OnEmojiItemClickListener set after construction; with none set, taps are
 * ignored.
 */
package com.velrorio.yicfjmmy.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.model.Emoji;
import com.velrorio.yicfjmmy.utils.DensityUtil;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.ViewHolder> {

    private List<Emoji> mEmojis;
    private OnEmojiItemClickListener mItemClickListener;

    public EmojiAdapter(List<Emoji> emojis) {
        this.mEmojis = emojis;
    }

    @Override
    public int getItemCount() {
        return mEmojis == null ? 0 : mEmojis.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Emoji emoji = mEmojis.get(position);
        holder.emoji_img.setImageResource(emoji.reId);
        // The cast requires root_lay's layout params to be GridLayoutManager.LayoutParams, meaning
        // root_lay must be the item view placed by a GridLayoutManager; any other params type
        // throws ClassCastException.
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)holder.root_lay.getLayoutParams();
        // This is integer division: a width of 1080 gives 154-pixel cells, and seven of them take
        // 1078 pixels, leaving 2.
        lp.width = DensityUtil.getWidthInPx(holder.itemView.getContext())/7;
        lp.height = lp.width;
        holder.root_lay.setLayoutParams(lp);
    }

    @Override
    public EmojiAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji,
                parent, false);
        return new ViewHolder(view);
    }

    /**
     * onClick reads the field on each tap, so setting or replacing the listener takes effect from
     * the next tap.
     */
    public void setOnEmojiItemClickListener(OnEmojiItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public interface OnEmojiItemClickListener {
        void onEmojiItemClick(Emoji emoji);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView emoji_img;
		RelativeLayout root_lay;

        public ViewHolder(View itemView) {
            super(itemView);
            emoji_img = (ImageView) itemView.findViewById(R.id.emoji_img);
			root_lay = (RelativeLayout) itemView.findViewById(R.id.root_lay);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // The Emoji model itself is looked up by the holder's current adapter position and
                // passed on, not its index.
                int position = getAdapterPosition();
                Emoji emoji = mEmojis.get(position);
                mItemClickListener.onEmojiItemClick(emoji);
            }
        }
    }


}
