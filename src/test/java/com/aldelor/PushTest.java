package com.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	final File last = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lastpush");

	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void bootStartsTheServiceWhosePushBecomesANotification() throws Exception {
		Device.serve(new File("stubs/data"));
		Device d = new Device();
		d.boot();
		assertTrue(d.services.contains(MyService.class.getName()));
		await(() -> notifications().size() == 1);
		Notification n = notifications().get(0);
		assertEquals("Aldelor", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("New photos are in the gallery", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AppsBuilderSplash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		await(() -> "2".equals(Utility.ReadFile(last)));
	}

	@Test
	public void serviceIgnoresRepliesWithoutAMessageAndSendsTheLastId() throws Exception {
		Device.stop();
		List<String> asked = new CopyOnWriteArrayList<String>();
		String[] reply = { "" };
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Device.port()), 0);
		server.createContext("/push/get/demo", exchange -> {
			asked.add(new String(exchange.getRequestBody().readAllBytes()));
			byte[] body = reply[0].getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			for (String r : new String[] { "no separator", "5###", "7###Hello", "" }) {
				reply[0] = r;
				int n = asked.size();
				Robolectric.buildService(MyService.class).create();
				await(() -> asked.size() == n + 1);
				if (r.startsWith("7"))
					await(() -> "7".equals(Utility.ReadFile(last)));
			}
			assertEquals(Arrays.asList("last=", "last=", "last=", "last=7"), asked);
			await(() -> notifications().size() == 1);
			assertEquals("Hello", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		} finally {
			server.stop(0);
		}
	}
}
