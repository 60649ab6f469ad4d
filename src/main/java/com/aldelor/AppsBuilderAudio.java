/*
 * Lists the items of a downloaded feed and plays the selected item's "content" URL through the
 * application-wide MediaPlayer. init starts a background task that fetches the feed, stores it in
 * the inherited feed field and hands its "items" array to setData. A click resets and prepares the
 * player asynchronously, and onPrepared starts playback and shows the controller. The activity is
 * the controller's MediaPlayerControl, so the controller's buttons call the start, pause and seek
 * methods, which simply forward to the shared player.
 */
package com.aldelor;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MediaController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderAudio extends AppsBuilderFeed implements
		MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

	private MediaPlayer player;
	private AppsBuilderMediaController controller;
	private static final int HELLO_ID = 1;
	private Object titlePlaying;
	private boolean destroyed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // get the player
        AppsBuilderApplication app = (AppsBuilderApplication) getContext().getApplication();
    	player = app.getPlayer();
		controller = new AppsBuilderMediaController(AppsBuilderAudio.this);
		// The controller is anchored to the header view and drives playback by calling back into
		// this activity.
		controller.setAnchorView(findViewById(R.id.header));
		controller.setMediaPlayer(AppsBuilderAudio.this);
	}
	
	@Override
	protected void setLayout() {
		// Forces list layout before the inherited setup runs.
		layout = "list";
		super.setLayout();
	}
	
	public void init() {
		// download the feed
		new DownloadTask().execute(url);
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		@Override
		protected void onPreExecute() {
	    	AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
	    	if (app.isTab()) {
	    		// In tab mode the dialog is attached to the parent activity that hosts the tab,
	    		// not to this child activity.
	    		dialog = ProgressDialog.show(getParent(), "", "Loading. Please wait...", true);
	    	} else {
	    		dialog = ProgressDialog.show(getContext(), "", "Loading. Please wait...", true);
	    	}
		}

		@Override
		protected JSONArray doInBackground(String... u) {
			String url = u[0];
			JSONArray items;
			try {
				AppsBuilderApplication app = (AppsBuilderApplication) getContext().getApplication();
				// Requires infos to contain style.defaultimg; without it the JSONException is
				// caught and an empty list is returned.
				String thumb = app.getInfos().getJSONObject("style").getString("defaultimg"); 
				// The whole feed is kept in the inherited field because onItemClick reads its
				// items again by position.
				feed = JSONManager.getFeed(getContext(), url, thumb, getLocation());
		    	items = feed.getJSONArray("items");
		    	return items;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new JSONArray();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(JSONArray items) {
			// Runs even when the download failed, with an empty array then.
			dialog.dismiss();
			setData(items);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, //The AdapterView where the click happened.
            View arg1, //The view within the AdapterView that was clicked.
            int position, //The position of the view in the adapter.
            long id) //The row id of the item that was clicked.
	{
		try {
			JSONArray items = feed.getJSONArray("items");
			JSONObject it = items.getJSONObject(position);
			String url = it.getString("content");
			titlePlaying = it.get("title");
			Log.v("appsbuilder","playing "+url);
			// The shared player may still hold an earlier stream, so reset returns it to the idle
			// state that setDataSource needs.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(this, Uri.parse(url));
			player.setOnPreparedListener(AppsBuilderAudio.this);
	    	AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
	    	if (app.isTab()) {
	    		dialog = ProgressDialog.show(getParent(), "", "Loading. Please wait...", true);
	    	} else {
	    		dialog = ProgressDialog.show(AppsBuilderAudio.this, "", "Loading. Please wait...", true);
	    	}
			// Cancelling only hides the dialog; the preparation started below keeps running.
			dialog.setCancelable(true);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
	    MenuInflater inflater = getMenuInflater(); 
	    // The menu variant depends on whether the inherited add field is set.
	    if (add != null) {
		    inflater.inflate(R.menu.audiomenu1, menu); 
	    } else {
		    inflater.inflate(R.menu.audiomenu, menu); 
	    }
	    return true; 
	} 

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
	    switch (item.getItemId()) { 
		    case R.id.showplayer: 
		        controller.show();
		        break;          
	    } 
	    return super.onOptionsItemSelected(item); 
	} 

	private AppsBuilderAudio getContext() {
		return AppsBuilderAudio.this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		// A screen left while the stream prepared has no window for the controller and dialog.
		if (destroyed) return;
		controller.setEnabled(true);
		// A timeout of 0 keeps the controller on screen until it is hidden.
		controller.show(0);
		dialog.dismiss();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public void seekTo(int pos) {
		player.seekTo(pos);
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public int getBufferPercentage() {
		// No buffering progress is reported to the controller.
		return 0;
	}
	
	/**
	 * All controls are reported as available, so the controller enables pause and both seek
	 * directions.
	 */
	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}

}
