/*
 * Lists store sticker packs and lets the user add one from its row. On each bind the button's
 * state is chosen in order: stored in the local database (already added), id in mDownloading
 * (request running), otherwise ready. A tap puts the pack id into mDownloading, rebinds the row
 * and starts an AddUserStickerPacksTask. The task's success or error callback removes the id and
 * rebinds the row, finding its current index by id rather than by the position tapped. On success
 * the pack is stored before that rebind, so the row then shows as already added.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.MemberCenterActivity;
import com.velrorio.yicfjmmy.activity.StickerPackDetailActivity;
import com.velrorio.yicfjmmy.db.manager.StickerPacksSqlManager;
import com.velrorio.yicfjmmy.listener.UserStickerPackListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.net.AddStickerPacksRequest;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Sticker packs of the store. Each row says whether the pack is already added; its button adds it
 * the way StickerPackDetailActivity does (member-only packs need a member). A row tap opens the
 * pack's details.
 */
public class StickerPacksDownloadAdapter extends RecyclerView.Adapter<StickerPacksDownloadAdapter.ViewHolder> {
    /**
     * Holds the caller's list itself, not a copy; its indexes are the adapter positions, so a
     * caller that changes it must notify the adapter.
     */
    private List<StickerPacks> mStickerPacks;
    /**
     * Ids of the packs whose add request is running.
     */
    private final Set<Integer> mDownloading = new HashSet<>();

    public StickerPacksDownloadAdapter(List<StickerPacks> stickerPacks) {
        mStickerPacks = stickerPacks;
    }

    @Override
    public int getItemCount() {
        // A null list shows as no rows.
        return mStickerPacks == null ? 0 : mStickerPacks.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker_packs_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StickerPacks sp = mStickerPacks.get(position);
        Context context = holder.itemView.getContext();
        holder.sticker_icon.setImageURI(Uri.parse("http://sticker-assets.example/" + sp.thumbnail));
        holder.sticker_title.setText(sp.name);
        holder.sticker_artist.setText(sp.artist);
        // Member packs are labelled as member-only and all others as free; whether the user may
        // add one is checked only on tap.
        holder.sticker_price.setText(sp.isMember ? R.string.member : R.string.free);

        // The database check comes first, so a stored pack shows as added even if a stale
        // downloading mark remains. Each branch sets text, background and enabled state because
        // rows are recycled and would otherwise keep another pack's look. A disabled button takes
        // no clicks, so a second tap cannot start a second request for the same pack.
        if (StickerPacksSqlManager.findStickerPacksIsExist(sp.id)) {
            holder.download.setText(context.getResources().getString(R.string.already_download));
            holder.download.setBackgroundColor(context.getResources().getColor(R.color.gray_text));
            holder.download.setEnabled(false);
        } else if (mDownloading.contains(sp.id)) {
            holder.download.setText(context.getResources().getString(R.string.downloading));
            holder.download.setBackgroundColor(context.getResources().getColor(R.color.gray_text));
            holder.download.setEnabled(false);
        } else {
            holder.download.setText(context.getResources().getString(R.string.download));
            holder.download.setBackgroundColor(context.getResources().getColor(R.color.fb_defaultColor));
            // Only the ready state sets a pressed colour, since the other two states are disabled.
            holder.download.setFocusBackgroundColor(context.getResources().getColor(R.color.fb_focusColor));
            holder.download.setEnabled(true);
        }
    }

    /**
     * Linear search for the first pack with this id, or -1 when none matches. For example, with
     * ids [7, 42, 9], pack 42 gives index 1.
     */
    private int indexOfPack(int packId) {
        for (int i = 0; i < mStickerPacks.size(); i++) {
            if (mStickerPacks.get(i).id == packId) {
                return i;
            }
        }
        return -1;
    }

    private void refreshPack(int packId) {
        int index = indexOfPack(packId);
        if (index >= 0) {
            // When the pack is no longer in the list, no row is rebound.
            notifyItemChanged(index);
        }
    }

    private void startDownload(StickerPacks sp) {
        // The id is marked before the rebind so the row already shows the downloading state when
        // the request starts.
        mDownloading.add(sp.id);
        refreshPack(sp.id);
        // The id goes to the task's constructor as well, so its callbacks can clear the right mark
        // even when the result is null.
        new AddUserStickerPacksTask(sp.id).request(sp.id);
    }

    /**
     * OK opens MemberCenterActivity and Cancel only dismisses; neither path starts a download, so
     * the user must tap again afterwards.
     */
    private void showMemberDownloadDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.no_member_download_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                context.startActivity(new Intent(context, MemberCenterActivity.class));
            }
        });
        builder.show();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView sticker_icon;
        TextView sticker_title;
        TextView sticker_artist;
        TextView sticker_price;
        FancyButton download;

        public ViewHolder(View itemView) {
            super(itemView);
            sticker_icon = (SimpleDraweeView) itemView.findViewById(R.id.sticker_icon);
            sticker_title = (TextView) itemView.findViewById(R.id.sticker_title);
            sticker_artist = (TextView) itemView.findViewById(R.id.sticker_artist);
            sticker_price = (TextView) itemView.findViewById(R.id.sticker_price);
            download = (FancyButton) itemView.findViewById(R.id.download);
            itemView.setOnClickListener(this);
            // One listener serves both the row and its button; onClick tells them apart by view
            // id.
            download.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 (NO_POSITION) while the holder is being removed or before a
            // pending change is laid out, so the tap is dropped rather than read at a stale index.
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }
            StickerPacks sp = mStickerPacks.get(position);
            if (v.getId() == R.id.download) {
                // For example, a member pack tapped by a non-member opens the dialog, while a free
                // pack is added for any user.
                if (sp.isMember && !AppManager.getClientUser().isMember) {
                    showMemberDownloadDialog(v.getContext());
                } else {
                    startDownload(sp);
                }
            } else {
                Intent intent = new Intent(v.getContext(), StickerPackDetailActivity.class);
                // StickerPacks can go in as an extra only because it is Serializable or
                // Parcelable.
                intent.putExtra("sticker_packs", sp);
                v.getContext().startActivity(intent);
            }
        }
    }

    /**
     * A new task per tap, tied to one pack id; mDownloading allows only one running task per id.
     */
    class AddUserStickerPacksTask extends AddStickerPacksRequest {
        private final int mPackId;

        AddUserStickerPacksTask(int packId) {
            mPackId = packId;
        }

        @Override
        public void onPostExecute(StickerPacks result) {
            // As in StickerPackDetailActivity, a pack without stickers counts as a failure.
            if (null != result && null != result.stickersModels && result.stickersModels.size() != 0) {
                // The pack is stored before the refresh, so the rebind finds it in the database
                // and shows it as added. Listeners hear of it only after it is stored.
                StickerPacksSqlManager.insertStickerPack(result);
                mDownloading.remove(mPackId);
                refreshPack(mPackId);
                UserStickerPackListener.getInstance().notifyAddStickerPack(result);
            } else {
                // Routing through onErrorExecute keeps the toast, unmarking and rebind in one
                // place.
                onErrorExecute(AppManager.getContext().getResources().getString(R.string.download_failure));
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
            // Unmarking lets the row return to its ready state, so the user can try again.
            mDownloading.remove(mPackId);
            refreshPack(mPackId);
        }
    }
}
