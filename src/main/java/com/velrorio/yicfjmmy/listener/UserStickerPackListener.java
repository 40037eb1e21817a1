package com.velrorio.yicfjmmy.listener;

import com.velrorio.yicfjmmy.model.StickerPacks;

import java.util.ArrayList;
import java.util.List;

/**
 * 功    能：用户表情包添加/删除监听者. Several screens listen at once (chat and the sticker lists).
 */
public class UserStickerPackListener {

	private static UserStickerPackListener mInstance;

	private static List<OnUserStickerPackListener> mListener;

	public interface OnUserStickerPackListener {

		/**
		 * 添加了表情包
		 */
		void onAddStickerPack(StickerPacks stickerPacks);

		/**
		 * 删除了表情包
		 */
		void onDeleteStickerPack(int packId);
	}

	public static UserStickerPackListener getInstance(){
		if(mInstance == null) {
			mInstance = new UserStickerPackListener();
			mListener = new ArrayList<>();
		}
		return mInstance;
	}

	public void addOnUserStickerPackListener(OnUserStickerPackListener l){
		if(mListener != null){
			mListener.add(l);
		}
	}

	public void removeOnUserStickerPackListener(OnUserStickerPackListener l){
		if(mListener != null){
			mListener.remove(l);
		}
	}

	/**
	 * 通知添加了表情包
	 */
	public void notifyAddStickerPack(StickerPacks stickerPacks){
		if(mListener != null){
			// A copy is iterated, so a listener may remove itself from inside the callback.
			for (OnUserStickerPackListener ls : new ArrayList<>(mListener)) {
				ls.onAddStickerPack(stickerPacks);
			}
		}
	}

	/**
	 * 通知删除了表情包
	 */
	public void notifyDeleteStickerPack(int packId){
		if(mListener != null){
			for (OnUserStickerPackListener ls : new ArrayList<>(mListener)) {
				ls.onDeleteStickerPack(packId);
			}
		}
	}

}
