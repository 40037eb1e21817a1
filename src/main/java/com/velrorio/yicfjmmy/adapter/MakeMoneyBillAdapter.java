/*
 * Renders MakeMoneyBill entries in item_make_money_bill rows: the title, the creation time
 * formatted with DateUtil's CHINA_MONTH_DAY_HOUR_MINUTE pattern, and the amount with one decimal
 * place, coloured and worded by billType. mContext supplies the colours and the format strings.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.model.MakeMoneyBill;
import com.velrorio.yicfjmmy.utils.DateUtil;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class MakeMoneyBillAdapter extends RecyclerView.Adapter<MakeMoneyBillAdapter.ViewHolder> {
    private List<MakeMoneyBill> mMakeMoneyBills;
    private Context mContext;
    public MakeMoneyBillAdapter(Context context, List<MakeMoneyBill> makeMoneyBills) {
        mMakeMoneyBills = makeMoneyBills;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_make_money_bill, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception during binding is printed. The row then keeps whatever views were already
        // updated, along with older content on the rest.
        try {
            MakeMoneyBill mmb = mMakeMoneyBills.get(position);
            holder.title.setText(mmb.title);
            // createTime is epoch milliseconds.
            holder.create_time.setText(DateUtil.formatDateByFormat(
                    new Date(mmb.createTime),
                    DateUtil.CHINA_MONTH_DAY_HOUR_MINUTE));
            // billType 0 shows a red amount through add_money, and 1 a blue one through
            // less_money. Any other value leaves the money view untouched, so a recycled row keeps
            // its earlier text and colour.
            if (mmb.billType == 0) {
                holder.money.setTextColor(mContext.getResources().getColor(R.color.red));
                // DecimalFormat "0.0" always prints one decimal, for example 5 becomes "5.0" and
                // 12.34 becomes "12.3".
                holder.money.setText(String.format(mContext.getString(R.string.add_money),
                        new DecimalFormat("0.0").format(mmb.money).toString()));
            } else if (mmb.billType == 1) {
                holder.money.setTextColor(mContext.getResources().getColor(R.color.blue));
                holder.money.setText(String.format(mContext.getString(R.string.less_money),
                        new DecimalFormat("0.0").format(mmb.money).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mMakeMoneyBills == null ? 0 : mMakeMoneyBills.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView create_time;
        TextView money;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            create_time = (TextView) itemView.findViewById(R.id.create_time);
            money = (TextView) itemView.findViewById(R.id.money);
        }
    }
}
