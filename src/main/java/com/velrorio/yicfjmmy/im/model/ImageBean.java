package com.velrorio.yicfjmmy.im.model;

/**
 * 功    能：相册中的一张图片, and whether it is selected in the photo chooser
 */
public class ImageBean {

	private String path;

	private boolean isSeleted;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isSeleted() {
		return isSeleted;
	}

	public void setSeleted(boolean seleted) {
		isSeleted = seleted;
	}
}
