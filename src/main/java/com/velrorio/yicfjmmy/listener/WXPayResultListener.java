/*
 * Singleton relay that forwards a WeChat payment result code to one registered callback.
 */
package com.velrorio.yicfjmmy.listener;

/** 
 * 功    能：微信支付结果监听者
 */
public class WXPayResultListener {
	
	private static WXPayResultListener mInstance;
	
	/**
	 * Static single slot; setPayResultListener replaces any earlier callback.
	 */
	private static OnWXPayResultListener mListener;
	
	public interface OnWXPayResultListener {
		
		/**
		 * 当微信支付结果时
		 * 
		 * @param ErrCode 支付结果Code
		 */
		void onWXPayResult(int ErrCode);
		
	}
	
	public static WXPayResultListener getInstance(){
		if(mInstance == null) {
			mInstance = new WXPayResultListener();
		}
		return mInstance;
	}
	
	public void setPayResultListener(OnWXPayResultListener ls){
		mListener = ls;
	}
	
	/**
	 * Passes the code through unchanged; nothing happens if no callback is set.
	 */
	public void notifyPayStatus(int errCode){
		if(mListener != null){
			mListener.onWXPayResult(errCode);
		}
	}

}
