/*
 * Holds state shared by every activity in the process: the parsed app description (infos), one
 * MediaPlayer, two image managers, the current item array and the tab flag. Adapters and
 * activities reach it through getApplication() and route image display and prefetching through it.
 * createImageManager must run before the image calls do anything; until then they return without
 * effect, or with null from getImage. setTab(true) rewrites infos in place, so it needs setInfos
 * to have been called first.
 */
package com.aldelor;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application {
	private JSONObject infos;
	private View viewToShow;
	private ImageManager imageManager;
	private ImageManager bigImageManager;
	private JSONArray items;
	private boolean isTab;
	/**
	 * The one player handed out by getPlayer, so any activity that asks for it controls the same
	 * playback.
	 */
	private MediaPlayer player = new MediaPlayer();

	public JSONObject getInfos() {
		return infos;
	}

	public void setInfos(JSONObject infos) {
		this.infos = infos;
	}
	
	public MediaPlayer getPlayer() {
		return player;
	}

	/**
	 * Safe to call repeatedly; each manager is created and started only once.
	 */
	public void createImageManager(Activity context) {
		if (imageManager == null) {
			imageManager = new ImageManager(context);
			imageManager.start();
		}
		if (bigImageManager == null) {
			bigImageManager = new ImageManager(context);
			bigImageManager.start();
		}
	}
	
	public void displayImage(String url, Activity context, ImageView image) {
		if (imageManager != null) {
			// Priority 0 with a target view is used for display, and fetchImage uses priority 2
			// with no view, which only fetches.
			imageManager.displayImage(url, context, image, 0);
		}
	}
	
	public void fetchImage(String url, Activity context) {
		if (imageManager != null) {
			imageManager.displayImage(url, context, null, 2);
		}
	}

	public View getViewToShow() {
		return viewToShow;
	}

	public void setViewToShow(View v) {
		viewToShow = v;
	}

	public Bitmap getImage(Activity context, String url) {
		if (imageManager != null) {
			return imageManager.getImage(context, url);
		}
		return null;
	}
	
	public String getImagePath(Activity context, String url) {
		// Unlike the other image calls, this one needs createImageManager to have run.
		return imageManager.getImagePath(context, url);
	}

	public Drawable getDrawable(Activity context, String url) {
		// Wraps whatever getImage returns, which is null when no manager exists.
		return new BitmapDrawable(getImage(context, url));
	}

	public void fetchImage(String url, Activity context, int priority) {
		if (imageManager != null) {
			imageManager.displayImage(url, context, null, priority);
		}
	}

	public void fetchBigImage(String url, Activity context, int priority) {
		if (bigImageManager != null) {
			bigImageManager.displayImage(url, context, null, priority);
		}
	}

	// walks the category tree along the given indexes
	public JSONObject getCategory(ArrayList<Integer> position) {
		JSONObject current = null;
		if (position != null && position.size() != 0) {
			try {
				JSONArray categories = infos.getJSONArray("categories");
				int i;
				for (i = 0; i < position.size()-1; i++) {
					// For [2,0] the loop takes the "child" array of root category 2, then index 0
					// of that array is returned; a bad index leaves the result null.
					categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
				}
				current = categories.getJSONObject(position.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// A null or empty path selects the root infos object.
			current = infos;
		}
		return current;
	}

	public boolean isTab() {
		return isTab;
	}

	public void setTab(boolean b) {
		isTab = b;
		if (isTab) {
			// with more than 5 categories keep the first 4 and move the rest to a "more" category
			JSONArray tabcategories = new JSONArray();
			try {
				JSONArray categories = infos.getJSONArray("categories");
				String optionimg = infos.getJSONObject("style").optString("moreimg", "");
				// With 7 categories the tabs become the first 4 plus a "more" entry whose children
				// are the other 3; with exactly 5 the list is copied unchanged.
				if (categories.length() > 5) {
					int i;
					for (i = 0; i < categories.length() && i < 4; i++) {
						tabcategories.put(categories.get(i));
					}
					JSONArray morechilds = new JSONArray();
					for (i = 4; i < categories.length(); i++) {
						morechilds.put(categories.get(i));
					}
					JSONObject more = new JSONObject();
					// The keys match the adapter's default title, description, image and
					// image-size keys, so "more" renders like a normal category.
					more.put("nome", "more");
					more.put("descrizione", "");
					more.put("img", optionimg);
					more.put("imgsize", "60");
					more.put("layout", "list");
					more.put("option", new JSONObject());
					more.put("layoutoption", new JSONObject());
					more.put("pageoption", new JSONObject());
					more.put("child", morechilds);
					tabcategories.put(more);
				} else {
					for (int i = 0; i < categories.length(); i++) {
						tabcategories.put(categories.get(i));
					}
				}
				// Because the result has at most 5 entries, a second call leaves it unchanged, and
				// setTab(false) does not restore the original list.
				infos.put("categories", tabcategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	public void setItems(JSONArray items) {
		this.items = items;
	}

	public JSONArray getItems() {
		return items;
	}

}
