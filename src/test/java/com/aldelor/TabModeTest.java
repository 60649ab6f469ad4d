package com.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabWidget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabModeTest {

	// the sample app with the description's layout "lowpanel"
	static Path tabData() throws Exception {
		Path src = Paths.get("stubs/data");
		Path data = Files.createTempDirectory("tabdata");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p))
					Files.copy(p, Files.createDirectories(data.resolve(src.relativize(p).toString()).getParent())
							.resolve(p.getFileName()));
		}
		Path infos = data.resolve("app/demo/infos");
		Files.write(infos, new String(Files.readAllBytes(infos)).replaceFirst("\"list\"", "\"lowpanel\"").getBytes());
		return data;
	}

	@Test
	public void tabsPutTheRestUnderMoreAndOpenScreensInsideTheTab() throws Exception {
		Device d = Device.launch(tabData().toFile());
		TabActivity tabs = (TabActivity) d.stack.get(d.stack.size() - 1);
		assertEquals(AppsBuilderTabView.class, tabs.getClass());
		TabWidget widget = tabs.getTabHost().getTabWidget();
		assertEquals(5, widget.getTabCount());
		assertEquals("more", Device.text(widget.getChildTabViewAt(4).findViewById(android.R.id.title)));
		d.tab(4);
		assertEquals(Arrays.asList("About | Who we are", "Website | Our site", "More | Everything else"), d.rows());
		Activity more = d.current();
		d.tap(2);
		assertEquals("More", Device.text(d.current().findViewById(R.id.title)));
		assertSame(more.getParent(), d.current().getParent());
		assertSame(tabs, d.stack.get(d.stack.size() - 1));
		d.back();
		assertSame(more, d.current());
		shadowOf((Activity) tabs).clickMenuItem(R.id.info);
		assertEquals("Demo app of the stand-in server, version 1.0", shadowOf(Device.dialog()).getMessage());
	}
}
