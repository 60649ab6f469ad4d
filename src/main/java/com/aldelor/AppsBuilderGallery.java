/*
 * Shows a feed's items as a gallery, a three-column black grid by default, and opens the
 * full-screen viewer on a tap. init() starts DownloadTask, which fetches the feed in the
 * background and stores it in the inherited feed field. It then hands the item array to setData().
 * onItemClick later reads that same field, so taps only work once a download has filled it. In tab
 * mode, dialogs and child activities go through the parent activity instead of this one.
 */
package com.aldelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderGallery extends AppsBuilderFeed{

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	   
	}
	
	@Override
	public void init(){
		new DownloadTask().execute(url);
		
		
	}
	
	@Override
	protected void setLayout() {
		
		// Set before calling super.setLayout(), so that call and the grid check below both run
		// with the gallery's layout name in place.
		layout = infos.optString("layout", "grid");
		
		super.setLayout();
		
		// Any layout name beginning with "grid" gets the three-column black grid; the default read
		// above is "grid", so galleries without a layout setting are grids.
		if(layout.startsWith("grid")){
			feedAdapter.setLayout(R.layout.galleryitem);
			GridView gallery = (GridView) findViewById(R.id.list);
			gallery.setNumColumns(3);
			gallery.setHorizontalSpacing(10);
			gallery.setVerticalSpacing(10);
			gallery.setBackgroundColor(Color.BLACK);
		}
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		@Override
		protected void onPreExecute() {
			AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
			// In tab mode this activity is nested in a parent, and the dialog is built on that
			// parent.
			if(app.isTab()){
				dialog = ProgressDialog.show(getParent(), "", "Loading. Please wait...", true);
			}else{
			 dialog = ProgressDialog.show(getContext(), "", "Loading. Please wait...", true);
			}
		}
		
		@Override
		protected JSONArray doInBackground(String... args) {
			String url=args[0];
			JSONArray items=new JSONArray();
			try {
				AppsBuilderApplication app = (AppsBuilderApplication)getContext().getApplication();
				// The style's "defaultimg" is passed to the feed fetch together with the URL and
				// location.
				String thumb = app.getInfos().getJSONObject("style").getString("defaultimg");
				// The result is kept in the shared feed field, which onItemClick reads again.
				feed=JSONManager.getFeed(getContext(), url,thumb, getLocation());
				items=feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Empty when the style or feed JSON lacks a key, as JSONManager.getFeed gives for a bad
			// reply.
			return items;
		}

		protected void onProgressUpdate(Integer... progress) {
			
		}

		protected void onPostExecute(JSONArray items) {
			dialog.dismiss();
			// Short grids get the galleryitemlow cell layout before the data is set. For example,
			// 12 items use galleryitemlow, while 25 items keep galleryitem.
			if(layout.startsWith("grid") && items.length()<20){
				feedAdapter.setLayout(R.layout.galleryitemlow);
			}
			setData(items);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// The whole item array is sent to the viewer as a JSON string, and position indexes
			// into it.
			JSONArray items = feed.getJSONArray("items");
			
			if(((AppsBuilderApplication)getApplication()).isTab()){
				    Intent i = new Intent(getParent(), AppsBuilderGalleryView2.class);
				    i.putExtra("items", items.toString());
					i.putExtra("index", position);
					i.putExtra("title", getIntent().getStringExtra("title"));
					
					TabGroupActivity parentActivity = (TabGroupActivity)getParent();
					// The child activity id gets a random suffix from 0 to 99, for example
					// nextCategory42.
					int n = (int)(Math.random()*100);
					parentActivity.startChildActivity("nextCategory"+n, i);
				    
			}else{
				    Intent i = new Intent(this, AppsBuilderGalleryView2.class);
				    i.putExtra("items", items.toString());
					i.putExtra("index", position);
					i.putExtra("title", getIntent().getStringExtra("title"));
					startActivity(i);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Inside the inner task, this names the task, so the task code uses this method to reach the
	 * activity.
	 */
	private AppsBuilderGallery getContext(){
		return this;
	}
}
