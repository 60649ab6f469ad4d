/*
 * Renders one entry of the inherited items array as an HTML page in a WebView and adds a share
 * menu for it. init and show override hooks of AppsBuilderSlider. The share action reads the
 * inherited index, so it always shares the entry that show last displayed.
 */
package com.aldelor;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one feed item (title, date and description) in a WebView; the slider's buttons step
 * through the items.
 */
public class AppsBuilderNewsView extends AppsBuilderSlider {

	private WebView content;

	@Override
	protected void init() {
		setContentView(R.layout.newsview);
		content = (WebView) findViewById(R.id.content);
		// the feed starts this screen on its own, also in tab mode
		Utility.setWebViewOptions(this, this, content);
	}

	@Override
	protected void show(int index) {
		try {
			JSONObject item = items.getJSONObject(index);
			// The title and date are HTML-escaped, but the description is inserted as markup. A
			// missing key becomes an empty string rather than an error.
			String html = "<h3>" + TextUtils.htmlEncode(item.optString("title", "")) + "</h3><p><small>"
					+ TextUtils.htmlEncode(item.optString("data", "")) + "</small></p>" + item.optString("description", "");
			// The baseurl resource is the base, so relative links and images in the description
			// resolve against the server.
			content.loadDataWithBaseURL(getString(R.string.baseurl), html, "text/html", "utf-8", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.newsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.share)
			return super.onOptionsItemSelected(item);
		try {
			JSONObject it = items.getJSONObject(index);
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("*/*");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Look this");
			// If link or title is missing, getString throws. The catch below swallows it, no
			// chooser opens, and the menu event still counts as handled.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=\"" + it.getString("link") + "\">" + it.getString("title") + "</a>"));
			startActivity(Intent.createChooser(sharingIntent, "Share"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
