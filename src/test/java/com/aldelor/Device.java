/*
 * Simulates the device around the app for Robolectric. One static StubServer runs on the port of
 * the baseurl resource and is reused while the same data folder is asked for. Each Device keeps
 * its own back stack, the intents meant for other apps, and the service classes it has created.
 * User actions act on current() and end with settle. settle idles the main looper and checks the
 * AsyncTask pool. It calls follow to turn started intents into activities and services, and stops
 * after eight quiet rounds in a row or 30 s.
 */
package com.aldelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServer;

/**
 * The device's part, shared by the launcher and the tests: the stand-in server on baseurl's port,
 * the activities and services that the app starts, its intents for other apps, the audio device,
 * the user's taps, menus and keys, and waiting for the app's background work.
 */
public class Device {
	/**
	 * Static, so one server is shared by every Device in the JVM, and tests in one run reuse it.
	 */
	private static HttpServer server;
	/**
	 * The folder the running server serves; null when none is running.
	 */
	private static File served;
	public final ArrayList<Activity> stack = new ArrayList<Activity>();
	public final ArrayList<Intent> outside = new ArrayList<Intent>();
	public final HashSet<String> services = new HashSet<String>();

	public static void serve(File data) throws Exception {
		// File.equals compares paths, so the same folder keeps the running server.
		if (data.equals(served))
			return;
		// The old server is stopped first so the port is free again.
		stop();
		server = StubServer.start(port(), data);
		served = data;
	}

