/*
 * Holds one server resource's id, type, thumbnail and zip addresses, and whether it is stored on
 * the device.
 */
package com.solvalix.resmanager.bean;

import android.os.Environment;

import com.solvalix.resmanager.constant.Define;

/**
 * One downloadable background: its zip unpacks into resPath(), as background.jpg and icon.jpg
 * (JIGFREE) or background.png and icon.png (JIGTEMP).
 */
public class ResImageBean {
	private String resId;
	private Define.ResType resType;
	private String thumbUrl;
	private String downloadUrl;
	/**
	 * Mutable: ResBrowserActivity resets it from the stored list on each refresh.
	 */
	private boolean downloaded;

	public ResImageBean(String resId, Define.ResType resType, String thumbUrl, String downloadUrl, boolean downloaded) {
		this.resId = resId;
		this.resType = resType;
		this.thumbUrl = thumbUrl;
		this.downloadUrl = downloadUrl;
		this.downloaded = downloaded;
	}

	public String getResId() {
		return resId;
	}

	public Define.ResType getResType() {
		return resType;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String resPath() {
		// Each resource gets its own folder under the external storage root, named by the enum
		// name of its type and then its id, for example .FotoShakeRes/JIGFREE/<id>.
		return Environment.getExternalStorageDirectory() + "/.FotoShakeRes/" + resType + "/" + resId;
	}
}
