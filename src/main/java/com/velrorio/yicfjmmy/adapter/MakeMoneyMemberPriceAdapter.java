/*
 * ArrayAdapter for MemberPrice rows in item_make_money_member_price, showing the price with a yuan
 * sign, the month count and the daily maximum earnings text. A checkbox on each row marks the
 * single selected position held in mSelPosition. setSelPosition only changes the stored index, so
 * the checkboxes update only when getView runs again, for example after notifyDataSetChanged.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.model.MemberPrice;

import java.util.List;

public class MakeMoneyMemberPriceAdapter extends ArrayAdapter<MemberPrice> {
    /**
     * Starts at 0, so the first row is checked until a caller changes it; the value is not
     * range-checked.
     */
    private int mSelPosition = 0;
    public MakeMoneyMemberPriceAdapter(Context context, List<MemberPrice> objects) {
        // The resource id is 0 because getView inflates its own layout and never uses the base
        // class's view creation.
        super(context, 0, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates the layout and stores a holder in the view's tag; a recycled row
        // reuses that holder and skips the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_make_money_member_price, null);
            holder = new ViewHolder();
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.member_month = (TextView) convertView.findViewById(R.id.member_month);
            holder.explanation = (TextView) convertView.findViewById(R.id.explanation);
            holder.sel = (CheckBox) convertView.findViewById(R.id.sel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MemberPrice mp = getItem(position);
        // The price is appended as it is, with no number formatting.
        holder.price.setText("￥" + (mp.price));

        holder.explanation.setText(String.format(
                getContext().getResources().getString(R.string.day_max_make_money_format),
                mp.highestMoney));

        holder.member_month.setText(mp.months + "个月");

        // 设置选中
        holder.sel.setChecked(mSelPosition == position);

        return convertView;
    }

    public int getSelPosition() {
        return mSelPosition;
    }

    /**
     * No redraw happens here; the caller must refresh the list for the checkboxes to follow.
     */
    public void setSelPosition(int position) {
        mSelPosition = position;
    }

    public class ViewHolder {
        TextView price;
        TextView member_month;
        TextView explanation;
        public CheckBox sel;
    }
}
