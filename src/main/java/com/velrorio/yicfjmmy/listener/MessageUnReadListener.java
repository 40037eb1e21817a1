/*
 * Singleton relay that signals one registered callback that unread counts changed.
 */
package com.velrorio.yicfjmmy.listener;

/** 
 * 功    能：消息状态监听者
 */
public class MessageUnReadListener {
	
	public interface OnMessageUnReadListener {
		void notifyUnReadChanged();
	}
	
	private static MessageUnReadListener listener;
	
	/**
	 * Instance field, but getInstance always returns the same instance, so this is a single slot
	 * replaced on each set call.
	 */
	private OnMessageUnReadListener readListener;
	
	public static MessageUnReadListener getInstance(){
		if(listener == null) listener = new MessageUnReadListener();
		return listener;
	}
	
	public void setMessageUnReadListener(OnMessageUnReadListener listener){
		readListener = listener;
	}
	
	/**
	 * Does nothing when no callback is set.
	 */
	public void notifyDataSetChanged(){
		if(readListener != null) readListener.notifyUnReadChanged();
	}

}
