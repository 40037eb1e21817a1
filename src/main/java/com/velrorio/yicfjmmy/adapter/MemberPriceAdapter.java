/*
 * ArrayAdapter for membership plans in item_member_price. Each row shows the month count on a
 * badge (yellow for 12 months, blue otherwise), the price on a button, an optional preferential
 * note and a month label. Tapping a row's price button calls onClickBuy with that row's position.
 * onClickBuy is empty here so that a subclass can override it.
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
import com.velrorio.yicfjmmy.model.MemberPrice;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 会员价格
 */
public class MemberPriceAdapter extends ArrayAdapter<MemberPrice> {

    public MemberPriceAdapter(Context context, List<MemberPrice> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated once per row view and recycled through the holder kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_member_price, null);
            holder = new ViewHolder();
            holder.month_bg = (TextView) convertView.findViewById(R.id.month_bg);
            holder.price_btn = (FancyButton) convertView.findViewById(R.id.price_btn);
            holder.member_month = (TextView) convertView.findViewById(R.id.member_month);
            holder.explanation = (TextView) convertView.findViewById(R.id.explanation);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MemberPrice mp = getItem(position);
        // 显示月数
        holder.month_bg.setText(String.valueOf(mp.months));
        // Only exactly 12 months gets the yellow badge; 6 months, for example, gets blue.
        if (mp.months == 12) {
            holder.month_bg.setBackgroundResource(R.drawable.member_month_bg_yellow);
        } else {
            holder.month_bg.setBackgroundResource(R.drawable.member_month_bg_blue);
        }
        // 按钮显示价格
        holder.price_btn.setText("￥" + (mp.price >= 100 ? String.valueOf(mp.price) : mp.price + "  "));

        // 优惠信息
        holder.explanation.setVisibility(View.GONE);
        // The note is hidden first and shown only when preferential is non-empty, so a recycled
        // row does not keep an earlier plan's note.
        if (!TextUtils.isEmpty(mp.preferential)) {
            holder.explanation.setVisibility(View.VISIBLE);
            holder.explanation.setText(mp.preferential);
        }
        holder.member_month.setText(mp.months + "个月");
        // A new listener is set on every bind, replacing the old one, so a recycled button reports
        // the position it is bound to now.
        holder.price_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBuy(position);
            }
        });
        return convertView;
    }

    /**
     * An empty method that a subclass overrides to act on the chosen plan's position.
     */
    public void onClickBuy(int position) {

    }

    /**
     * Stored in each row view's tag by getView so that later calls for a recycled view can reuse
     * these lookups.
     */
    private class ViewHolder {
        TextView month_bg;
        TextView member_month;
        FancyButton price_btn;
        TextView explanation;
    }
}
