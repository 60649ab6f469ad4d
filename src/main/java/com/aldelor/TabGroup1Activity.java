/*
 * Opens the category at index "cat" (default 0) from the app's categories, building its intent
 * with a one-element path, marking it home and starting it as a child activity of this tab group.
 */
package com.aldelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabGroup1Activity extends TabGroupActivity
{
    public Context getContext() {
    	return this;
    }

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	int i = getIntent().getIntExtra("cat", 0);
    	ArrayList<Integer> icat = new ArrayList<Integer>();
    	icat.add(i);
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		JSONArray categories;
		try {
			categories = app.getInfos().getJSONArray("categories");
			JSONObject cat = categories.getJSONObject(i);
    		Intent intent = Utility.getIntent(this, cat, icat);
			intent.putExtra("home", true);
    		// The child id gets a random suffix from 0 to 99, e.g. 0.427 becomes "nextActivity42".
    		int n = (int) (Math.random() * 100);
    		startChildActivity("nextActivity" + n, intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
