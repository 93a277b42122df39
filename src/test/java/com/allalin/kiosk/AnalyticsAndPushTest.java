/*
 * Checks under Robolectric that reading statistics reach the analytics content provider and leave
 * it only through a dispatch the platform server accepts. It also checks that Firebase messages
 * and tokens produce notifications and device registration. Results are read back from the
 * provider's unsent rows, the notification manager and the request logs the server writes under
 * KioskActivityTest.kept. Before each assertion the main looper is idled so that posted work has
 * finished.
 */
package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.allalin.kiosk.analytics.TMAnalytics;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;
import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivityTest;
import com.allalin.singleissuelibrary.model.Properties;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Reading statistics and push, against the platform stand-in. The reader's broadcasts land in the
 * provider's database as the app starts it, and a dispatch posts them and deletes them; push
 * messages and tokens reach the app's service as Firebase hands them in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndPushTest {

	@BeforeClass
	public static void startPlatform() throws Exception {
		// One server serves every test in the class, and its port and log folder are read from
		// KioskActivityTest.
		KioskActivityTest.startPlatform();
	}

	@AfterClass
	public static void stopPlatform() {
		KioskActivityTest.stopPlatform();
	}

	/**
	 * Puts a push token where Firebase's client keeps the one it is given, since none comes from
	 * Firebase's servers here.
	 */
	static void holdPushToken(String token) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Firebase keeps its instances across the tests of a run: make them anew for this app.
		FirebaseApp.clearInstancesForTest();
		FirebaseInstanceId.clearInstancesForTest();
		FirebaseApp.initializeApp(context);
		// The stored entry carries the installed version code and the current time alongside the
		// token.
		String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
				.putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject().put("token", token)
						.put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString()).commit();
	}

	private int unsent(String what) {
		Context context = RuntimeEnvironment.getApplication();
		// Counts the rows of one kind, "view" or "session", still marked unsent;
		// try-with-resources closes the cursor.
		try (Cursor rows = context.getContentResolver().query(Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, what + "/unsend/all"), null, null, null, null)) {
			return rows.getCount();
		}
	}

	private void dispatch(String serverUrl) {
		// The server is set before each dispatch, so a call can aim at an unreachable port and the
		// next at the real server.
		ReaderApplication.properties.put("serverUrl", serverUrl);
		TMAnalytics.dispatch(RuntimeEnvironment.getApplication(), true);
		// Idling lets the dispatch's posted work finish before the counts are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readingIsStoredThenUploadedAndDeleted() throws Exception {
		// Reuses the reader test's setup and reading so that page views are recorded before the
		// named one below.
		TwixlReaderAndroidActivityTest reader = new TwixlReaderAndroidActivityTest();
		reader.setUp();
		reader.read();
		Analytics.trackPageView(false, new String[]{"movie", "intro"});
		Analytics.onStop();
		shadowOf(Looper.getMainLooper()).idle();
		// There is at least the tracked view plus one from reading, and the count is kept to prove
		// that later failed dispatches leave every row.
		int views = unsent("view");
		assertTrue(views >= 2);
		assertEquals(1, unsent("session"));

		// a failed post leaves them for the next dispatch
		dispatch("http://localhost:1/");
		// Nothing listens on port 1, so the post fails and all rows stay.
		assertEquals(views, unsent("view"));
		assertEquals(1, unsent("session"));
		// and so does a post that the platform refuses
		Object appKey = ReaderApplication.properties.put("appKey", "wrong-key");
		dispatch("http://localhost:" + KioskActivityTest.port + "/");
		assertEquals(views, unsent("view"));
		ReaderApplication.properties.put("appKey", appKey);

		dispatch("http://localhost:" + KioskActivityTest.port + "/");
		assertEquals(0, unsent("view"));
		assertEquals(0, unsent("session"));
		// The server's log shows the tracked path joined by a dot, which proves the posted rows
		// arrived.
		String kept = new String(Files.readAllBytes(KioskActivityTest.kept.resolve("analytics.log")));
		assertTrue(kept, kept.contains("movie.intro") && kept.contains("sample"));
	}

	@Test
	public void withNoAnalyticsKeyViewsStillReachTheReadingStatistics() throws Exception {
		TwixlReaderAndroidActivityTest reader = new TwixlReaderAndroidActivityTest();
		reader.setUp();
		reader.read();
		// the settings Analytics read when it was loaded
		Field settings = Analytics.class.getDeclaredField("properties");
		settings.setAccessible(true);
		Field key = Properties.class.getDeclaredField("analyticsKey");
		key.setAccessible(true);
		Object shipped = key.get(settings.get(null));
		key.set(settings.get(null), "");
		try {
			Analytics.trackPageView(false, new String[]{"movie", "without-key"});
		} finally {
			// The finally puts the shipped key back even if tracking throws, since this static
			// object lives on for the rest of the run.
			key.set(settings.get(null), shipped);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Every unsent view is scanned, because reading also stored views under other names.
		boolean stored = false;
		Context context = RuntimeEnvironment.getApplication();
		try (Cursor rows = context.getContentResolver().query(Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "view/unsend/all"), null, null, null, null)) {
			while (rows.moveToNext()) {
				stored |= rows.getString(rows.getColumnIndex("assetName")).equals("movie.without-key");
			}
		}
		assertTrue(stored);
	}

	@Test
	public void messageShowsANotificationWithItsAlert() {
		Bundle data = new Bundle();
		data.putString("alert", "A new issue is out");
		// setupService creates and starts the service, then the message is handed in carrying only
		// an alert.
		Robolectric.setupService(TWXFirebaseService.class).onMessageReceived(new RemoteMessage(data));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// The message has no title, so the title shown comes from the app.
		assertEquals("Revista", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new issue is out", notification.extras.getString(Notification.EXTRA_TEXT));
		// a message of unknown priority leaves the channel showing
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("notification").getImportance());
	}

	@Test
	public void newTokenRegistersTheDevice() throws Exception {
		// Async tasks now run on the calling thread, so registration is done before its log is
		// read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ReaderApplication.properties.put("serverUrl", "http://localhost:" + KioskActivityTest.port + "/");
		Robolectric.setupService(TWXFirebaseService.class).onNewToken("token-1");
		shadowOf(Looper.getMainLooper()).idle();
		String kept = new String(Files.readAllBytes(KioskActivityTest.kept.resolve("registerDevice.log")));
		// The server must have received the new token as a form field.
		assertTrue(kept, kept.contains("token=token-1"));
	}
}