	public static void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		served = null;
	}

	public static int port() throws Exception {
		return new URL(RuntimeEnvironment.getApplication().getString(R.string.baseurl)).getPort();
	}

	// starts the app as the launcher does, against the stand-in serving data (none when null)
	public static Device launch(File data) throws Exception {
		// With null, no server is started, and any server already running stays as it is.
		if (data != null)
			serve(data);
		Device device = new Device();
		// An explicit class plus the launcher category, as the home screen sends it.
		device.start(AppsBuilderSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), AppsBuilderSplash.class));
		device.settle();
		return device;
	}

	// the rows, cells or strip items of the current screen: "title | description"
	public ArrayList<String> rows() {
		ArrayList<String> rows = new ArrayList<String>();
		// Screens without R.id.list may hold R.id.slider instead.
		AdapterView<?> list = (AdapterView<?>) current().findViewById(R.id.list);
		if (list == null)
			list = (AdapterView<?>) current().findViewById(R.id.slider);
		// Views are built fresh from the adapter, so rows scrolled off screen are listed too.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(row(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	public static String row(View v) {
		String s = text(v.findViewById(R.id.title));
		View d = v.findViewById(R.id.description);
		// With no description view, the row is the title alone. A hidden title gives text like " |
		// Its title is hidden".
		return d == null ? s : s + " | " + text(d);
	}

	public static String text(View v) {
		// Views that are not TextViews, or are not VISIBLE, count as "".
		return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	public Device() {
		// Every media source reports 60000 ms and a 0 ms preparation delay, so prepare succeeds at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	public <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup runs create, start and resume and makes the window visible.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		stack.add(activity);
		return activity;
	}

	// idles the main looper until the app's work is done (a quiet spell) or a time-out passes
	public void settle() throws Exception {
		// Hard cap of 30 s, so a task that never ends cannot hang a test.
		long end = System.currentTimeMillis() + 30000;
		// Eight quiet rounds 40 ms apart means about 320 ms with nothing pending.
		for (int quiet = 0; quiet < 8 && System.currentTimeMillis() < end; ) {
			// Busy is measured before idling: pending main-looper messages or running AsyncTask
			// threads.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
					|| ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			shadowOf(Looper.getMainLooper()).idle();
			// Started activities or services also count as work, since creating them can post
			// more.
			busy |= follow();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(40);
		}
	}

	@SuppressWarnings("unchecked")
	private boolean follow() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Finished activities leave the stack before new ones are pushed.
		boolean any = stack.removeIf(Activity::isFinishing);
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			any = true;
			// add returns false for a class already created, so a repeated start neither recreates
			// the service nor runs it again.
			if (services.add(intent.getComponent().getClassName()))
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
		}
		while ((intent = app.getNextStartedActivity()) != null) {
			any = true;
			// An intent with no component is for another app, such as ACTION_VIEW or a chooser. It
			// is recorded, not started.
			if (intent.getComponent() == null) {
				outside.add(intent);
				continue;
			}
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// CLEAR_TOP finishes the first entry of the same class and everything above it, then
			// starts a new instance. With [A, B, C] and A cleared, the stack becomes [A'].
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
				for (int i = 0; i < stack.size(); i++)
					if (stack.get(i).getClass() == screen)
						while (stack.size() > i)
							stack.remove(stack.size() - 1).finish();
			start(screen, intent);
		}
		return any;
	}

	// the top screen; inside the tab view, the current tab's current child
	public Activity current() {
		// The outermost activity is the top of the stack. An empty stack throws.
		Activity a = stack.get(stack.size() - 1);
		// The loop descends through nested groups until one has no current child.
		while (a instanceof ActivityGroup && ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() != null)
			a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
		return a;
	}

	public static int id(String name) throws Exception {
		// R.id fields are looked up by name, so "share" gives R.id.share. An unknown name throws
		// NoSuchFieldException.
		return R.id.class.getField(name).getInt(null);
	}

	// a row, cell, panel item or strip item; a row that is clickable itself takes the tap
	public void tap(int n) throws Exception {
		Activity a = current();
		View list = a.findViewById(R.id.list);
		View panel = a.findViewById(R.id.lowpanel);
		// When a strip exists, the tap always goes to its n-th item, even if a list is present.
		if (panel != null) {
			((ViewGroup) ((HorizontalScrollView) panel).getChildAt(0)).getChildAt(n).performClick();
		} else {
			AdapterView<?> view = (AdapterView<?>) (list != null ? list : a.findViewById(R.id.slider));
			// Only an AbsListView has laid-out child rows. The index is shifted by the first
			// visible position, and rows off screen give null.
			View row = view instanceof AbsListView ? view.getChildAt(n - view.getFirstVisiblePosition()) : null;
			// A clickable row swallows the touch before the list sees it, so nothing happens then.
			// An off-screen row still gets the item click.
			if (row == null || !row.isClickable())
				view.performItemClick(row, n, n);
		}
		settle();
	}

	public void tab(int n) throws Exception {
		((TabActivity) stack.get(stack.size() - 1)).getTabHost().setCurrentTab(n);
		settle();
	}

	// the options-menu item of the current screen, else of the screen that holds it
	public void menu(String name) throws Exception {
		// The loop walks up through getParent: a tab's child, its group, then the TabActivity.
		for (Activity a = current(); a != null; a = a.getParent()) {
			// A fresh menu is built for each activity, and the return value of onCreateOptionsMenu
			// is ignored.
			Menu menu = new RoboMenu(a);
			a.onCreateOptionsMenu(menu);
			MenuItem item = menu.findItem(id(name));
			if (item != null) {
				a.onOptionsItemSelected(item);
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("no menu item " + name);
	}

	public void click(String name) throws Exception {
		current().findViewById(id(name)).performClick();
		settle();
	}

	public static AlertDialog dialog() {
		// The latest dialog may already be dismissed. Only a showing dialog is returned.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public void type(String text) throws Exception {
		AlertDialog d = dialog();
		// The first EditText in the dialog's view tree takes the text. With no showing dialog, d
		// is null and this throws.
		find(d.getWindow().getDecorView(), EditText.class).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first, pre-order: v itself is checked before its children.
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	public void back() throws Exception {
		// Back goes to current(), so inside a tab it reaches the child screen.
		current().onBackPressed();
		settle();
	}

	public void boot() throws Exception {
		// Receivers of the boot broadcast run, and settle then starts any services they request.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
	}
}
