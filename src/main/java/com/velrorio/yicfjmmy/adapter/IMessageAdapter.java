/*
 * Binds each IMessage of the caller's list to a send or receive row, then shows one content view
 * chosen by msgType and hides the rest, because rows are recycled. ViewHolder.onClick routes taps
 * by view id: to the profile, photo, location or dating screens, to voiceCall(), or to playVoice.
 * Voice playback keeps one MediaPlayer and the playing message as shared state. playVoice and
 * stopPlayVoice change that state and call refreshMessage, which rebinds the row so that bindVoice
 * draws it as playing or stopped.
 */
package com.velrorio.yicfjmmy.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.velrorio.yicfjmmy.R;
import com.velrorio.yicfjmmy.activity.DatingDetailedActivity;
import com.velrorio.yicfjmmy.activity.LocationDetailActivity;
import com.velrorio.yicfjmmy.activity.PhotoViewActivity;
import com.velrorio.yicfjmmy.activity.ProfileActivity;
import com.velrorio.yicfjmmy.config.OSSImageConfig;
import com.velrorio.yicfjmmy.db.manager.IMessageSqlManager;
import com.velrorio.yicfjmmy.im.model.IMessage;
import com.velrorio.yicfjmmy.manager.AppManager;
import com.velrorio.yicfjmmy.style1.activity.ContactsDetailsActivity;
import com.velrorio.yicfjmmy.ui.widget.VoicePlayAnimView;
import com.velrorio.yicfjmmy.utils.DateUtil;
import com.velrorio.yicfjmmy.utils.DensityUtil;
import com.velrorio.yicfjmmy.utils.PreferencesUtils;
import com.yuntongxun.ecsdk.ECMessage;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 聊天消息列表适配器
 * The rows of a chat: the user's own messages on the right, the partner's on the left. Each
 * msgType of IMessage has its own content: text, image, voice (played here), location, sticker,
 * voice call and dating. Tapping a voice call row calls voiceCall(), which the chat screen
 * overrides to dial again.
 */
public class IMessageAdapter extends RecyclerView.Adapter<IMessageAdapter.ViewHolder> {

    /**
     * Chosen from isSend in getItemViewType. onCreateViewHolder maps them to the send and receive
     * layouts.
     */
    private static final int VIEW_TYPE_SEND = 0;
    private static final int VIEW_TYPE_RECEIVE = 1;
    /**
     * A time line is shown above a message sent more than this long after the one before it.
     */
    private static final long TIME_GAP = 5 * 60 * 1000;

    /**
     * Held by reference, not copied. The caller must notify the adapter after changing the list,
     * because every method reads it by index.
     */
    private List<IMessage> mMessages;
    /**
     * Decides the avatar override for 8000 and which profile openPartnerInfo opens. Values of 0 or
     * below open nothing.
     */
    private int mPartnerUid;

    /**
     * At most one player exists. playVoice creates it, and stopPlayVoice releases it and sets it
     * back to null.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * The voice message now playing, or null.
     */
    private IMessage mPlayingMessage;

    /**
     * The messages are kept as given. The recyclerView argument is not stored.
     */
    public IMessageAdapter(List<IMessage> messages, RecyclerView recyclerView, int partnerUid) {
        mMessages = messages;
        mPartnerUid = partnerUid;
    }

