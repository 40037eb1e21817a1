/*
 * Holds an image's path, a GIF flag and a total length.
 */
package com.velrorio.yicfjmmy.utils;

public class ImgInfo {

	public boolean isGif = false;
	public String imgPath;
	public int totalLen;

}
