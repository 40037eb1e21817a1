/*
 * Lists Flower items in rows from item_flower_shop, loading each picture from a fixed image host
 * joined with flowerImg. Tapping a row's handsel button builds a buy dialog for that flower,
 * showing the client user's avatar, the recipient mUser's avatar, the price and the picture. The
 * dialog's button dismisses it and passes the flower to onHandsel, which is empty here so that a
 * subclass can override it. The close button is routed through the adapter's own onClick. Both
 * actions act on mAlertDialog, which holds the dialog built most recently.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.MyApplication;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.Flower;
import com.velrorio.yicfjmmy.model.User;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The adapter is itself a click listener, used only for the dialog's close button.
 */
public class FlowerShopAdapter extends RecyclerView.Adapter<FlowerShopAdapter.ViewHolder>
        implements View.OnClickListener {
    public List<Flower> mFlowers;
    /**
     * Null until showDialog has run once; each call replaces it with the new dialog.
     */
    private AlertDialog mAlertDialog;
    private User mUser;
    private Context mContext;

    public FlowerShopAdapter(Context context, List<Flower> flowers, User user) {
        mContext = context;
        mFlowers = flowers;
        mUser = user;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_flower_shop, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Flower fv = mFlowers.get(position);
        // The URL is the fixed host plus flowerImg, so flowerImg must be a path relative to that
        // host.
        MyApplication.getInstance().imageLoader.displayImage(
                "http://images.example/" + fv.flowerImg,
                holder.flower_img);
        holder.flower_story.setText(fv.flowerStory);
        holder.flower_name.setText(fv.flowerName);
    }

    @Override
    public int getItemCount() {
        return mFlowers == null ? 0 : mFlowers.size();
    }

    private void showDialog(final Flower flower) {
        // Any failure while building the dialog, for example a missing client user or a null
        // mUser, is printed and no dialog is shown.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.dialog_flower_buy, null);
            ImageButton close_dialog = (ImageButton) view.findViewById(R.id.close_dialog);
            close_dialog.setOnClickListener(this);
            Button handsel = (Button) view.findViewById(R.id.handsel);
            // The anonymous listener captures the final flower parameter. It dismisses the dialog
            // before calling onHandsel, so the hook runs with the dialog already closed.
            handsel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlertDialog.dismiss();
                    onHandsel(flower);
                }
            });
            SimpleDraweeView my_avatar = (SimpleDraweeView) view.findViewById(R.id.my_avatar);
            SimpleDraweeView to_user_avatar = (SimpleDraweeView) view.findViewById(R.id.to_user_avatar);

            my_avatar.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(AppManager.getClientUser().avatarUrl)));
            to_user_avatar.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(mUser.avatarUrl)));
            TextView flower_price = (TextView) view.findViewById(R.id.flower_price);
            flower_price.setText(String.format(mContext.getResources().getString(R.string.flower_price_format),
                    flower.price));
            // The price is hidden when the client user's channelStatus is 1 or the avoid-city
            // preference is set, and shown in every other case.
            if (AppManager.getClientUser().channelStatus == 1 || PreferencesUtils.getIsAvoidCity(mContext)) {
                flower_price.setVisibility(View.GONE);
            } else {
                flower_price.setVisibility(View.VISIBLE);
            }

            ImageView flower_img = (ImageView) view.findViewById(R.id.flower_img);
            MyApplication.getInstance().imageLoader.displayImage(
                    "http://images.example/" + flower.flowerImg,
                    flower_img);
            builder.setView(view);

            mAlertDialog = builder.create();
            // A ColorDrawable with colour 0 is fully transparent, so only the inflated layout's
            // own background is visible.
            mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            mAlertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_dialog:
                // This dismisses whatever dialog showDialog stored last, which is the one
                // containing the close button.
                mAlertDialog.dismiss();
                break;
        }
    }

    /**
     * An empty method; a subclass overrides it to act on the flower chosen in the dialog.
     */
    public void onHandsel(Flower flower) {
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView flower_img;
        TextView flower_name;
        TextView flower_story;
        FancyButton handsel;

        public ViewHolder(View itemView) {
            super(itemView);
            flower_img = (ImageView) itemView.findViewById(R.id.flower_img);
            flower_name = (TextView) itemView.findViewById(R.id.flower_name);
            flower_story = (TextView) itemView.findViewById(R.id.flower_story);
            handsel = (FancyButton) itemView.findViewById(R.id.handsel);
            // Only the handsel button listens, so a tap elsewhere on the row does nothing.
            handsel.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A negative position (NO_POSITION) means the holder is no longer bound to a row, so
            // no dialog is opened.
            if (position < 0) {
                return;
            }
            switch (v.getId()) {
                case R.id.handsel:
                    showDialog(mFlowers.get(position));
                    break;
            }
        }
    }
}
