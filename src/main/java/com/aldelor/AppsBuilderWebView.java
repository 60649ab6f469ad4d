/*
 * Shows one category page of the app in a WebView. It reads the category path, a "home" flag and
 * an optional URL from the launching intent, then asks the application for that category's JSON to
 * get the title, the content options and the layout options. One of three sources is loaded into
 * the WebView: the explicit URL, the category's "site" URL, or the category's base64-encoded HTML
 * text. The home flag picks which header and background images apply, and the back key walks the
 * page history before closing the activity.
 */
package com.aldelor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import net.iharder.Base64;

import org.json.JSONObject;

public class AppsBuilderWebView extends Activity {
    private WebView mWebView;
    private boolean isHome;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
        ArrayList<Integer> category = new ArrayList<Integer>();
        // The extra is null when the launcher did not set it, so category then stays an empty
        // list.
        ArrayList<Integer> c =  getIntent().getIntegerArrayListExtra("category");
        this.isHome = getIntent().getBooleanExtra("home", false);
        if (c != null)
            category.addAll(c);
        String surl = getIntent().getStringExtra("url");
        String title = null;
        JSONObject option = null;
        JSONObject layoutoption = null;

        JSONObject infos = app.getCategory(category);
        if (infos != null) {
        	title = infos.optString("nome", "");
        	option = infos.optJSONObject("option");
        	layoutoption = infos.optJSONObject("layoutoption");
        }

        setContentView(R.layout.webview);
        // title is null only when no category info was found; otherwise optString yields at least
        // an empty string.
        if (title !=  null) {
            TextView t = (TextView) findViewById(R.id.title);
            t.setText(title);
        }
        mWebView = (WebView) findViewById(R.id.content);
        // In tab mode the parent activity is passed as the first argument instead of this one.
        if (app.isTab())
        	Utility.setWebViewOptions(getParent(), this, mWebView);
        else
        	Utility.setWebViewOptions(this, this, mWebView);

        // The explicit URL wins over the category options, and a relative one gets a slash
        // inserted, e.g. "page/1" becomes baseurl + "/page/1".
        if (surl != null) {
        	String url = surl;
        	if (!url.startsWith("http"))
        		url = getString(R.string.baseurl) +"/" + url;
		    mWebView.loadUrl(url);
        }
        else if (option != null && option.optString("type").equals("site")) {
			String url = option.optString("url");
        	if (!url.startsWith("http"))
        		url = getString(R.string.baseurl) +"/" + url;
		    mWebView.loadUrl(url);
        }
        else if (option != null) {
            String content = option.optString("txt");
            try {
				// If decoding fails, content keeps the raw encoded text and that text is loaded as
				// HTML.
				content = new String(Base64.decode(content));
			} catch (IOException e) {
				e.printStackTrace();
			}
            mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content, "text/html", "utf-8", null);
        }
		mWebView.clearHistory();

		Utility.setAdv(this);
		// Home pages use the "header"/"bg" images; pages opened deeper use "header2"/"bg2".
		if (isHome)
			Utility.setBackgrounds(this, "header", "bg", layoutoption);
		else
			Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
    }

    @Override
	public void onBackPressed() {
		// Back first steps through pages visited inside the WebView; the activity finishes only
		// when none are left.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
		else
			finish();
	}
}
