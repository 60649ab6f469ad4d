/*
 * Runs the whole app from one JUnit test, driven by the "data" and "actions" system properties.
 * Each action name maps to a Device call, and the device is settled again before each dump. print
 * writes a text snapshot of the screen: the title, tabs, list rows, strip items and web content;
 * the player, dialog, outside intents, toasts and notifications. The fields shots, notified and
 * toasts persist across prints. They give each PNG a unique number and keep toasts and
 * notifications already shown from printing twice.
 */
package com.aldelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.TabWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a user would, under Robolectric, against the stand-in server of stubs/:
 * mvn -q test -Dtest=AppLauncher -Dactions="tap 0; menu search; type news"
 * After the start and each action it prints the screen and saves a screenshot in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	/**
	 * Prefix of the screenshot names: 00, 01, ... in the order taken.
	 */
	private int shots;
	/**
	 * Count of notifications already printed. The loop in print advances it.
	 */
	private int notified;
	/**
	 * Toast count at the last print.
	 */
	private int toasts;

	@Test
	public void run() throws Exception {
		// Files from an earlier run are deleted. listFiles returns null when the folder is
		// missing.
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		Device device = Device.launch(new File(System.getProperty("data", "stubs/data")));
		print(device, "start");
		// An empty property splits to a single "", and a trailing ';' leaves one too; both hit the
		// "" case.
		for (String action : System.getProperty("actions", "").split(";")) {
			// The limit of 2 keeps spaces in the argument: "type hello world" gives "type" and
			// "hello world".
			String[] words = action.trim().split(" ", 2);
			String arg = words.length > 1 ? words[1].trim() : "";
			switch (words[0]) {
				case "": continue;
				case "tap": device.tap(Integer.parseInt(arg)); break;
				case "tab": device.tab(Integer.parseInt(arg)); break;
				case "menu": device.menu(arg); break;
				case "click": device.click(arg); break;
				case "type": device.type(arg); break;
				// ok and cancel act on the latest showing dialog. Without one, Device.dialog()
				// returns null and this throws.
				case "ok": Device.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); break;
				case "cancel": Device.dialog().cancel(); break;
				case "back": device.back(); break;
				case "boot": device.boot(); break;
				default: throw new IllegalArgumentException("unknown action " + action);
			}
			// ok and cancel do not settle on their own, so every action is settled here.
			device.settle();
			print(device, action.trim());
		}
	}

	private void print(Device device, String action) throws Exception {
		// The stack empties when the last screen finishes.
		if (device.stack.isEmpty()) {
			System.out.println("== " + action + ": the app is closed");
			return;
		}
		Activity a = device.current();
		System.out.println("== " + action + ": " + a.getClass().getSimpleName() + " \"" + Device.text(a.findViewById(R.id.title)) + "\"");
		// top is the outermost activity that holds the tabs, while a can be a child inside it.
		Activity top = device.stack.get(device.stack.size() - 1);
		if (top instanceof TabActivity) {
			TabWidget tabs = ((TabActivity) top).getTabHost().getTabWidget();
			for (int i = 0; i < tabs.getTabCount(); i++)
				System.out.println("  tab " + i + ": " + Device.text(tabs.getChildTabViewAt(i).findViewById(android.R.id.title))
						+ (i == ((TabActivity) top).getTabHost().getCurrentTab() ? " (current)" : ""));
		}
		ArrayList<String> rows = device.rows();
		for (int i = 0; i < rows.size(); i++)
			System.out.println("  " + i + ": " + rows.get(i));
		View panel = a.findViewById(R.id.lowpanel);
		// Strip items are the children of the scroll view's single child.
		if (panel != null && ((HorizontalScrollView) panel).getChildCount() > 0) {
			ViewGroup items = (ViewGroup) ((HorizontalScrollView) panel).getChildAt(0);
			for (int i = 0; i < items.getChildCount(); i++)
				System.out.println("  " + i + ": " + Device.row(items.getChildAt(i)));
		}
		web(a, R.id.content, "page");
		web(a, R.id.adv, "ad");
		if (((AppsBuilderApplication) a.getApplication()).getPlayer().isPlaying())
			System.out.println("  player: playing");
		AlertDialog dialog = Device.dialog();
		if (dialog != null)
			System.out.println("  dialog: \"" + shadowOf(dialog).getTitle() + "\" " + shadowOf(dialog).getMessage());
		for (Intent intent : device.outside)
			System.out.println("  intent for another app: " + intent.toUri(0));
		device.outside.clear();
		// Only the latest toast's text is printed, even if several appeared since the last print.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		for (; notified < posted.size(); notified++)
			System.out.println("  notification: " + posted.get(notified).extras.get(Notification.EXTRA_TITLE) + ": "
					+ posted.get(notified).extras.get(Notification.EXTRA_TEXT));
		screenshot(top.getWindow().getDecorView(), action);
	}

	private static void web(Activity a, int id, String name) {
		View v = a.findViewById(id);
		if (!(v instanceof WebView))
			return;
		ShadowWebView w = shadowOf((WebView) v);
		// Pages loaded by URL have no data record, so the last loaded URL is printed; it is null
		// if nothing loaded.
		if (w.getLastLoadDataWithBaseURL() == null) {
			System.out.println("  " + name + " url: " + w.getLastLoadedUrl());
			return;
		}
		// Whitespace runs collapse to one space, and the output stops at 200 characters.
		String html = w.getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " ");
		System.out.println("  " + name + " html: " + html.substring(0, Math.min(200, html.length())));
	}

	private void screenshot(View decor, String action) throws Exception {
		// A window that has not been laid out has width 0, and drawing it would fail.
		if (decor.getWidth() == 0)
			return;
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		// "menu search" becomes "menu_search", so the third shot is "02-menu_search.png".
		File f = new File(dir, String.format("%02d-%s.png", shots++, action.replaceAll("\\W+", "_")));
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  screenshot: " + f.getPath());
	}
}
