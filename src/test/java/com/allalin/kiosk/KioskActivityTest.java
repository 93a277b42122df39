/*
 * Drives the store screen under Robolectric against a real HTTP server process, started once for
 * the class from stubs/platform. The tests find grid cells and menu rows by their shown text. Each
 * test launches the store through KioskStart and idles until the covers or the error show. The
 * static port and kept directory are shared with StoreScreensTest, which reuses startPlatform and
 * stopPlatform. ReaderApplication.properties is static, so each test points serverUrl at this
 * process before launching.
 */
package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allalin.kiosk.IAP.model.Product;
import com.allalin.singleissuelibrary.ReaderApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import appstore.billing.Billing;

/**
 * The store through KioskActivity, against the platform stand-in (a copy of its content, on a port
 * of its own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
public class KioskActivityTest {

	/**
	 * The server process, destroyed once the class's tests are done.
	 */
	static Process platform;
	/**
	 * A free port found at class start; StoreScreensTest builds its URLs from it too.
	 */
	static int port;
	static Path content;
	/**
	 * Directory handed to the server; the tests look in it for subscribe.log, report-a-problem.log
	 * and registerDevice.log to see what reached the server.
	 */
	static Path kept;

	@BeforeClass
	public static void startPlatform() throws Exception {
		// Binding port 0 makes the OS pick a free port; the socket closes at once so the server
		// process can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		content = Files.createTempDirectory("content");
		kept = Files.createTempDirectory("kept");
		try (Stream<Path> files = Files.walk(Paths.get("stubs/platform/content"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Rebuilds each walked path under the temp copy; Files.walk visits a directory
				// before its entries, so each directory exists before its files are copied.
				Path copy = content.resolve(Paths.get("stubs/platform/content").relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy);
				}
			}
		}
		// Runs the server as a single-file Java program with the port, content copy and kept
		// directory as arguments; its output is discarded.
		platform = new ProcessBuilder("java", "stubs/platform/PlatformServer.java", "" + port, content.toString(), kept.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Up to 300 tries 100 ms apart, about 30 s; if it never listens the loop just ends and the
		// tests then fail on their requests.
		for (int i = 0; i < 300; i++) { // until it listens
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopPlatform() {
		platform.destroy();
	}

	@Before
	public void pointAtPlatform() {
		// Runs before every test because the properties map is static and shared by every launch
		// in the run.
		ReaderApplication.properties.put("serverUrl", "http://localhost:" + port + "/");
	}

	/**
	 * Launches the manifest's launcher activity and waits until the error text or a fully covered
	 * grid shows.
	 */
	static KioskActivity launchStore() throws Exception {
		KioskActivity activity = (KioskActivity) KioskStart.launch();
		KioskStart.idleUntil(() -> KioskStart.loaded(activity));
		return activity;
	}

	/**
	 * Only the cells laid out as grid children are read, so the titles follow the on-screen order.
	 */
	static List<String> cellTitles(KioskActivity activity) {
		List<String> titles = new ArrayList<>();
		GridView grid = activity.findViewById(R.id.gvProducts);
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvPubName)).getText().toString());
		}
		return titles;
	}

	static View cell(KioskActivity activity, String title) {
		GridView grid = activity.findViewById(R.id.gvProducts);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((TextView) grid.getChildAt(i).findViewById(R.id.tvPubName)).getText().toString().equals(title)) {
				return grid.getChildAt(i);
			}
		}
		// The message lists the titles that are shown, so a failing lookup tells what the grid
		// held.
		throw new AssertionError("no cell " + title + " in " + cellTitles(activity));
	}

	/**
	 * Searches only the menu rows laid out as RecyclerView children, so the label must be on
	 * screen; the click goes to the row, not to its text view.
	 */
	static void chooseMenuItem(KioskActivity activity, String label) {
		RecyclerView menu = activity.findViewById(R.id.rvMenu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView item = menu.getChildAt(i).findViewById(R.id.menuTextview);
			if (item.getText().toString().equals(label)) {
				menu.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	@Test
	public void showsTheIssuesWithTitlesTaglinesAndCovers() throws Exception {
		KioskActivity activity = launchStore();
		assertEquals("Kiosk", activity.getTitle().toString());
		// The reader's error screen mails its reports there
		assertEquals("support@localhost", ReaderApplication.supportEmail);
		// The order is the order the server lists the issues in.
		assertEquals(List.of("Sample publication", "PDF issue", "Paid issue"), cellTitles(activity));
		View paid = cell(activity, "Paid issue");
		assertEquals("For purchase or entitled readers", ((TextView) paid.findViewById(R.id.tvPubDateAndStatus)).getText().toString());
		for (String title : cellTitles(activity)) {
			assertNotNull(title, ((ImageView) cell(activity, title).findViewById(R.id.ivGridCell)).getDrawable());
		}
	}

	@Test
	public void aCellRecycledWhileItsCoverDownloadsShowsTheCoverOfItsNewProduct() throws Exception {
		KioskActivity activity = launchStore();
		GridView grid = activity.findViewById(R.id.gvProducts);
		Product sample = KioskActivity.adapter.getProductByIdentifier("sample");
		Files.delete(sample.getCoverImageFile().toPath()); // so the cell downloads it again
		// Binds a fresh cell to position 0, the sample issue, whose cover now has to download; the
		// same view is then rebound to position 2 before that download ends.
		View cell = KioskActivity.adapter.getView(0, null, grid);
		KioskActivity.adapter.getView(2, cell, grid); // the paid issue's, before the download ends
		// Once the sample cover is back on disk, the late download must not have replaced the
		// cell's image with it.
		KioskStart.idleUntil(() -> sample.getCoverImageFile() != null);
		Bitmap shown = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.ivGridCell)).getDrawable()).getBitmap();
		Bitmap paid = BitmapFactory.decodeFile(KioskActivity.adapter.getProductByIdentifier("paid-issue").getCoverImageFile().getPath());
		// One pixel compared against the paid issue's decoded cover file is enough to tell the two
		// covers apart.
		assertEquals(paid.getPixel(30, 40), shown.getPixel(30, 40));
	}

	@Test
	public void aCategoryReloadsTheListWithItsIssues() throws Exception {
		KioskActivity activity = launchStore();
		chooseMenuItem(activity, "Specials");
		// The category's reload replaces the adapter's contents; two products means the new list
		// has arrived.
		KioskStart.idleUntil(() -> KioskActivity.adapter.getCount() == 2);
		assertEquals(List.of("PDF issue", "Paid issue"), cellTitles(activity));
	}

	@Test
	public void aWrongAppKeyShowsThePlatformsErrorInsteadOfTheGrid() throws Exception {
		// Set before launch so the first inventory request carries the wrong key and the
		// platform's message replaces the grid.
		ReaderApplication.properties.put("appKey", "wrong-key");
		KioskActivity activity = launchStore();
		TextView error = activity.findViewById(R.id.tvKioskError);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertTrue(error.getText().toString(), error.getText().toString().startsWith("Invalid App Key."));
		assertEquals(View.GONE, activity.findViewById(R.id.gvProducts).getVisibility());
	}

	@Test
	public void subscriptionsListTheDurationsAndOnlyAPaidOneIsReported() throws Exception {
		String monthly = "com.allalin.kiosk.subscription.monthly";
		// The price shows on the buy button; Billing's static state is reset in finally so later
		// tests see neither this price nor a paid purchase.
		Billing.setPrice(monthly, "4,99 €");
		try {
			KioskActivity activity = launchStore();
			chooseMenuItem(activity, "Subscriptions");
			// An always-true condition makes idleUntil run the looper for about one second, enough
			// for the dialog to show.
			KioskStart.idleUntil(() -> true);
			ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("Monthly subscription", ((TextView) row.findViewById(R.id.tvSubscriptionTitle)).getText().toString());
			assertEquals("1 month", ((TextView) row.findViewById(R.id.tvSubscriptionDuration)).getText().toString());
			TextView buy = row.findViewById(R.id.bBuySubscription);
			assertEquals("Buy: 4,99 €", buy.getText().toString());

			// Billing reports the purchase as unpaid, so a dialog says so and the server records
			// nothing.
			buy.performClick();
			KioskStart.idleUntil(() -> true);
			AlertDialog notPaid = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("The purchase was not paid.", ((TextView) notPaid.findViewById(android.R.id.message)).getText().toString());
			assertTrue(!kept.resolve("subscribe.log").toFile().exists());

			Billing.setPaid(true);
			// put returns the previous key, restored below; with the wrong key the paid purchase's
			// report to the server fails and shows only a toast.
			Object appKey = ReaderApplication.properties.put("appKey", "wrong-key");
			buy.performClick();
			KioskStart.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("HttpHostConnection Exception.", ShadowToast.getTextOfLatestToast());
			assertTrue(!kept.resolve("subscribe.log").toFile().exists());

			ReaderApplication.properties.put("appKey", appKey);
			buy.performClick();
			// With the right key again, the server writes the subscription, named by its product
			// id, to subscribe.log.
			KioskStart.idleUntil(() -> kept.resolve("subscribe.log").toFile().exists());
			assertTrue(new String(Files.readAllBytes(kept.resolve("subscribe.log"))).contains(monthly));
		} finally {
			Billing.setPrice(monthly, "");
			Billing.setPaid(false);
		}
	}
}
