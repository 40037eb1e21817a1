/*
 * Lists downloadable apps in a RecyclerView, each row showing icon, name, slogan, size and the
 * money earned by downloading it. Tapping a row's download button first checks locally whether the
 * user's daily earnings plus this reward still fit under a cap. If they fit, a server request
 * records the reward, and only a success reply updates the cached balance and daily total, starts
 * the download service and notifies balance listeners. When the cap is reached, members get a
 * toast and non-members get a dialog whose confirm button fires the become-member listener. The
 * client user from AppManager is the shared state read before the request and written after it.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.listener.MakeMoneyBalanceListener;
import com.velrorio.yicfjmmy.listener.ToMakeMoneyMemberListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.model.AppDownloadResult;
import com.velrorio.yicfjmmy.model.AppList;
import com.velrorio.yicfjmmy.net.AppDownloadRequest;
import com.velrorio.yicfjmmy.service.DownloadService;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class AppDownloadAdapter extends RecyclerView.Adapter<AppDownloadAdapter.ViewHolder> {

    /**
     * Backing list, shared with the caller; a null list is reported by getItemCount as zero rows.
     */
    private List<AppList> mAppLists;
    /**
     * Used both to start DownloadService and to build and style the non-member dialog.
     */
    private Context mContext;

    public AppDownloadAdapter(Context context, List<AppList> appLists) {
        mContext = context;
        mAppLists = appLists;
    }

    @Override
    public AppDownloadAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .item_app_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppDownloadAdapter.ViewHolder holder, int position) {
        // Any exception while binding is printed, and the row keeps whatever was already set on
        // it.
        try {
            AppList obj = mAppLists.get(position);
            holder.app_icon.setImageURI(Uri.parse("http://images.example/" + obj.iconUrl));
            holder.app_name.setText(obj.appName);
            holder.app_slogan.setText(obj.slogan);
            holder.app_size.setText(obj.appSize);
            // The reward is cast to int, so it is truncated: 2.8 points show as 下载赚2元.
            holder.download_money.setText("下载赚" + (int) obj.points + "元");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mAppLists == null ? 0 : mAppLists.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener {

        SimpleDraweeView app_icon;
        FancyButton download;
        TextView app_name;
        TextView app_size;
        TextView app_slogan;
        TextView download_money;

        public ViewHolder(View itemView) {
            super(itemView);

            app_icon = (SimpleDraweeView) itemView.findViewById(R.id.app_icon);
            download = (FancyButton) itemView.findViewById(R.id.download);
            app_name = (TextView) itemView.findViewById(R.id.app_name);
            app_size = (TextView) itemView.findViewById(R.id.app_size);
            app_slogan = (TextView) itemView.findViewById(R.id.app_slogan);
            download_money = (TextView) itemView.findViewById(R.id.download_money);


            // Only the download button is wired, so tapping elsewhere on the row does nothing.
            download.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // getAdapterPosition is negative while the row is being removed; the resulting get
                // failure is caught and printed below.
                int position = getAdapterPosition();
                final AppList obj = mAppLists.get(position);
                switch (v.getId()) {
                    case R.id.download:
                        downloadMakeMoney(obj);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Passes when the user is a member and makeMoneyDay still covers today's total plus this
     * reward, or, for any user, when no_member_max_make_money_day covers it. Example: with
     * thatDayMoney 8, points 3, a no-member cap of 10 and a member cap of 20, the sum is 11. That
     * exceeds 10, so a non-member is refused, while a member passes because 11 ≤ 20.
     */
    private void downloadMakeMoney(AppList app) {
        if ((AppManager.getClientUser().isMakeMoneyMember && AppManager.getClientUser()
                .makeMoneyDay >= AppManager.getClientUser().thatDayMoney + app.points) || AppManager.getClientUser().no_member_max_make_money_day
                >= AppManager.getClientUser().thatDayMoney + app.points) {
            // The check is only local; the server's reply code in AppDownloadTask decides the real
            // outcome.
            new AppDownloadTask(app).request(app.id);
        } else {
            // A refused member has nothing to upgrade to, so only a toast is shown; a non-member
            // is offered membership instead.
            if (AppManager.getClientUser().isMakeMoneyMember) {
                ToastUtil.showMessage(R.string.day_make_money_max_tips);
            } else {
                showNoMemberDialog();
            }

        }


    }

    /**
     * Handles the server reply for one app, keeping the app so its reward and download details are
     * at hand when the reply arrives.
     */
    class AppDownloadTask extends AppDownloadRequest {

        AppList app;

        public AppDownloadTask(AppList app) {
            this.app = app;
        }

        @Override
        public void onPostExecute(AppDownloadResult result) {
            // Code 0 means the reward was granted. The server's balance and daily total replace
            // the cached values before listeners are notified, so listeners read the new numbers.
            // Codes 1 and 2 mirror the two local refusals.
            if (result.code == 0) {
                AppManager.getClientUser().makeMoneyBalance = result.makeMoneyBalance;
                AppManager.getClientUser().thatDayMoney = result.thatDayMoney;
                // Shows the untruncated reward, unlike the row label.
                ToastUtil.showMessage("+" + app.points + "元");
                startDownload(app);
                MakeMoneyBalanceListener.getInstance().notifyMakeMoneyBalancChange();
            } else if (result.code == 1) {
                ToastUtil.showMessage(R.string.day_make_money_max_tips);
            } else if (result.code == 2) {
                showNoMemberDialog();
            }
        }

        @Override
        public void onErrorExecute(String error) {
            ToastUtil.showMessage(error);
        }
    }

    /**
     * These three extras are all the service is given about the app, so each key name must match
     * where it is read.
     */
    private void startDownload(AppList app) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("apk_download_url", app.downloadUrl);
        intent.putExtra("app_name", app.appName);
        intent.putExtra("apk_package_name", app.packageName);
        mContext.startService(intent);
    }


    private void showNoMemberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.make_money_tips));
        // The format string receives the non-member daily cap truncated to int, and one span over
        // the full message length grays all of it.
        SpannableString message = new SpannableString(String.format(mContext.getString(R.string
                .open_make_money_member_tips), (int) AppManager.getClientUser()
                .no_member_max_make_money_day));
        message.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color
                .gray_text)), 0, message.length(), 0);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.kaitong, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opening membership is left to whoever listens on ToMakeMoneyMemberListener.
                ToMakeMoneyMemberListener.getInstance().notifyToMakeMoneyMemberChange();
            }
        });
        builder.show();
    }
}
