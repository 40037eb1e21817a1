package com.velrorio.yicfjmmy.ui.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page when the list is scrolled to its last item. Callers load page 1
 * themselves, so the first onLoadMore gets 2. After a call, no further call is made until the
 * item count has grown, so an empty page ends the paging. onRefresh starts again from page 1.
 * Works with Linear, Grid and StaggeredGrid layout managers.
 */
public abstract class LoadMoreRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Item count when the last page arrived.
     */
    private int mPreviousTotal = 0;
    /**
     * True while waiting for a page, that is until the item count grows.
     */
    private boolean mLoading = true;
    private int mCurrentPage = 1;

    public LoadMoreRecyclerOnScrollListener() {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = findLastVisibleItemPosition(layoutManager);

        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
        }
        if (!mLoading && totalItemCount > 0 && lastVisibleItem >= totalItemCount - 1) {
            mCurrentPage++;
            mLoading = true;
            onLoadMore(mCurrentPage);
        }
    }

    private int findLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            // GridLayoutManager extends LinearLayoutManager.
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            int max = RecyclerView.NO_POSITION;
            for (int position : positions) {
                max = Math.max(max, position);
            }
            return max;
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Resets paging before the caller reloads page 1.
     */
    public void onRefresh() {
        mPreviousTotal = 0;
        mLoading = true;
        mCurrentPage = 1;
    }

    /**
     * @param current_page the page to load next: 2, 3, ...
     */
    public abstract void onLoadMore(int current_page);
}
