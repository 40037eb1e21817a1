// Stand-in for the Yuntongxun IM SDK (not served by any registry): one IM message.
// The app stores Direction and MessageStatus ordinals, so their order is fixed: Direction SEND is 0
// (sent rows keep box type 0), RECEIVE is 1; MessageStatus SENDING 0, FAILED 1, SUCCESS 2.
// Messages received from the relay carry SUCCESS, i.e. status 2, the value the app also writes
// for messages it receives over HTTP or push.
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECMessageBody;

public class ECMessage {
    public enum Type { TXT, VOICE, IMAGE }

    public enum Direction { SEND, RECEIVE }

    public enum MessageStatus { SENDING, FAILED, SUCCESS }

    private final Type mType;
    private String mMsgId;
    private String mForm;
    private String mTo;
    private String mSessionId;
    private long mMsgTime;
    private Direction mDirection = Direction.SEND;
    private MessageStatus mMsgStatus = MessageStatus.SENDING;
    private String mUserData;
    private ECMessageBody mBody;

    private ECMessage(Type type) {
        mType = type;
    }

    public static ECMessage createECMessage(Type type) {
        return new ECMessage(type);
    }

    public Type getType() {
        return mType;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public void setMsgId(String msgId) {
        mMsgId = msgId;
    }

    /** The sender's user id ("form" is the SDK's spelling). */
    public String getForm() {
        return mForm;
    }

    public void setForm(String form) {
        mForm = form;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public long getMsgTime() {
        return mMsgTime;
    }

    public void setMsgTime(long msgTime) {
        mMsgTime = msgTime;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    public MessageStatus getMsgStatus() {
        return mMsgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        mMsgStatus = msgStatus;
    }

    public String getUserData() {
        return mUserData;
    }

    public void setUserData(String userData) {
        mUserData = userData;
    }

    public ECMessageBody getBody() {
        return mBody;
    }

    public void setBody(ECMessageBody body) {
        mBody = body;
    }
}
