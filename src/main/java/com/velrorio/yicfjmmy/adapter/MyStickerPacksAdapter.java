/*
 * Shows the user's sticker packs as a RecyclerView list and lets each row open a detail screen or
 * delete its pack. The adapter keeps the caller's list by reference. It binds each pack's
 * thumbnail, name, artist and price label, and hides the remove button for default packs. A tap on
 * the row starts StickerPackDetailActivity with the pack as an extra. A tap on remove deletes the
 * pack in the database, drops it from the list, animates the removal and passes the deleted id to
 * UserStickerPackListener.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.StickerPackDetailActivity;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.listener.UserStickerPackListener;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class MyStickerPacksAdapter extends RecyclerView.Adapter<MyStickerPacksAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, so removals made by the remove button also change the
     * caller's list; a null list yields zero rows.
     */
    private List<StickerPacks> mStickerPacks;

    public MyStickerPacksAdapter(List<StickerPacks> stickerPacks) {
        mStickerPacks = stickerPacks;
    }

    @Override
    public MyStickerPacksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_sticker_packs, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        StickerPacks sp = mStickerPacks.get(position);
        // The thumbnail field is appended to a fixed host, so it must be a path relative to that
        // host.
        holder.sticker_icon.setImageURI(Uri.parse("http://sticker-storage.example/" + sp.thumbnail));
        holder.sticker_title.setText(sp.name);
        holder.sticker_artist.setText(sp.artist);
        if (sp.isMember) {
            holder.sticker_price.setText(R.string.member);
        } else {
            holder.sticker_price.setText(R.string.free);
        }

        // The else branch is needed because holders are recycled: a row that once showed a default
        // pack would otherwise keep the button hidden for a removable pack.
        if (sp.isDefault) {
            holder.remove.setVisibility(View.GONE);
        } else {
            holder.remove.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mStickerPacks == null ? 0 : mStickerPacks.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView sticker_icon;
        TextView sticker_title;
        FancyButton remove;
        TextView sticker_artist;
        TextView sticker_price;

        public ViewHolder(View itemView) {
            super(itemView);

            sticker_icon = (SimpleDraweeView) itemView.findViewById(R.id.sticker_icon);
            sticker_title = (TextView) itemView.findViewById(R.id.sticker_title);
            remove = (FancyButton) itemView.findViewById(R.id.remove);
            sticker_artist = (TextView) itemView.findViewById(R.id.sticker_artist);
            sticker_price = (TextView) itemView.findViewById(R.id.sticker_price);

            itemView.setOnClickListener(this);
            remove.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) when the holder is no longer bound to a
            // row, for example on a second tap during a removal animation; the list lookup below
            // would throw with it.
            if (position < 0) {
                return;
            }
            StickerPacks sp = mStickerPacks.get(position);
            // Both the row and the remove button route to this one listener; the row is told apart
            // by comparing its id with itemView's.
            if (v.getId() == itemView.getId()) {
                Intent intent = new Intent(v.getContext(), StickerPackDetailActivity.class);
                intent.putExtra("sticker_packs", sp);
                v.getContext().startActivity(intent);
            } else if (v.getId() == R.id.remove) {
                long deletedRows = StickerPacksSqlManager.deleteStickerPackById(sp.id);
                // Any result other than -1 counts as success. The entry leaves the list before
                // notifyItemRemoved because RecyclerView expects the data to have changed already
                // when it is notified. The listener then receives the pack id.
                if (deletedRows != -1) {
                    mStickerPacks.remove(position);
                    notifyItemRemoved(position);
                    UserStickerPackListener.getInstance().notifyDeleteStickerPack(sp.id);
                } else {
                    ToastUtil.showMessage(R.string.remove_failure);
                }
            }
        }
    }
}
