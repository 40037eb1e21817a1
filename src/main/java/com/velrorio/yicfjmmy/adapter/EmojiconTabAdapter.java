/*
 * Supplies the tabs of a RecyclerTabLayout tied to a ViewPager whose adapter must be an
 * EmojiconPagerAdapter, one tab per sticker pack. The tab count and icons come from that pager
 * adapter, and tapping a tab moves the pager to the matching page.
 */
package com.velrorio.yicfjmmy.adapter;

import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.nshmura.recyclertablayout.RecyclerTabLayout;

public class EmojiconTabAdapter extends RecyclerTabLayout.Adapter<EmojiconTabAdapter.ViewHolder> {

    public EmojiconTabAdapter(ViewPager viewPager) {
        super(viewPager);
    }

    @Override
    public int getItemCount() {
        // The tab count is read from the pager adapter on every call, so it follows the number of
        // sticker pack pages.
        return getViewPager().getAdapter().getCount();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cast requires the attached pager to use EmojiconPagerAdapter; tab positions index
        // its pack list, which has one entry per page.
        StickerPacks sp =  ((EmojiconPagerAdapter)getViewPager().getAdapter()).getStickerPacks().get(position);
        // The pack's thumbnail value is appended to a fixed base URL to load the tab icon.
        holder.img_tab.setImageURI(Uri.parse("http://sticker-assets.example/" + sp.thumbnail));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emojicon_tab, parent, false);
        return new EmojiconTabAdapter.ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView img_tab;

        public ViewHolder(View itemView) {
            super(itemView);
            img_tab = (SimpleDraweeView) itemView.findViewById(R.id.img_tab);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tapped tab's adapter position is used directly as the pager page index.
            getViewPager().setCurrentItem(getAdapterPosition());
        }
    }

}
