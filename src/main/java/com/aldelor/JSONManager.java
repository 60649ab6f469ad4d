/*
 * Fetches JSON through server endpoints and keeps a local file cache. getData stores each response
 * under the hash of the target URL. When a cached copy exists, it sends that copy's hash as "md5"
 * and calls the server without waiting for an answer. getFeed passes a feed URL through the
 * converter endpoint and falls back to an empty feed; getAppJSON merges the app's infos and styles
 * into one object.
 */
package com.aldelor;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager {
	public static JSONObject getFeed(Activity context, String url, String thumb, HashMap<String, String> datas) {

		String realurl = context.getString(R.string.baseurl) + context.getString(R.string.feedconverterurl);
    	// The caller's map is modified: thumb, id, url and possibly md5 are added to it.
    	if (datas == null)
    		datas = new HashMap<String, String>();
    	if (thumb != null)
    		datas.put("thumb", thumb);
    	datas.put("id", context.getString(R.string.id_app));
		if (!url.startsWith("http"))
			url = context.getString(R.string.baseurl) + url;
		String d =  getData(
	    		context, 
	    		realurl,
				url,
				datas
			);
		// A null result becomes "", which fails to parse and so takes the fallback below.
		if (d == null) {
			d = "";
		}
		JSONObject data = null;
		try {
			data = new JSONObject(d);
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				// Fallback shape: an empty "infos" object and an empty "items" array.
				data = new JSONObject("{\"infos\":{},\"items\":[]}");
			} catch (JSONException e1) {
				e1.printStackTrace();
				data = null;
			}
		}
		
		return data;
	}

	public static JSONObject getAppJSON(Activity context, String app) {
		String realurl = context.getString(R.string.baseurl) + context.getString(R.string.feedjsonurl);
		String url = context.getString(R.string.baseurl) + context.getString(R.string.appinfo) + app;
		JSONObject object = null;

		String infos =  getData(
	    		context, 
	    		realurl,
				url + "/infos",
				null
			);
		String styles =  getData(
	    		context, 
	    		realurl,
				url + "/styles",
				null
			);
		// Both parts are required; if either is missing the whole result is null.
		if (infos == null || styles == null)
			return null;

		try {
			object = new JSONObject(infos);
			JSONObject jstyles = new JSONObject(styles);
			// getJSONArray and getJSONObject throw when a key is absent, which makes the whole
			// result null.
			object.putOpt("images", jstyles.getJSONArray("images"));
			object.putOpt("style", jstyles.getJSONObject("style"));
		} catch (JSONException e) {
			Log.v("appsbuilder", infos);
			Log.v("appsbuilder", styles);
			e.printStackTrace();
			object = null;
		}
		

		return object;
	}
	
	public static String getData(Activity context, String realurl, String url, HashMap<String, String> datas) {
		Log.v("appsbuilder", "loading url : " + url);
		
		File cacheDir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, "data/appsbuilder"
					+ context.getString(R.string.id_app) + "/json");
		} else
			cacheDir = context.getCacheDir();

		if (!cacheDir.exists())
			cacheDir.mkdirs();

		File json = new File(cacheDir.getAbsolutePath() + "/"
				+ Utility.hash(url));
		String jsondata = null;
		String md5 = null;

		if (json.exists()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(json));
				// Only the last line read is kept, so the cache file is expected to hold a single
				// line.
				while (in.ready()) {
					jsondata = in.readLine();
				}
				in.close();
				md5 = Utility.hash(jsondata);
			} catch (Exception e) {
				e.printStackTrace();
				jsondata = null;
				md5 = null;
			}
		}

		if (datas == null)
			datas = new HashMap<String, String>();
		datas.put("url", Uri.encode(url));
		
		boolean waitForAnswer = true;
		// With a cached copy, the server gets its hash and the call does not wait for an answer.
		if (md5 != null) {
			datas.put("md5", md5);
			waitForAnswer = false;
		}

		// A result of two characters or fewer, e.g. "{}", "" or null, counts as no new data: the
		// cache is kept and the cached text is returned if there is one, otherwise the short
		// result itself.
		String result = Utility.getRemoteFile(realurl, datas, waitForAnswer);
		
		Log.v("appsbuilder", " received data =>" + result);

		// result is null if no response from server 
		if ( result != null && result.length() > 2 )
			Utility.writeToFile(result, json);
		else if (jsondata != null) {
			Log.v("appsbuilder", "using local json");
			result = jsondata;
		}
		
		return result;
	}

}
