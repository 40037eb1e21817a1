/*
 * Pages through sticker packs in a ViewPager, one page per pack. Each page is a four-column grid
 * of that pack's stickers, read from StickerSqlManager when the page is created. The sticker click
 * listener is stored and given to each StickerAdapter made afterwards, so it must be set before
 * pages are instantiated to reach them. The constructor builds the emoji list and its
 * EmojiAdapter, and setOnEmojiItemClickListener forwards to that adapter. EmojiconTabAdapter reads
 * the pack list through getStickerPacks to draw its tab icons.
 */
package com.velrorio.yicfjmmy.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.db.manager.StickerSqlManager;
import com.velrorio.yicfjmmy.model.Emoji;
import com.velrorio.yicfjmmy.model.Sticker;
import com.velrorio.yicfjmmy.model.StickerPacks;
import com.velrorio.yicfjmmy.utils.EmojiUtil;

import java.util.List;

public class EmojiconPagerAdapter extends PagerAdapter {

    private List<Emoji> mEmojis;
    private List<StickerPacks> mStickerPacks;

    private EmojiAdapter mEmojiAdapter;
    private StickerAdapter mStickerAdapter;
    private StickerAdapter.OnStickerItemClickListener mStickerListener;

    public EmojiconPagerAdapter(List<StickerPacks> stickerPacks) {
        mStickerPacks = stickerPacks;
        initEmoji();
    }

    private void initEmoji() {
        mEmojis = EmojiUtil.getInstace().getEmojiList();
        mEmojiAdapter = new EmojiAdapter(mEmojis);
    }

    public List<StickerPacks> getStickerPacks() {
        return mStickerPacks;
    }

    @Override
    public int getCount() {
        // There is one page per sticker pack, and a null list gives no pages.
        return mStickerPacks == null ? 0 : mStickerPacks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as the key, so an identity check
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_stickers_page, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        StickerPacks packs = mStickerPacks.get(position);
        // The stickers are queried again each time the pager creates this page, including when a
        // destroyed page is created anew.
        List<Sticker> stickers = StickerSqlManager.queryStickersByPackId(packs.id);
        recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), 4));
        // This field holds only the adapter of the most recently created page.
        mStickerAdapter = new StickerAdapter(stickers);
        if (mStickerListener != null) {
            mStickerAdapter.setOnStickerItemClickListener(mStickerListener);
        }
        recyclerView.setAdapter(mStickerAdapter);
        // The page is added to the container here, and destroyItem removes the same view object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setOnEmojiItemClickListener(EmojiAdapter.OnEmojiItemClickListener listener) {
        if (mEmojiAdapter != null) {
            mEmojiAdapter.setOnEmojiItemClickListener(listener);
        }
    }

    /**
     * 贴图 OnItemClickListener
     *
     * @param listener
     */
    public void setOnStickerItemClickListener(StickerAdapter.OnStickerItemClickListener listener) {
        // The listener reaches only StickerAdapters created in instantiateItem after this call.
        this.mStickerListener = listener;
    }


}