    /**
     * Called when a voice call row is tapped. Does nothing here.
     */
    public void voiceCall() {
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mMessages == null ? 0 : mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mMessages.get(position).isSend ? VIEW_TYPE_SEND : VIEW_TYPE_RECEIVE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_SEND ? R.layout.item_chat_send : R.layout.item_chat_receive;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        IMessage message = mMessages.get(position);
        Context context = holder.itemView.getContext();

        // The first row always shows a time. Example: a previous message at 10:00:00 and this one
        // at 10:05:01 differ by 301000 ms, which is more than 300000, so the time shows; at
        // exactly 10:05:00 the gap is not greater, so the time is hidden.
        boolean showTime = position == 0
                || message.createTime - mMessages.get(position - 1).createTime > TIME_GAP;
        // Set in both directions because a recycled holder may still show the time of an earlier
        // row.
        holder.msg_time.setVisibility(showTime ? View.VISIBLE : View.GONE);
        if (showTime) {
            holder.msg_time.setText(DateUtil.getDateString(message.createTime, 3));
        }

        String avatarPath = OSSImageConfig.getAvatarUrl(message.faceUrl);
        // Only received rows replace the avatar; the user's own messages keep the faceUrl avatar.
        if (!message.isSend && mPartnerUid == 8000) {
            // The built-in account shows the app's own avatar, as in the conversation list.
            avatarPath = "res://" + AppManager.getPackageName() + "/" + R.mipmap.team_avatar;
        }
        holder.avatar.setImageURI(Uri.parse(avatarPath));

        // findViewById returns null when the inflated layout lacks an id, so views that one of the
        // two layouts may not have are checked first.
        if (holder.send_failed != null) {
            // The failure marker shows only on the user's own messages whose stored status equals
            // the ordinal of FAILED.
            holder.send_failed.setVisibility(message.isSend
                    && message.status == ECMessage.MessageStatus.FAILED.ordinal() ? View.VISIBLE : View.GONE);
        }
        if (holder.voice_unread != null) {
            holder.voice_unread.setVisibility(View.GONE);
        }

        // Every content view is hidden first. The switch below then makes one of them visible,
        // which clears whatever a recycled holder showed before.
        holder.text_content.setVisibility(View.GONE);
        holder.image_content.setVisibility(View.GONE);
        holder.voice_content.setVisibility(View.GONE);
        holder.location_lay.setVisibility(View.GONE);
        holder.sticker_content.setVisibility(View.GONE);
        holder.call_content.setVisibility(View.GONE);
        holder.dating_lay.setVisibility(View.GONE);

        switch (message.msgType) {
            case IMessage.MessageType.IMG:
                bindImage(holder, message);
                break;
            case IMessage.MessageType.VOICE:
                bindVoice(holder, message);
                break;
            case IMessage.MessageType.LOCATION:
                bindLocation(holder, message);
                break;
            case IMessage.MessageType.STICKER:
                bindSticker(holder, message);
                break;
            case IMessage.MessageType.VOICE_CALL:
                bindVoiceCall(holder, message);
                break;
            case IMessage.MessageType.DATING:
                holder.dating_lay.setVisibility(View.VISIBLE);
                // An empty theme becomes an empty string, so the format never prints null.
                holder.dating_project.setText(String.format(context.getResources().getString(R.string.dating_theme_format),
                        TextUtils.isEmpty(message.datingProject) ? "" : message.datingProject));
                // datingTime is taken as epoch milliseconds and shown to the minute.
                holder.dating_time.setText(DateUtil.formatDateByFormat(new Date(message.datingTime), DateUtil.TIMESTAMP_MINUTE));
                break;
            // Text and any msgType not listed above are drawn as text.
            default:
                bindText(holder, message);
                break;
        }
    }

    private void bindText(ViewHolder holder, IMessage message) {
        Context context = holder.itemView.getContext();
        holder.text_content.setVisibility(View.VISIBLE);
        // As in the conversation list, a locked incoming message is hidden from non-members unless
        // channelStatus is 1 or the avoid-city preference is set.
        boolean isLocking = !message.isSend && message.isLocking && !AppManager.getClientUser().isMember
                && AppManager.getClientUser().channelStatus != 1
                && !PreferencesUtils.getIsAvoidCity(AppManager.getContext());
        // A locked message shows the placeholder string in place of its content.
        if (isLocking) {
            holder.text_content.setText(R.string.text_symbol);
        } else {
            holder.text_content.setText(message.content);
        }
        // Only received text is recolored: the theme color when it is locked, black otherwise.
        // Sent text keeps the layout's color.
        if (!message.isSend) {
            holder.text_content.setTextColor(context.getResources().getColor(
                    isLocking ? R.color.theme_primary : android.R.color.black));
        }
    }

