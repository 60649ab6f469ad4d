package com.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	static JSONObject sample() throws Exception {
		JSONObject infos = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/app/demo/infos").toPath())));
		JSONObject styles = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/app/demo/styles").toPath())));
		return infos.put("style", styles.getJSONObject("style"));
	}

	static ArrayList<Integer> path(Integer... indexes) {
		return new ArrayList<Integer>(Arrays.asList(indexes));
	}

	@Test
	public void errorDialogWhenTheServerIsDown() throws Exception {
		Device.stop();
		Device d = Device.launch(null);
		assertEquals(AppsBuilderSplash.class, d.current().getClass());
		assertEquals("Error Loading the App\r\nCheck your internet connection", shadowOf(Device.dialog()).getMessage());
		assertNull(((AppsBuilderApplication) d.current().getApplication()).getInfos());
	}

	@Test
	public void getCategoryWalksThePathAndAnswersNullForABadIndex() throws Exception {
		AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		app.setInfos(sample());
		assertSame(app.getInfos(), app.getCategory(path()));
		assertSame(app.getInfos(), app.getCategory(null));
		assertEquals("Panel", app.getCategory(path(6, 1)).getString("nome"));
		assertEquals("Contacts", app.getCategory(path(6, 1, 1)).getString("nome"));
		assertNull(app.getCategory(path(9)));
		assertNull(app.getCategory(path(6, 1, 7)));
	}

	@Test
	public void setTabPutsTheSixthCategoryOnUnderMore() throws Exception {
		AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		app.setInfos(sample());
		app.setTab(true);
		JSONArray tabs = app.getInfos().getJSONArray("categories");
		assertEquals(5, tabs.length());
		assertEquals("Contacts", tabs.getJSONObject(3).getString("nome"));
		JSONObject more = tabs.getJSONObject(4);
		assertEquals("more", more.getString("nome"));
		assertEquals("/images/more.png", more.getString("img"));
		JSONArray children = more.getJSONArray("child");
		assertEquals(3, children.length());
		assertEquals("About", children.getJSONObject(0).getString("nome"));
		// five or fewer stay as they are
		String five = tabs.toString();
		app.setTab(true);
		assertEquals(five, app.getInfos().getJSONArray("categories").toString());
	}

	@Test
	public void getIntentOpensEachTypeAndNullForAnUnknownOne() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		String[] types = { "category", "feed", "audio", "gallery", "contact", "web" };
		Class<?>[] screens = { AppsBuilderCategory.class, AppsBuilderFeed.class, AppsBuilderAudio.class,
				AppsBuilderGallery.class, AppsBuilderContact.class, AppsBuilderWebView.class };
		for (int i = 0; i < types.length; i++) {
			Intent intent = Utility.getIntent(a, new JSONObject().put("type", types[i]), path(1));
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
		}
		Intent more = Utility.getIntent(a, new JSONObject().put("nome", "more"), path(4, 2));
		assertEquals(AppsBuilderCategory.class.getName(), more.getComponent().getClassName());
		assertEquals(path(4, 2), more.getIntegerArrayListExtra("category"));
		assertEquals("more", more.getStringExtra("title"));
		assertNull(Utility.getIntent(a, new JSONObject().put("type", "rss"), path(1)));
	}

	@Test
	public void adapterPadsTheGridAndDisabledRowsTakeTheClick() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		JSONArray items = new JSONArray();
		for (int i = 0; i < 5; i++)
			items.put(new JSONObject().put("nome", "n" + i).put("descrizione", "").put("img", ""));
		items.getJSONObject(1).put("pageoption", new JSONObject().put("disabled", true));
		AppsBuilderAdapter grid = new AppsBuilderAdapter(a, items, R.layout.griditem);
		grid.setNumColumns(2);
		assertEquals(6, grid.getCount());
		AppsBuilderAdapter list = new AppsBuilderAdapter(a, items, R.layout.listitem);
		assertEquals(5, list.getCount());
		ListView parent = new ListView(a);
		assertTrue(list.getView(1, null, parent).isClickable());
		assertFalse(list.getView(0, null, parent).isClickable());
		// a padding cell that reuses an item's view shows none of the item
		GridView cells = new GridView(a);
		assertEquals(" | ", Device.row(grid.getView(5, grid.getView(0, null, cells), cells)));
	}

	@Test
	public void aViewShowsTheImageItWasLastAskedForEvenIfAnEarlierOneLoadsLater() throws Exception {
		Device.serve(new File("stubs/data"));
		Activity a = Robolectric.setupActivity(Activity.class);
		ImageManager images = new ImageManager(a);
		ImageView other = new ImageView(a), view = new ImageView(a);
		images.displayImage("/images/news.png", a, other, 0);
		// the queue hands out the second of these first
		images.displayImage("/images/about.png", a, view, 0);
		images.displayImage("/images/header.png", a, view, 0);
		images.start();
		PushTest.await(() -> images.getState() == Thread.State.WAITING && shown(view) != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(32, shown(view).getWidth());
	}

	static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void galleryPodcastAndViewerShowNothingForAMissingKey() throws Exception {
		Device d = Device.launch(new File("stubs/data"));
		AppsBuilderApplication app = (AppsBuilderApplication) d.current().getApplication();
		app.getInfos().getJSONObject("style").remove("defaultimg");
		d.tap(2);
		assertEquals(0, ((GridView) d.current().findViewById(R.id.list)).getAdapter().getCount());
		d.back();
		d.tap(1);
		assertEquals(0, d.rows().size());
		// an item without its image
		Activity viewer = d.start(AppsBuilderGalleryView2.class, new Intent(app, AppsBuilderGalleryView2.class)
				.putExtra("items", "[{\"title\":\"No image\",\"thumb\":\"\"}]"));
		d.settle();
		assertNull(JobsTest.web(viewer, R.id.content).getLastLoadDataWithBaseURL());
	}

	@Test
	public void tabsLeaveOutABrokenCategoryAndHomesShowNoneWithoutCategories() throws Exception {
		Device d = Device.launch(new File("stubs/data"));
		AppsBuilderApplication app = (AppsBuilderApplication) d.current().getApplication();
		app.getInfos().getJSONArray("categories").getJSONObject(1).remove("img");
		TabWidget tabs = d.start(AppsBuilderTabView.class, new Intent(app, AppsBuilderTabView.class)).getTabHost().getTabWidget();
		assertEquals(6, tabs.getTabCount());
		assertEquals(d.current().getWindowManager().getDefaultDisplay().getWidth() / 5, tabs.getChildTabViewAt(5).getLayoutParams().width);
		app.getInfos().remove("categories");
		assertEquals(0, d.start(AppsBuilderTabView.class, new Intent(app, AppsBuilderTabView.class)).getTabHost().getTabWidget().getTabCount());
		d.start(AppsBuilderCategory.class, new Intent(app, AppsBuilderCategory.class).putExtra("home", true).putExtra("title", ""));
		assertEquals(0, d.rows().size());
	}

	@Test
	public void jsonManagerSendsTheMd5AndKeepsItsCacheOnOkOrNoAnswer() throws Exception {
		Device.serve(new File("stubs/data"));
		Activity a = Robolectric.setupActivity(Activity.class);
		String url = JobsTest.BASE + "/app/demo/styles";
		String first = JSONManager.getData(a, JobsTest.BASE + "/json", url, null);
		assertTrue(first.startsWith("{"));
		HashMap<String, String> datas = new HashMap<String, String>();
		assertEquals(first, JSONManager.getData(a, JobsTest.BASE + "/json", url, datas));
		assertEquals(Utility.hash(first), datas.get("md5"));
		Device.stop();
		assertEquals(first, JSONManager.getData(a, JobsTest.BASE + "/json", url, null));
	}

	@Test
	public void aBadFeedReplyGivesTheEmptyFeed() throws Exception {
		Device.serve(new File("stubs/data"));
		Activity a = Robolectric.setupActivity(Activity.class);
		JSONObject feed = JSONManager.getFeed(a, "/app/demo/infos", null, null);
		assertEquals(0, feed.getJSONArray("items").length());
		assertEquals(0, feed.getJSONObject("infos").length());
	}
}
