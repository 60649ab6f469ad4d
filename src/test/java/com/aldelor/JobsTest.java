/*
 * Tests each user-visible job end to end. Before each test, launch builds a new Device against
 * stubs/data, so every test begins on the home category screen. Tests drive taps, menus, keys and
 * clicks through Device. They assert on rows, web content, intents for other apps, dialogs,
 * toasts, the media player and the media store. html reads the last HTML given to the current
 * screen's content WebView, and outside pops the newest intent for another app.
 */
package com.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.MediaController;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** One test a job, each from the start command's launch against the stand-in's sample app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Every expected URL is BASE plus a path, so BASE must match the start of the app's baseurl
	 * resource.
	 */
	static final String BASE = "http://localhost:8765";
	Device d;

	@Before
	public void launch() throws Exception {
		// Runs before every test. The server is reused because the folder is the same, but the
		// Device, its stack and its lists are new.
		d = Device.launch(new File("stubs/data"));
	}

	static ShadowWebView web(Activity a, int id) {
		// Throws if the view is missing or is not a WebView.
		return shadowOf((WebView) a.findViewById(id));
	}

	String html() {
		// Throws when the content was loaded by URL rather than by loadDataWithBaseURL.
		return web(d.current(), R.id.content).getLastLoadDataWithBaseURL().data;
	}

	Intent outside() {
		// Pops the newest intent, so calls return intents newest first. An empty list throws.
		return d.outside.remove(d.outside.size() - 1);
	}

	@Test
	public void launchOpensTheHomeWithImagesCachedAndTheServiceStarted() {
		Activity home = d.current();
		assertEquals(AppsBuilderCategory.class, home.getClass());
		// The seven home rows. Later tests tap them by index: 0 News through 6 More.
		assertEquals(Arrays.asList("News | The latest news", "Podcast | Listen to our episodes", "Photos | Our gallery",
				"Contacts | How to reach us", "About | Who we are", "Website | Our site", "More | Everything else"), d.rows());
		AppsBuilderApplication app = (AppsBuilderApplication) home.getApplication();
		// The header image was downloaded into the image cache during the launch.
		assertTrue(new File(app.getImagePath(home, "/images/header.png")).exists());
		assertTrue(d.services.contains(MyService.class.getName()));
	}

	@Test
	public void homeMenuShowsInfoAndRefreshReloads() throws Exception {
		Activity home = d.current();
		d.menu("info");
		assertEquals("Demo app of the stand-in server, version 1.0", shadowOf(Device.dialog()).getMessage());
		d.menu("refresh");
		assertEquals(AppsBuilderCategory.class, d.current().getClass());
		// Refresh makes a new home instance rather than reusing the old one.
		assertNotSame(home, d.current());
		assertEquals(2, d.stack.size());
	}

	@Test
	public void categoryScreensShowGridAndLowpanelAndTapOpensTheChild() throws Exception {
		d.tap(6);
		GridView grid = (GridView) d.current().findViewById(R.id.list);
		assertEquals(3, grid.getNumColumns());
		assertEquals(6, grid.getAdapter().getCount());
		ColorDrawable cell = (ColorDrawable) grid.getAdapter().getView(0, null, grid).getBackground();
		// Opacity 0.6 gives alpha 153 through Utility.getColor.
		assertEquals(Utility.getColor("37474F", 0.6), cell.getColor());
		// The cell's title view is hidden, so only " | " and the description remain.
		assertEquals(" | Its title is hidden", d.rows().get(2));
		d.tap(1);
		ViewGroup panel = (ViewGroup) ((HorizontalScrollView) d.current().findViewById(R.id.lowpanel)).getChildAt(0);
		assertEquals(3, panel.getChildCount());
		// Each strip item is a fifth of the display width.
		assertEquals(d.current().getWindowManager().getDefaultDisplay().getWidth() / 5, panel.getChildAt(0).getLayoutParams().width);
		d.tap(0);
		assertEquals(AppsBuilderGallery.class, d.current().getClass());
		// The path of indices is More (6), its child 1, then strip item 0.
		assertEquals(Arrays.asList(6, 1, 0), d.current().getIntent().getIntegerArrayListExtra("category"));
	}

	@Test
	public void disabledCellTakesTheTapAndAFeedShowsAsAGrid() throws Exception {
		d.tap(6);
		Activity more = d.current();
		// Cell 3 is a clickable row that swallows the tap, so the screen does not change.
		d.tap(3);
		assertEquals(more, d.current());
		d.tap(0);
		// Cell 0 is a feed shown as a grid of four items.
		assertEquals(4, ((GridView) d.current().findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void feedListsSearchesOpensItemsAndAdds() throws Exception {
		d.tap(0);
		assertEquals(4, d.rows().size());
		assertEquals("Opening day | <p>The demo opens today.</p>", d.rows().get(0));
		d.menu("search");
		// The search ignores case: "PODCAST" finds "New podcast".
		d.type("PODCAST");
		assertEquals(Arrays.asList("New podcast | <p>Our first episode is out.</p>"), d.rows());
		d.menu("search");
		// An empty search brings back all four rows.
		d.type("");
		assertEquals(4, d.rows().size());
		d.tap(3);
		// Tapping item 3 sends no intent to another app.
		assertTrue(d.outside.isEmpty());
		d.tap(2);
		// Item 2 hands its link to another app with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, outside().getAction());
		d.menu("add");
		// The add menu loads the add page by URL. back then returns to the feed.
		assertEquals(BASE + "/pages/add.html", web(d.current(), R.id.content).getLastLoadedUrl());
		d.back();
		d.tap(1);
		assertEquals(AppsBuilderNewsView.class, d.current().getClass());
	}

	@Test
	public void newsViewStepsThroughItemsAndShares() throws Exception {
		d.tap(0);
		d.tap(0);
		assertTrue(html().startsWith("<h3>Opening day</h3><p><small>2026-12-07 09:30:00</small></p>"));
		// prev on the first item stays on the first item.
		d.click("prev");
		assertTrue(html().contains("Opening day"));
		d.click("next");
		assertTrue(html().contains("<p>Our first episode is out.</p>"));
		d.click("next");
		d.click("next");
		d.click("next");
		assertTrue(html().contains("Just a note"));
		d.menu("share");
		// The share goes through a chooser, so the outside intent is the chooser and the
		// ACTION_SEND sits in its EXTRA_INTENT.
		Intent send = outside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Html.fromHtml drops the anchor tag, so only the title's text is left.
		assertEquals("Just a note", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void audioPlaysTheTappedItem() throws Exception {
		d.tap(1);
		// The second row of the podcast plays episode2.wav, resolved against BASE.
		d.tap(1);
		AppsBuilderApplication app = (AppsBuilderApplication) d.current().getApplication();
		assertTrue(app.getPlayer().isPlaying());
		assertEquals(DataSource.toDataSource(app, Uri.parse(BASE + "/audio/episode2.wav")), shadowOf(app.getPlayer()).getDataSource());
		// controller is a private field, read by reflection.
		MediaController controller = ReflectionHelpers.getField(d.current(), "controller");
		controller.hide();
		d.menu("showplayer");
		assertTrue(controller.isShowing());
		// left while the next item prepares: it plays, with no controller on the closed screen
		controller.hide();
		((ListView) d.current().findViewById(R.id.list)).performItemClick(null, 0, 0);
		// The screen is destroyed directly, while item 0 is still preparing, instead of through
		// back.
		ReflectionHelpers.callInstanceMethod(d.current(), "performDestroy");
		d.settle();
		// Playback outlives the screen, and the controller is not shown again.
		assertTrue(app.getPlayer().isPlaying());
		assertFalse(controller.isShowing());
	}

	@Test
	public void galleryOpensTheViewerWithItsImageShareSaveAndInfo() throws Exception {
		d.tap(2);
		assertEquals(3, ((GridView) d.current().findViewById(R.id.list)).getNumColumns());
		d.tap(1);
		Activity viewer = d.current();
		assertEquals(AppsBuilderGalleryView2.class, viewer.getClass());
		String path = ((AppsBuilderApplication) viewer.getApplication()).getImagePath(viewer, BASE + "/images/photos/green.png");
		assertTrue(html().contains("file://" + path));
		assertTrue(new File(path).exists());
		// Tapping 2 in the viewer moves to the blue image.
		d.tap(2);
		assertTrue(html().contains(((AppsBuilderApplication) viewer.getApplication()).getImagePath(viewer, BASE + "/images/photos/blue.png")));
		d.menu("info");
		assertEquals("Blue", shadowOf(Device.dialog()).getMessage());
		d.menu("share");
		assertEquals(Intent.ACTION_SEND, ((Intent) outside().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		d.menu("save");
		// Saving adds an entry to the media store, then shows the toast.
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		Cursor c = viewer.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Blue", c.getString(c.getColumnIndex(MediaStore.Images.Media.TITLE)));
		// The MIME type is always image/png, as saveMediaEntry sets it.
		assertEquals("image/png", c.getString(c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
	}

	@Test
	public void contactTapsOpenEachType() throws Exception {
		d.tap(3);
		assertEquals("Contacts", Device.text(d.current().findViewById(R.id.title)));
		// One URI per contact type in row order. The maps query is left unencoded.
		String[] expected = { "tel:+390612345678", "sms:+390612345678", "mailto:info@example.com",
				"http://maps.google.com/?q=Via Roma 1, Roma", BASE + "/pages/site.html" };
		for (int i = 0; i < expected.length; i++) {
			d.tap(i);
				// Each tap adds one intent, so outside() returns that tap's intent.
				Intent intent = outside();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(expected[i], intent.getData().toString());
		}
	}

	@Test
	public void webPagesShowInlineHtmlOrTheSiteAndBackStepsThroughHistory() throws Exception {
		d.tap(4);
		// The About page is inline HTML, loaded with loadDataWithBaseURL rather than by URL.
		assertEquals("<h1>About us</h1><p>A demo app served by the stand-in server.</p>", html());
		d.back();
		d.tap(5);
		Activity page = d.current();
		WebView view = (WebView) page.findViewById(R.id.content);
		assertEquals(BASE + "/pages/site.html", shadowOf(view).getLastLoadedUrl());
		// the user follows a link on the page
		shadowOf(view).pushEntryToHistory(BASE + "/pages/site.html");
		shadowOf(view).pushEntryToHistory(BASE + "/pages/add.html");
		// With history left, back steps the WebView back and keeps the screen open. With none
		// left, the second back finishes the screen.
		d.back();
		assertEquals(BASE + "/pages/site.html", view.getUrl());
		assertFalse(page.isFinishing());
		d.back();
		assertTrue(page.isFinishing());
	}

	@Test
	public void adIsLoadedOnEachScreen() throws Exception {
		d.tap(1);
		// The ad URL is baseurl + adurl + id_app, which gives BASE + "/ad/demo".
		assertEquals(BASE + "/ad/demo", web(d.current(), R.id.adv).getLastLoadedUrl());
	}
}
