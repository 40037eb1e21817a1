/*
 * Singleton that notifies every registered listener of a successful payment, in the order they
 * were added. The list is created with the first getInstance call, and add, remove and notify do
 * nothing while it is null.
 */
package com.velrorio.yicfjmmy.listener;

import java.util.ArrayList;
import java.util.List;

/** 
 * 功    能：支付成功监听者
 */
public class PaySuccessListener {
	
	private static PaySuccessListener mInstance;
	
	private static List<OnPaySuccessListener> mListener;
	
	public interface OnPaySuccessListener {
		
		/**
		 * 当支付成功时
		 */
		void onPaySuccess();
		
	}
	
	public static PaySuccessListener getInstance(){
		if(mInstance == null) {
			mInstance = new PaySuccessListener();
			mListener = new ArrayList<>();
		}
		return mInstance;
	}
	
	/**
	 * 添加支付成功监听器
	 * 
	 * @param l 监听器
	 */
	public void addPaySuccessListener(OnPaySuccessListener l){
		if(mListener != null){
			// Duplicates are kept, so a listener added twice is called twice.
			mListener.add(l);
		}
	}
	
	/**
	 * 移除支付成功监听器
	 * 
	 * @param l 监听器
	 */
	public void removePaySuccessListener(OnPaySuccessListener l){
		if(mListener != null){
			// Removes one matching entry; removing a listener that was never added changes
			// nothing.
			mListener.remove(l);
		}
	}
	
	/**
	 * 通知支付成功
	 */
	public void notifyPaySuccess(){
		if(mListener != null){
			for (OnPaySuccessListener ls : mListener) {
				ls.onPaySuccess();
			}
		}
	}

}
