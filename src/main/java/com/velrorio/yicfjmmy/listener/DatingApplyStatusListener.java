/*
 * Singleton that fans out dating status changes, an ID and a status code, to every registered
 * listener in the order they were added. The listener list is created together with the instance
 * in getInstance. addListener, removeListener and notifyStatus do nothing while the list is null.
 */
package com.velrorio.yicfjmmy.listener;

import java.util.ArrayList;
import java.util.List;

/** 
 * 功    能：见面申请状态监听者
 */
public class DatingApplyStatusListener {
	
	private static DatingApplyStatusListener mInstance;
	
	private static List<OnDatingApplyStatusListener> mListener;
	
	public interface OnDatingApplyStatusListener {
		
		/**
		 * 当见面状态改变时
		 * 
		 * @param id 见面ID
		 * @param status 状态
		 */
		void onDatingStatus(int id, int status);
		
	}
	
	public static DatingApplyStatusListener getInstance(){
		if(mInstance == null) {
			mInstance = new DatingApplyStatusListener();
			// The list is created only here, together with the first instance.
			mListener = new ArrayList<>();
		}
		return mInstance;
	}
	
	/**
	 * 添加申请状态监听器
	 * 
	 * @param mListener 监听器
	 */
	public void addListener(OnDatingApplyStatusListener mListener) {
		if(DatingApplyStatusListener.mListener != null){
			// ArrayList keeps duplicates, so a listener added twice is called twice per
			// notification.
			DatingApplyStatusListener.mListener.add(mListener);
		}
	}
	
	/**
	 * 移除申请状态监听器
	 * 
	 * @param mListener 监听器
	 */
	public void removeListener(OnDatingApplyStatusListener mListener){
		if(DatingApplyStatusListener.mListener != null){
			// Removes only the first entry that matches by equals.
			DatingApplyStatusListener.mListener.remove(mListener);
		}
	}
	
	/**
	 * 通知状态改变
	 * 
	 * @param id 见面ID
	 * @param status 状态
	 */
	public void notifyStatus(int id, int status){
		if(mListener != null){
			// Listeners are called one after another on the caller's thread.
			for (OnDatingApplyStatusListener ls : mListener) {
				ls.onDatingStatus(id, status);
			}
		}
	}

}
