/*
 * Static helpers shared by the screens, grouped by the kind of work they do. One group does I/O:
 * MD5 hex hashing, a form-encoded POST with time-outs, and UTF-8 file reads and writes, all built
 * on one copy loop. Another group reads the style object from the application's info JSON to set
 * text colour, size and backgrounds. A third maps a category's type to its screen intent and sets
 * up WebView link and alert handling. hash, getRemoteFile and ReadFile print or swallow their
 * exceptions and return null, so callers must check for null.
 */
package com.aldelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers shared by the screens: hashing, the server calls, the cache files, colours, fonts,
 * backgrounds, the ad, the intents of the categories and the web view set-up.
 */
public class Utility {

	// lowercase hex MD5 of the UTF-8 string
	public static String hash(String s) {
		try {
			// MD5 always yields 16 bytes, so the result is 32 hex characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				// The mask stops negative bytes from sign-extending: -1 prints as "ff". %02x pads,
				// so 0x0a prints as "0a".
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POSTs datas form-encoded to url and returns the reply, or null on any failure. Without a
	 * cached copy to fall back on (waitForAnswer) the time-outs are longer.
	 */
	public static String getRemoteFile(String url, HashMap<String, String> datas, boolean waitForAnswer) {
		try {
			StringBuilder body = new StringBuilder();
			// HashMap order is unspecified, so the parameter order in the body can vary. An empty
			// map sends an empty body.
			for (Map.Entry<String, String> e : datas.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				// Key and value are encoded separately, so '&' or '=' inside them cannot split a
				// pair; "a b&c" becomes "a+b%26c". A null value throws here, and the method
				// returns null.
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 30 s when the caller must wait, 5 s when a cached copy can stand in.
			int timeout = waitForAnswer ? 30000 : 5000;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			// Output must be enabled before getOutputStream, and the body is written before
			// getInputStream sends the request and reads the reply.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw, so the method returns null instead
			// of an error page.
			return read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
		// split across two 4096-byte reads is not garbled.
		return out.toString("UTF-8");
	}

	// copies in to out, then closes both
	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at end of stream, which ends the loop.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		out.close();
	}

	public static void writeToFile(String data, File file) {
		try {
			// Any existing file is overwritten. A null data string throws, and the catch only
			// prints it.
			FileOutputStream out = new FileOutputStream(file);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String ReadFile(File file) {
		try {
			// A missing file throws FileNotFoundException, which quietly yields null with no stack
			// trace.
			return read(new FileInputStream(file));
		} catch (Exception e) {
			return null;
		}
	}

	// "RRGGBB" (or "#RRGGBB") with alpha opacity*255
	public static int getColor(String color, double opacity) {
		// "#37474F" and "37474F" both parse to 0x37474F. A non-hex string throws
		// NumberFormatException to the caller.
		int rgb = Integer.parseInt(color.startsWith("#") ? color.substring(1) : color, 16);
		// opacity 0.6 gives round(153.0) = 153 = 0x99, so the result is 0x9937474F. Opacity 1
		// gives alpha 0xFF.
		return ((int) Math.round(opacity * 255) << 24) | (rgb & 0xffffff);
	}

	private static JSONObject getStyle(Activity context) {
		// Before the application has its infos, no style is applied anywhere.
		JSONObject infos = ((AppsBuilderApplication) context.getApplication()).getInfos();
		return infos == null ? null : infos.optJSONObject("style");
	}

	// applies the font style {"color":"RRGGBB","size":sp} found under key
	public static void setFont(Activity context, TextView view, String key) {
		JSONObject style = getStyle(context);
		// A missing style or key leaves the view as it is.
		JSONObject font = style == null ? null : style.optJSONObject(key);
		if (font == null)
			return;
		try {
			if (font.has("color"))
				view.setTextColor(getColor(font.getString("color"), 1));
			if (font.has("size"))
				view.setTextSize((float) font.getDouble("size"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the image under each key goes on R.id.header and R.id.bg; layoutoption wins over the style
	public static void setBackgrounds(Activity context, String headerKey, String bgKey, JSONObject layoutoption) {
		setBackground(context, R.id.header, headerKey, layoutoption);
		setBackground(context, R.id.bg, bgKey, layoutoption);
	}

	private static void setBackground(Activity context, int id, String key, JSONObject layoutoption) {
		View v = context.findViewById(id);
		JSONObject style = getStyle(context);
		String img = "";
		// A key present in layoutoption wins even if its value is empty. In that case the style is
		// not consulted and no background is set.
		if (layoutoption != null && layoutoption.has(key))
			img = layoutoption.optString(key, "");
		else if (style != null)
			img = style.optString(key, "");
		// A missing view or an empty image name leaves the current background untouched.
		if (v != null && img.length() > 0)
			v.setBackgroundDrawable(((AppsBuilderApplication) context.getApplication()).getDrawable(context, img));
	}

	public static void setAdv(Activity context) {
		WebView adv = (WebView) context.findViewById(R.id.adv);
		if (adv != null)
			adv.loadUrl(context.getString(R.string.baseurl) + context.getString(R.string.adurl) + context.getString(R.string.id_app));
	}

	// the screen of the category by its type; null for an unknown type
	public static Intent getIntent(Activity context, JSONObject category, ArrayList<Integer> path) {
		// A category without "type" is treated as a plain category.
		String type = category.optString("type", "category");
		Class<?> screen;
		if (type.equals("category"))
			screen = AppsBuilderCategory.class;
		else if (type.equals("feed"))
			screen = AppsBuilderFeed.class;
		else if (type.equals("audio"))
			screen = AppsBuilderAudio.class;
		else if (type.equals("gallery"))
			screen = AppsBuilderGallery.class;
		else if (type.equals("contact"))
			screen = AppsBuilderContact.class;
		else if (type.equals("web"))
			screen = AppsBuilderWebView.class;
		else
			return null;
		Intent intent = new Intent(context, screen);
		// path is the chain of indices from the root to this category; for example, [6, 1, 0]
		// reaches child 0 of child 1 of root item 6.
		intent.putIntegerArrayListExtra("category", path);
		intent.putExtra("title", category.optString("nome", ""));
		return intent;
	}

	// the more recent of the two fixes
	public static Location getLocation(Location network, Location gps) {
		if (network == null)
			return gps;
		if (gps == null)
			return network;
		// When both fixes have the same time, the GPS fix wins.
		return gps.getTime() >= network.getTime() ? gps : network;
	}

	/**
	 * Pages load inside the view, other links (tel:, mailto:, ...) go to their app, and a page's
	 * alert shows on dialogs.
	 */
	public static void setWebViewOptions(final Activity dialogs, final Activity activity, WebView view) {
		view.getSettings().setJavaScriptEnabled(true);
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				// The prefix also matches "https". Returning false lets the WebView load the page
				// itself.
				if (url.startsWith("http"))
					return false;
				// Every other scheme becomes an ACTION_VIEW intent started by activity.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
				// The dialog is built on the dialogs activity, which may differ from the activity
				// that starts the link intents.
				new AlertDialog.Builder(dialogs).setMessage(message).setPositiveButton("Ok", null).show();
				// The alert is confirmed at once, so the page's script continues without waiting
				// for the user to press Ok.
				result.confirm();
				return true;
			}
		});
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null)
			return null;
		// The target size is forced, so aspect ratio is not kept. true enables filtering.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	// inserts the cached image file into the media store: its entry, then its bytes
	public static Uri saveMediaEntry(Context context, String path, String title, String description, long dateTaken, int orientation, Location location) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		// The MIME type is always PNG, whatever the file holds.
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		if (location != null) {
			values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
		}
		// The row is inserted first, then the bytes are copied into its URI. If the copy fails,
		// the row stays and its URI is still returned.
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try {
			copy(new FileInputStream(path), context.getContentResolver().openOutputStream(uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
}
