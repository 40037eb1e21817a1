/*
 * Fills a list of coin price options, each row showing the coin count, an optional discount label
 * and a price button. Tapping the button passes the row's position to onClickBuy, and rows are
 * recycled through a ViewHolder stored as the view's tag.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.model.BeansCoinPrice;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class BeansCoinPriceAdapter extends ArrayAdapter<BeansCoinPrice> {

    public BeansCoinPriceAdapter(Context context, List<BeansCoinPrice> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout
                    .item_bean_coin_price, null);
            holder = new ViewHolder();
            holder.price_btn = (FancyButton) convertView.findViewById(R.id.price_btn);
            holder.beans_coin_num = (TextView) convertView.findViewById(R.id.beans_coin_num);
            holder.preferential = (TextView) convertView.findViewById(R.id.preferential);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BeansCoinPrice bcp = getItem(position);
        holder.beans_coin_num.setText(String.valueOf(bcp.number));
        // Hidden first because a recycled row may still show the previous item's label; it is
        // shown again only when this item has text.
        holder.preferential.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(bcp.preferential)) {
            holder.preferential.setVisibility(View.VISIBLE);
            holder.preferential.setText(bcp.preferential);
        }

        // Prices of 100 or more are printed as they are, and smaller ones get two trailing spaces:
        // 30 shows as ￥30 followed by two spaces, and 128 shows as ￥128.
        holder.price_btn.setText("￥" + (bcp.price >= 100 ? String
                .valueOf(bcp.price) : bcp.price + "  "));
        // A new listener is set on every bind, so the captured position matches the current item
        // rather than the one the recycled view first showed.
        holder.price_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBuy(position);
            }
        });
        return convertView;
    }

    /**
     * Empty here; a subclass overrides it to act on the tapped price.
     */
    public void onClickBuy(int position) {

    }

    private class ViewHolder {
        TextView beans_coin_num;
        FancyButton price_btn;
        TextView preferential;
    }
}
