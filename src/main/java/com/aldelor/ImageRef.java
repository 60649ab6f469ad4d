/*
 * Holds one queued image request: the target view (which may be null), its URL, a cache flag, and
 * the priority that ImageManager's comparator orders by.
 */
package com.aldelor;

import android.widget.ImageView;

public class ImageRef {
	private ImageView imgView;
	private String url;
	private boolean cache;
	private int priority;

	public ImageRef(ImageView imgView, String url, boolean cache) {
		this.imgView = imgView;
		this.url = url;
		this.cache = cache;
		// Priority starts at 0, the highest order, until setPriority is called.
		this.priority = 0;
	}

	public ImageView getImgView() {
		return imgView;
	}

	public void setImgView(ImageView imgView) {
		this.imgView = imgView;
	}

	public String getUrl() {
		return url;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

}
