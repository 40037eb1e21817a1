/*
 * Shows blocked users with avatar, nickname, age, zodiac sign and the time each was blocked.
 * Tapping a row opens that user's profile. A long press opens a menu to view the profile, report
 * the user with a chosen reason, or unblock them. Unblocking goes through a server request, and
 * the row leaves the shared list only when the reply succeeds, after which the adapter is notified
 * of the removal.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.model.Blacklist;
import com.velrorio.yicfjmmy.net.CancelBlacklistRequest;
import com.velrorio.yicfjmmy.net.ReportRequest;
import com.velrorio.yicfjmmy.utils.AstroUtil;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.widget.utils.ToastUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 黑名单列表适配器
 */
public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> {
    /**
     * Shared with the caller, so removals here change the caller's list too; a null list gives
     * zero rows.
     */
    private List<Blacklist> mBlacklists;
    /**
     * Self reference that the nested unblock task uses to announce removals.
     */
    private BlacklistAdapter mAdapter;

    public BlacklistAdapter(List<Blacklist> blacklists) {
        mBlacklists = blacklists;
        mAdapter = this;
    }

    @Override
    public int getItemCount() {
        return mBlacklists == null ? 0 : mBlacklists.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Blacklist blacklist = mBlacklists.get(position);
        // The stored avatar value goes through OSSImageConfig to become the URL that is loaded.
        holder.head_portrait.setImageURI(Uri.parse(OSSImageConfig.getAvatarUrl(blacklist.avatarUrl)));
        holder.nickname.setText(blacklist.nickname);

        // birthday is epoch milliseconds. Calendar months start at 0, so a birthday on 5 March
        // gives month 2, which is passed on as 3 together with day 5.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(blacklist.birthday));
        String astro = AstroUtil.getAstro(c.get(Calendar.MONTH) + 1, c.get(Calendar
                .DAY_OF_MONTH));
        holder.astro.setText(astro);
        // The block time is formatted to the minute and inserted into the blacklist_time string.
        holder.blacklist_time.setText(String.format(holder.itemView.getContext().getResources()
                .getString(R.string.blacklist_time), DateUtil.formatDateByFormat(new Date(blacklist.blackTime),
                DateUtil.TIMESTAMP_MINUTE)));
        // The gender tag's text is the age; the gender itself is shown by the tag's background and
        // left icon.
        holder.gender_tag.setText(String.valueOf(DateUtil.getAge(new Date(blacklist.birthday))));

        // sex 0 gets the woman style, and every other value, not just 1, gets the man style.
        if (blacklist.sex == 0) {
            holder.gender_tag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            holder.gender_tag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext
                            ().getResources()
                    .getDrawable(R.mipmap.ic_user_famale), null, null,
                    null);
        } else {
            holder.gender_tag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            holder.gender_tag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext()
                    .getResources().getDrawable(R.mipmap.ic_user_male), null, null,
                    null);
        }
    }

    @Override
    public BlacklistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .item_blacklist, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener, View.OnLongClickListener {
        SimpleDraweeView head_portrait;
        TextView nickname;
        TextView gender_tag;
        TextView astro;
        TextView blacklist_time;

        public ViewHolder(View itemView) {
            super(itemView);
            head_portrait = (SimpleDraweeView) itemView.findViewById(R.id.head_portrait);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            gender_tag = (TextView) itemView.findViewById(R.id.gender_tag);
            astro = (TextView) itemView.findViewById(R.id.astro);
            blacklist_time = (TextView) itemView.findViewById(R.id.blacklist_time);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition is negative while the row is being removed or is not yet laid
            // out, and such taps are dropped.
            if (position < 0) {
                return;
            }
            Blacklist blacklist = mBlacklists.get(position);
            Intent intent = new Intent();
            intent.setClass(v.getContext(), ProfileActivity.class);
            intent.putExtra("user_id", blacklist.uid);
            v.getContext().startActivity(intent);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position < 0) {
                return false;
            }
            final Blacklist blacklist = mBlacklists.get(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(R.string.options);
            // which is the index into blacklist_options, so the cases below depend on that array's
            // order: 0 opens the profile, 1 reports, 2 unblocks.
            builder.setItems(v.getContext().getResources().getStringArray(R.array
                    .blacklist_options), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(itemView.getContext(), ProfileActivity.class);
                            intent.putExtra("user_id", blacklist.uid);
                            itemView.getContext().startActivity(intent);
                            break;
                        case 1:
                            showReportDialog(blacklist.uid);
                            break;
                        case 2:
                            new CancelBlacklistTask(blacklist).request(blacklist.uid);
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.show();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        /**
         * Drops the row once the server confirms. The position is looked up when the reply
         * arrives, not at tap time, so it follows rows that moved in between.
         */
        class CancelBlacklistTask extends CancelBlacklistRequest {

            private Blacklist mBlacklist;

            CancelBlacklistTask(Blacklist blacklist) {
                mBlacklist = blacklist;
            }

            @Override
            public void onPostExecute(Integer result) {
                int position = mBlacklists.indexOf(mBlacklist);
                // A negative index means the entry is already gone, so nothing is removed or
                // announced.
                if (position < 0) {
                    return;
                }
                mBlacklists.remove(position);
                // Uses the same index that was just removed, so the view animates the right row.
                mAdapter.notifyItemRemoved(position);
                ToastUtil.showMessage(R.string.cancel_success);
            }

            @Override
            public void onErrorExecute(String error) {
                ToastUtil.showMessage(error);
            }
        }

        /**
         * The reason sent to the server is the text of the chosen item, not its index.
         */
        private void showReportDialog(final int userId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setTitle(R.string.report_abuse);

            String[] items = itemView.getContext().getResources().getStringArray(R.array
                    .report_abuse);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(itemView.getContext(), R
                    .layout.item_single_choice, items);
            // The first reason is preselected and needs no listener, so the list has a checked
            // item when OK reads it.
            builder.setSingleChoiceItems(adapter, 0, null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    ListView lw = alertDialog.getListView();
                    String item = (String) lw.getAdapter().getItem(lw.getCheckedItemPosition());
                    new ReportTask().request(userId, item);
                }
            });
            builder.show();
        }

        /**
         * Only reports the outcome; the list does not change.
         */
        class ReportTask extends ReportRequest {

            @Override
            public void onPostExecute(Integer result) {
                ToastUtil.showMessage(R.string.report_success);
            }

            @Override
            public void onErrorExecute(String error) {
                ToastUtil.showMessage(error);
            }
        }
    }

}
