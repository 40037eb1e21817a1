/*
 * Provides sticky section headers for a contact list, grouped by the first character of each
 * contact's sortingTitle. The header library asks getHeaderId for every position and treats runs
 * of equal ids as one section. It then binds one header per section, and the header shows that
 * first character.
 */
package com.velrorio.yicfjmmy.style1.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.im.model.Contact;

import java.util.List;

public class BigramHeaderAdapter implements StickyHeadersAdapter<BigramHeaderAdapter.ViewHolder> {

    private List<Contact> items;

    public BigramHeaderAdapter(List<Contact> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.style1_top_header, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder headerViewHolder, int position) {
        // The position indexes the same contact list used by getHeaderId, so both calls must see
        // the same list contents.
        Contact item = items.get(position);
        if (TextUtils.isEmpty(item.sortingTitle)) {
            // A contact without a sortingTitle gets its header hidden instead of a blank letter.
            headerViewHolder.itemView.setVisibility(View.GONE);
            return;
        }
        headerViewHolder.title.setText(item.sortingTitle.subSequence(0, 1));

    }

    @Override
    public long getHeaderId(int position) {
        // A null list or an out-of-range position falls back to id 0, the same id that empty
        // titles get.
        if (items == null || items.size() <= position) {
            return 0;
        }
        Contact item = items.get(position);
        if (TextUtils.isEmpty(item.sortingTitle)) {
            return 0;
        }
        // Contacts titled "Li" and "Lu" both map to "L".hashCode(), which is 76, so they share one
        // header.
        return item.sortingTitle.subSequence(0, 1).hashCode();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
