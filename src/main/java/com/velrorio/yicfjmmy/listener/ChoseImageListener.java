package com.velrorio.yicfjmmy.listener;

import com.velrorio.yicfjmmy.im.model.ImageBean;

/** 
 * 功    能：选择图片监听者
 */
public interface ChoseImageListener {
	
	/**
	 * 图片选择完成时
	 */
	boolean onSelected(ImageBean image);
	
	/**
	 * 点击取消选择时
	 */
	boolean onCancelSelect(ImageBean image);
	
}
