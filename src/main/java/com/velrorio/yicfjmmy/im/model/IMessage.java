/*
 * Holds one chat message of any kind (text, image, voice, location, sticker, tag, voice call,
 * locking or dating) in a single flat object whose type-specific fields go with msgType.
 * buildContentValues maps the stored subset of fields to database columns keyed by conversationId.
 * sessionId, uid, nickname, recipients, sendUser, faceUrl, sourceType and tagType are not written
 * there and live only on the object. The class is Serializable, so a whole message can go through
 * Java serialization.
 */
package com.velrorio.yicfjmmy.im.model;

import android.content.ContentValues;

import com.velrorio.yicfjmmy.model.User;

import java.io.Serializable;

/**
 * 功 能：消息Model
 */
public class IMessage implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized messages fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 自增ID
     */
    public int id;

    /**
     * 会话ID
     */
    public String sessionId;

    /**
     * 用户ID
     */
    public int uid;

    /**
     * 消息ID
     */
    public String msgId;

    /**
     * 消息类型
     */
    public int msgType;

    /**
     * 消息箱类型
     */
    public int boxType;

    /**
     * 消息内容
     */
    public String content;

    /**
     * Not put by buildContentValues, so it only travels with the object.
     */
    public String recipients;

    public String nickname;

    /**
     * 发送时间
     */
    public long createTime;

    /**
     * 服务器接收时间
     */
    public long serverTime;

    /**
     * 消息的发送状态
     */
    public int status;

    /**
     * 发送方
     */
    public String sender;

    /**
     * Holds the sender as a User object, separate from the sender string that is persisted.
     */
    public User sendUser;

    /**
     * 发送方头像
     */
    public String faceUrl;

    /**
     * 是否已发送消息
     */
    public boolean isSend;

    /**
     * 语音消息是否已读
     */
    public boolean voiceIsRead;

    /**
     * 是否已阅读
     */
    public boolean isRead;

    /**
     * 远程文件地址
     */
    public String fileUrl;

    /**
     * 本地路径
     */
    public String localPath;

    /**
     * 语音时长
     */
    public int duration;

    /**
     * 经度
     */
    public double longitude;

    /**
     * 纬度
     */
    public double latitude;

    /**
     * 位置描述
     */
    public String address;

    /**
     * 图片宽
     */
    public int imgW;

    /**
     * 图片高
     */
    public int imgH;

    /**
     * 图片是否为gif
     */
    public boolean isGif;

    /**
     * 文件大小
     */
    public long fileSize;

    /**
     * 文件名
     */
    public String fileName;

    /**
     * 贴图ID
     */
    public int stickerId;

    /**
     * 贴图包ID
     */
    public int stickerPackId;

    /**
     * 贴图uri
     */
    public String stickerUri;

    /**
     * 动画贴图uri
     */
    public String stickerAnimatedUri;

    /**
     * 贴图预览uri
     */
    public String stickerPreviewUri;

    /**
     * 语音通话状态
     */
    public int voiceCallStatus;

    /**
     * 语音通话时长
     */
    public String voiceCallDuration;

    /**
     * 是否已锁定
     */
    public boolean isLocking;

    /**
     * 见面内容
     */
    public String datingProject;

    /**
     * 见面时间
     */
    public long datingTime;

    /**
     * 来源类型
     */
    public int sourceType;

    /**
     * 见面ID
     */
    public int datingId;

    /**
     * 标签类型
     */
    public int tagType;

    /**
     * 消息类型说明
     */
    public class MessageType {

        /**
         * 普通消息
         */
        public static final int TEXT = 0;

        /**
         * 图片
         */
        public static final int IMG = 1;

        /**
         * 语音
         */
        public static final int VOICE = 2;

        /**
         * 位置
         */
        public static final int LOCATION = 3;

        /**
         * 表情贴图
         */
        public static final int STICKER = 4;

        /**
         * 标签消息
         */
        public static final int TAG = 5;

        /**
         * 语音通话
         */
        public static final int VOICE_CALL = 6;

        /**
         * 锁定对话
         */
        public static final int LOCKING = 7;

        /**
         * 见面消息
         */
        public static final int DATING = 8;
    }

    /**
     * 语音通话状态说明
     */
    public class VoiceCallStatus {

        /**
         * 未接听
         */
        public static final int NOT_ANSWER = 0;

        /**
         * 取消
         */
        public static final int CANCEL = 1;

        /**
         * 拒绝
         */
        public static final int REFUSE = 2;

        /**
         * 接听
         */
        public static final int ANSWER = 3;

        /**
         * 离线
         */
        public static final int OFFLINE = 4;
    }

    /**
     * 标签类型说明
     */
    public class MessageTagType {

        /**
         * The only tag type defined; it goes with tagType, which buildContentValues does not
         * write.
         */
        public static final int MEMBER_RECHARGE = 1;
    }

    /**
     * Builds the message row with one key per column. Fields that do not belong to the message's
     * msgType are still written with their defaults, for example 0 for imgW on a text message.
     */
    public ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        // Keys the row by the numeric conversationId rather than sessionId, so conversationId must
        // be set first or the row gets 0.
        values.put("conversation_id", conversationId);
        values.put("msgid", msgId);
        values.put("msg_type", msgType);
        values.put("create_time", createTime);
        values.put("server_time", serverTime);
        values.put("content", content);
        values.put("status", status);
        // Booleans such as isSend, isRead, isGif, voiceIsRead and isLocking are put as Boolean
        // values.
        values.put("is_send", isSend);
        values.put("sender", sender);
        values.put("is_read", isRead);
        values.put("file_url", fileUrl);
        values.put("local_path", localPath);
        values.put("duration", duration);
        values.put("box_type", boxType);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("address", address);
        values.put("img_w", imgW);
        values.put("img_h", imgH);
        values.put("file_size", fileSize);
        values.put("file_name", fileName);
        values.put("is_gif", isGif);
        values.put("voice_read", voiceIsRead);
        values.put("sticker_id", stickerId);
        values.put("sticker_pack_id", stickerPackId);
        values.put("sticker_uri", stickerUri);
        values.put("sticker_animated_uri", stickerAnimatedUri);
        values.put("sticker_preview_uri", stickerPreviewUri);
        // voiceCallStatus holds a VoiceCallStatus code from 0 to 4, while voiceCallDuration is
        // stored as a String.
        values.put("voice_call_status", voiceCallStatus);
        values.put("voice_call_duration", voiceCallDuration);
        values.put("is_locking", isLocking);
        values.put("dating_project", datingProject);
        values.put("dating_time", datingTime);
        // sourceType and tagType are not put, so the row carries no value for them from this
        // object.
        values.put("dating_id", datingId);
        return values;
    }

    /**
     * 会话ID
     */
    public long conversationId;
}