    private void bindImage(ViewHolder holder, IMessage message) {
        // The longer side is scaled to max and the shorter side keeps the ratio but is never below
        // min. With a density of 1, a 300x100 image gives h = 100*150/300 = 50, so the view is
        // 150x50. A 600x100 image gives 25, which is raised to 48. A missing size gives a 150x150
        // square.
        int max = DensityUtil.dip2px(holder.itemView.getContext(), 150);
        int min = DensityUtil.dip2px(holder.itemView.getContext(), 48);
        int w = message.imgW;
        int h = message.imgH;
        if (w <= 0 || h <= 0) {
            w = max;
            h = max;
        } else if (w >= h) {
            h = Math.max(min, h * max / w);
            w = max;
        } else {
            w = Math.max(min, w * max / h);
            h = max;
        }
        // The mutated params are set back on the view so the new size takes effect.
        ViewGroup.LayoutParams lp = holder.image_content.getLayoutParams();
        lp.width = w;
        lp.height = h;
        holder.image_content.setLayoutParams(lp);
        holder.image_content.setVisibility(View.VISIBLE);
        Uri uri = getImageUri(message);
        if (uri != null) {
            // Passing the old controller lets Fresco reuse it on the recycled view. Animated
            // images start by themselves.
            holder.image_content.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .setOldController(holder.image_content.getController())
                    .build());
        }
    }

    /**
     * The downloaded or sent file when it is on disk, else the remote file: a URL from the IM
     * service, or an OSS key.
     */
    private Uri getImageUri(IMessage message) {
        // The local file wins only while it still exists. A deleted file falls back to fileUrl.
        if (!TextUtils.isEmpty(message.localPath) && new File(message.localPath).exists()) {
            return Uri.fromFile(new File(message.localPath));
        }
        if (!TextUtils.isEmpty(message.fileUrl)) {
            // Values starting with "http", which includes "https", are used as they are. Anything
            // else is turned into a picture URL by OSSImageConfig. Callers skip loading or opening
            // when the result is null.
            return Uri.parse(message.fileUrl.startsWith("http") ? message.fileUrl
                    : OSSImageConfig.getPictureUrl(message.fileUrl));
        }
        return null;
    }

    private void bindVoice(ViewHolder holder, IMessage message) {
        Context context = holder.itemView.getContext();
        holder.voice_content.setVisibility(View.VISIBLE);
        // The duration is shown in seconds followed by a double quote mark.
        holder.voice_content.setText(message.duration + "\"");
        // The bubble grows with the length, up to 60 seconds.
        ViewGroup.LayoutParams lp = holder.voice_content.getLayoutParams();
        // Width is 70 dp plus 2 dp per second, with the seconds clamped to 0..60. A 10 s clip
        // gives 90 dp, a 90 s clip gives 190 dp and a negative duration gives 70 dp.
        lp.width = DensityUtil.dip2px(context, 70 + 2 * Math.min(60, Math.max(0, message.duration)));
        holder.voice_content.setLayoutParams(lp);
        holder.voice_content.setVoiceFrom(!message.isSend);
        // Identity comparison: only the exact object held in mPlayingMessage animates.
        if (message == mPlayingMessage) {
            holder.voice_content.startVoiceAnimation();
        } else {
            holder.voice_content.stopVoiceAnimation();
            // The stopped look is the static node icon on the bubble's own side.
            if (message.isSend) {
                holder.voice_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.right_voice_node_play03, 0);
            } else {
                holder.voice_content.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.left_voice_node_play03, 0, 0, 0);
            }
        }
        // The unread dot shows only on received voice messages that have not been played. It was
        // hidden above for every other row.
        if (holder.voice_unread != null && !message.isSend && !message.voiceIsRead) {
            holder.voice_unread.setVisibility(View.VISIBLE);
        }
    }

    private void bindLocation(ViewHolder holder, IMessage message) {
        int w = DensityUtil.dip2px(holder.itemView.getContext(), 200);
        int h = DensityUtil.dip2px(holder.itemView.getContext(), 100);
        holder.location_lay.setVisibility(View.VISIBLE);
        holder.location_address.setText(message.address);
        // Builds a static map image request for the AMap service. Note that the longitude comes
        // before the latitude, the zoom is 15 and the size is given in pixels as w*h.
        String url = "http://restapi.amap.com/v3/staticmap?location=" + message.longitude + "," + message.latitude
                + "&zoom=15&size=" + w + "*" + h + "&key=YOUR_AMAP_KEY&scale=1";
        holder.location_img.setImageURI(Uri.parse(url));
    }

    private void bindSticker(ViewHolder holder, IMessage message) {
        holder.sticker_content.setVisibility(View.VISIBLE);
        // The animated sticker is preferred. The static one is used when no animated path is set.
        String path = TextUtils.isEmpty(message.stickerAnimatedUri) ? message.stickerUri : message.stickerAnimatedUri;
        holder.sticker_content.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("http://sticker-storage.example/" + path))
                .setAutoPlayAnimations(true)
                .setOldController(holder.sticker_content.getController())
                .build());
    }

    private void bindVoiceCall(ViewHolder holder, IMessage message) {
        Context context = holder.itemView.getContext();
        holder.call_content.setVisibility(View.VISIBLE);
        String text;
        // Any status not listed here, including an unknown one, reads as not answered.
        switch (message.voiceCallStatus) {
            case IMessage.VoiceCallStatus.CANCEL:
                text = context.getString(R.string.voice_call_cancel);
                break;
            case IMessage.VoiceCallStatus.REFUSE:
                text = context.getString(R.string.voice_call_refuse);
                break;
            case IMessage.VoiceCallStatus.ANSWER:
                // A missing duration is formatted as an empty string rather than null.
                text = String.format(context.getString(R.string.voice_call_duration_format),
                        TextUtils.isEmpty(message.voiceCallDuration) ? "" : message.voiceCallDuration);
                break;
            case IMessage.VoiceCallStatus.OFFLINE:
                text = context.getString(R.string.voice_call_offline);
                break;
            default:
                text = context.getString(R.string.voice_call_not_answer);
                break;
        }
        holder.call_content.setText(text);
    }

    private void playVoice(IMessage message) {
        // Captured before stopPlayVoice, because stopPlayVoice clears mPlayingMessage.
        boolean wasPlaying = message == mPlayingMessage;
        stopPlayVoice();
        // A second tap on the playing message only stops it.
        if (wasPlaying) {
            return;
        }
        // Unlike images, a fileUrl that does not start with "http" gives no source, so the message
        // cannot be played.
        String source = null;
        if (!TextUtils.isEmpty(message.localPath) && new File(message.localPath).exists()) {
            source = message.localPath;
        } else if (!TextUtils.isEmpty(message.fileUrl) && message.fileUrl.startsWith("http")) {
            source = message.fileUrl;
        }
        // Without a source, playback that was already running has still been stopped by the call
        // above.
        if (source == null) {
            return;
        }
        // The message is marked read in memory and in the database only once a source is found,
        // before playback is prepared.
        if (!message.isSend && !message.voiceIsRead) {
            message.voiceIsRead = true;
            IMessageSqlManager.updateVoiceRead(message.id);
        }
        try {
            mMediaPlayer = new MediaPlayer();
            // setDataSource accepts either the file path or the http URL chosen above.
            mMediaPlayer.setDataSource(source);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only when the asynchronous prepare finishes.
                    mp.start();
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback finishes, the state is cleared and the row returns to its
                    // stopped look.
                    stopPlayVoice();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopPlayVoice();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mMediaPlayer.prepareAsync();
            // Set only after prepareAsync has not thrown, so a failed start leaves no playing
            // message.
            mPlayingMessage = message;
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the partly set-up player.
            stopPlayVoice();
        }
        // Rebinds the row so the animation starts and the unread dot goes away.
        refreshMessage(message);
    }

    /**
     * Stops the voice message that is playing, if any.
     */
    public void stopPlayVoice() {
        if (mMediaPlayer != null) {
            try {
                // stop can throw when the player is not prepared yet. The exception is caught so
                // that release still runs.
                mMediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mPlayingMessage != null) {
            IMessage message = mPlayingMessage;
            // Cleared before the refresh, so the rebind draws the stopped look.
            mPlayingMessage = null;
            refreshMessage(message);
        }
    }

    private void refreshMessage(IMessage message) {
        // indexOf compares with equals. A message that is no longer in the list is skipped.
        int index = mMessages.indexOf(message);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    private void openPartnerInfo(Context context) {
        // The built-in account 8000 has no profile to show.
        if (mPartnerUid == 8000 || mPartnerUid <= 0) {
            return;
        }
        Intent intent = new Intent();
        // appUIStyle 1 opens ContactsDetailsActivity. Any other value opens ProfileActivity.
        if (AppManager.getClientUser().appUIStyle == 1) {
            intent.setClass(context, ContactsDetailsActivity.class);
        } else {
            intent.setClass(context, ProfileActivity.class);
        }
        intent.putExtra("user_id", mPartnerUid);
        context.startActivity(intent);
    }

    /**
     * The fields follow the view ids, which both row layouts share.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView msg_time;
        SimpleDraweeView avatar;
        ImageView send_failed;
        View voice_unread;
        TextView text_content;
        SimpleDraweeView image_content;
        VoicePlayAnimView voice_content;
        View location_lay;
        SimpleDraweeView location_img;
        TextView location_address;
        SimpleDraweeView sticker_content;
        TextView call_content;
        View dating_lay;
        TextView dating_project;
        TextView dating_time;

        public ViewHolder(View itemView) {
            super(itemView);
            msg_time = (TextView) itemView.findViewById(R.id.msg_time);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            send_failed = (ImageView) itemView.findViewById(R.id.send_failed);
            voice_unread = itemView.findViewById(R.id.voice_unread);
            text_content = (TextView) itemView.findViewById(R.id.text_content);
            image_content = (SimpleDraweeView) itemView.findViewById(R.id.image_content);
            voice_content = (VoicePlayAnimView) itemView.findViewById(R.id.voice_content);
            location_lay = itemView.findViewById(R.id.location_lay);
            location_img = (SimpleDraweeView) itemView.findViewById(R.id.location_img);
            location_address = (TextView) itemView.findViewById(R.id.location_address);
            sticker_content = (SimpleDraweeView) itemView.findViewById(R.id.sticker_content);
            call_content = (TextView) itemView.findViewById(R.id.call_content);
            dating_lay = itemView.findViewById(R.id.dating_lay);
            dating_project = (TextView) itemView.findViewById(R.id.dating_project);
            dating_time = (TextView) itemView.findViewById(R.id.dating_time);

            // Each holder registers its listeners once. onClick then dispatches on the tapped
            // view's id.
            avatar.setOnClickListener(this);
            image_content.setOnClickListener(this);
            voice_content.setOnClickListener(this);
            location_lay.setOnClickListener(this);
            call_content.setOnClickListener(this);
            dating_lay.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is negative when the row has been removed or is waiting for layout.
            // Such taps are ignored.
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }
            IMessage message = mMessages.get(position);
            Context context = v.getContext();
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.avatar:
                    // Tapping the user's own avatar does nothing.
                    if (!message.isSend) {
                        openPartnerInfo(context);
                    }
                    break;
                case R.id.image_content:
                    Uri uri = getImageUri(message);
                    if (uri != null) {
                        intent.setClass(context, PhotoViewActivity.class);
                        // The Uri string is passed whether it names a local file or a remote
                        // image.
                        intent.putExtra("image_url", uri.toString());
                        context.startActivity(intent);
                    }
                    break;
                case R.id.voice_content:
                    playVoice(message);
                    break;
                case R.id.location_lay:
                    intent.setClass(context, LocationDetailActivity.class);
                    intent.putExtra("latitude", message.latitude);
                    intent.putExtra("longitude", message.longitude);
                    context.startActivity(intent);
                    break;
                case R.id.call_content:
                    voiceCall();
                    break;
                case R.id.dating_lay:
                    intent.setClass(context, DatingDetailedActivity.class);
                    intent.putExtra("dating_apply_id", message.datingId);
                    // Tells the detail screen whether the user sent or received this invitation.
                    intent.putExtra("type", message.isSend ? "send" : "receive");
                    context.startActivity(intent);
                    break;
            }
        }
    }
}
