/*
 * Lists chat conversations with avatar, name, time, unread badge and a preview of the last
 * message. The preview depends on the message type, on a lock flag combined with the user's
 * membership, and on two settings that reveal locked text. Tapping a row opens ChatActivity and
 * clears the unread count in memory. A long press offers deletion, which removes the stored
 * conversation and the list entry and tells unread listeners to refresh. Two uid values get no
 * long-press menu, and uid 8000 also uses a bundled avatar.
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
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.ChatActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.db.manager.ConversationSqlManager;
import com.velrorio.yicfjmmy.im.model.Conversation;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.listener.MessageUnReadListener;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;

import java.util.List;

/**
 * 消息对话列表适配器
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ViewHolder> {
    /**
     * Shared with the caller and changed in place on delete; a null list gives zero rows.
     */
    private List<Conversation> mConversations;

    public ConversationAdapter(List<Conversation> conversations) {
        mConversations = conversations;
    }

    @Override
    public int getItemCount() {
        return mConversations == null ? 0 : mConversations.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Conversation conversation = mConversations.get(position);
        holder.title.setText(conversation.nickname);

        // Hidden first because rows are recycled; shown again only for a nonzero count.
        holder.un_read_number.setVisibility(View.GONE);
        if (conversation.unreadCount != 0) {
            holder.un_read_number.setVisibility(View.VISIBLE);
            holder.un_read_number.setText(String.valueOf(conversation.unreadCount));
            holder.un_read_number.setBackgroundResource(R.mipmap.tips_newmessage);
            // Counts over 99 are capped in both text and background: 150 shows 99+, while 99 shows
            // 99.
            if (conversation.unreadCount > 99) {
                holder.un_read_number.setText("99+");
                holder.un_read_number.setBackgroundResource(R.mipmap.tips_newmessage_ninetynine);
            }
        }

        // A missing time is replaced by the current time and written back to the conversation, so
        // later binds show the same time instead of a new one.
        if (conversation.createTime <= 0) {
            conversation.createTime = System.currentTimeMillis();
        }
        holder.update_time.setText(DateUtil.getDateString(conversation.createTime, 3));

        // A lock applies only to users who are not members; members always get the unlocked
        // preview.
        boolean isLocking = false;

        if (conversation.isLocking && !AppManager.getClientUser().isMember) {
            isLocking = true;
        }
        // Gray is set first to reset a recycled row, and locked rows then switch to the theme
        // color.
        holder.content.setTextColor(AppManager.getContext().getResources().getColor(android.R.color.darker_gray));
        if (isLocking) {
            holder.content.setTextColor(AppManager.getContext().getResources().getColor(R.color.theme_primary));
        }

        switch (conversation.msg_type) {
            case IMessage.MessageType.TEXT:
                // When channelStatus is 1 or the avoid-city preference is on, the text is shown in
                // gray even if locked; otherwise locked text is replaced by a placeholder.
                if (AppManager.getClientUser().channelStatus == 1 || PreferencesUtils.getIsAvoidCity(AppManager
                        .getContext())) {
                    holder.content.setTextColor(AppManager.getContext().getResources().getColor(android.R.color.darker_gray));
                    holder.content.setText(conversation.content);
                } else {
                    if (isLocking) {
                        holder.content.setText(R.string.text_symbol);
                    } else {
                        holder.content.setText(conversation.content);
                    }
                }
                break;
            // Non-text types show a fixed placeholder whether locked or not, so only the color
            // marks the lock.
            case IMessage.MessageType.IMG:
                holder.content.setText(R.string.image_symbol);
                break;
            case IMessage.MessageType.VOICE:
                holder.content.setText(R.string.voice_symbol);
                break;
            case IMessage.MessageType.LOCATION:
                holder.content.setText(R.string.location_symbol);
                break;
            case IMessage.MessageType.STICKER:
                holder.content.setText(R.string.sticker_symbol);
                break;
            case IMessage.MessageType.VOICE_CALL:
                holder.content.setText(R.string.voice_chat);
                break;
            case IMessage.MessageType.DATING:
                holder.content.setText(R.string.dating_symbol);
                break;
            default:
                break;
        }

        String path = OSSImageConfig.getAvatarUrl(conversation.faceUrl);
        if (conversation.uid == 8000) {//内置账号使用本地头像
            path = "res://" + AppManager.getPackageName() + "/" + R.mipmap.team_avatar;
        }
        holder.portrait.setImageURI(Uri.parse(path));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .item_conversation, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener, View.OnLongClickListener {
        SimpleDraweeView portrait;
        TextView un_read_number;
        TextView title;
        TextView update_time;
        TextView content;

        public ViewHolder(View itemView) {
            super(itemView);
            portrait = (SimpleDraweeView) itemView.findViewById(R.id.portrait);
            un_read_number = (TextView) itemView.findViewById(R.id.un_read_number);
            title = (TextView) itemView.findViewById(R.id.title);
            update_time = (TextView) itemView.findViewById(R.id.update_time);
            content = (TextView) itemView.findViewById(R.id.content);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position >= 0) {
                Conversation c = mConversations.get(position);
                Intent intent = new Intent(v.getContext(), ChatActivity.class);
                intent.putExtra("nickname", c.nickname);
                // sessionId must hold an integer; a non-numeric value throws NumberFormatException
                // here.
                intent.putExtra("user_id", Integer.parseInt(c.sessionId));
                intent.putExtra("face_url", c.faceUrl);
                v.getContext().startActivity(intent);
                // The count is cleared only in memory, and the row is rebound so the badge
                // disappears.
                c.unreadCount = 0;
                notifyItemChanged(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final int position = getAdapterPosition();
            if (position >= 0) {
                final Conversation conversation = mConversations.get(position);
                // Returning false leaves the long press unconsumed, and these two accounts get no
                // delete menu.
                if (conversation.uid == 8000 || conversation.uid == 7000) {
                    return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // The dialog title reuses the name currently shown on the row.
                builder.setTitle(title.getText().toString());
                String[] items = new String[]{v.getContext().getResources().getString(R
                        .string.delete_conversation)};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The stored conversation is deleted by its id. The list entry is
                                // removed where it stands now, which may differ from the position
                                // captured when the menu opened.
                                ConversationSqlManager.deleteConversationById(conversation.id);
                                int index = mConversations.indexOf(conversation);
                                if (index >= 0) {
                                    mConversations.remove(index);
                                    notifyItemRemoved(index);
                                }
                                // Unread listeners are notified even if the entry had already left
                                // the list.
                                MessageUnReadListener.getInstance().notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.show();
            }
            // Also returned when the position is negative, so that long press is consumed without
            // showing a menu.
            return true;
        }
    }

}
