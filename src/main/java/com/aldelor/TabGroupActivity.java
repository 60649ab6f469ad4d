package com.aldelor;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;

/**
 * Keeps a stack of screens inside one tab: each child is started in the local activity manager and
 * its window becomes this activity's content; a child that finishes brings back the one before it.
 */
public class TabGroupActivity extends ActivityGroup {

	private ArrayList<String> ids = new ArrayList<String>();

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent);
		if (window != null) {
			ids.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		int last = ids.size() - 1;
		// the tab's first screen closes the group itself
		if (last < 1) {
			finish();
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(ids.remove(last), true);
		String id = ids.get(last - 1);
		Window window = manager.startActivity(id, manager.getActivity(id).getIntent());
		setContentView(window.getDecorView());
	}
}
