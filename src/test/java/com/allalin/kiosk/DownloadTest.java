/*
 * Drives the store's grid and detail dialogs under Robolectric against the platform server, which
 * is started once per class. It checks the files each download leaves in the publication folder,
 * the toasts, the notifications and the button labels that follow. Each test first points the app
 * at the server and resets its storage. Tests that edit the server's issue.json or the billing
 * state put them back in finally, so later tests see the shipped catalog.
 */
package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import appstore.billing.Billing;

/**
 * Tapping a publication in the store: the detail dialog, download, install and update, against the
 * platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
public class DownloadTest {

	@BeforeClass
	public static void startPlatform() throws Exception {
		KioskActivityTest.startPlatform();
	}

	@AfterClass
	public static void stopPlatform() {
		KioskActivityTest.stopPlatform();
	}

	@Before
	public void pointAtPlatform() {
		// Tests that move serverUrl elsewhere would otherwise carry it into the next test.
		ReaderApplication.properties.put("serverUrl", "http://localhost:" + KioskActivityTest.port + "/");
		FileLocator.reset(); // each test has its own app storage
	}

	/** Taps the cell and returns the detail dialog's main button. */
	static TextView detailButton(KioskActivity activity, String title) throws InterruptedException {
		KioskActivityTest.cell(activity, title).performClick();
		// Idles with a condition that is already met, so the tap's dialog is shown before its
		// button is read.
		KioskStart.idleUntil(() -> true);
		return ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
	}

	static void download(KioskActivity activity, String title, String id) throws InterruptedException {
		detailButton(activity, title).performClick();
		// Returns once DownloadHandler no longer lists the id as busy, which covers both download
		// and install.
		KioskStart.idleUntil(() -> !DownloadHandler.isBusyDownloading(id));
	}

	static File publication(String id) {
		// Publications live in a hidden "." + id folder under the kiosk root, in its publication
		// subfolder.
		return new File(KioskLocation.getKioskRootFolder() + "/." + id + "/publication");
	}

	@Test
	public void aFreePublicationDownloadsInstallsReportsAndThenOffersRead() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		assertEquals("Download", detailButton(activity, "Sample publication").getText().toString());
		download(activity, "Sample publication", "sample");
		// Installed means the extracted publication plus a "1.version" marker, with neither the
		// "downloadfile" marker nor the downloaded zip left behind.
		assertTrue(new File(publication("sample"), "publication.xml").exists());
		assertTrue(new File(publication("sample"), "1.version").exists());
		assertFalse(new File(publication("sample"), "downloadfile").exists());
		assertFalse(new File(publication("sample").getParentFile(), "publication_sample.zip").exists());
		// The purchase log on the server must show that the download was reported.
		assertTrue(Files.readString(KioskActivityTest.kept.resolve("log-purchase.log")).contains("download_id"));
		assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("Channel-1"));
		// Waits for the grid to rebuild its three cells before checking the installed one.
		KioskStart.idleUntil(() -> KioskActivityTest.cellTitles(activity).size() == 3);
		assertEquals(View.GONE, KioskActivityTest.cell(activity, "Sample publication").findViewById(R.id.gridCellDownloadIcon).getVisibility());
		assertEquals("Read", detailButton(activity, "Sample publication").getText().toString());
	}

	@Test
	public void thePdfIssueInstallsItsPdf() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		download(activity, "PDF issue", "pdf-issue");
		// A PDF issue is stored as one non-empty publication.pdf with the same version marker.
		assertTrue(new File(publication("pdf-issue"), "publication.pdf").length() > 0);
		assertTrue(new File(publication("pdf-issue"), "1.version").exists());
	}

	@Test
	public void aTapOnAPdfStillDownloadingStartsNoSecondDownload() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		File pdf = new File(publication("pdf-issue"), "publication.pdf");
		pdf.getParentFile().mkdirs();
		// A "downloadfile" marker beside the PDF makes the issue look mid-download, and both files
		// must be newly created.
		assertTrue(new File(pdf.getParentFile(), "downloadfile").createNewFile() && pdf.createNewFile());
		detailButton(activity, "PDF issue").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tap started no download, so nothing is busy for the id.
		assertFalse(DownloadHandler.isBusyDownloading("pdf-issue"));
	}

	@Test
	public void aSecondTapWhileTheDownloadRunsStartsNoSecondDownload() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		List<Runnable> started = new ArrayList<>();
		// Tasks are collected instead of run, so both calls happen while the first download is
		// still pending.
		ShadowPausedAsyncTask.overrideExecutor(started::add); // the download's task has not yet written its file
		Product pdf = KioskActivity.adapter.getProductByIdentifier("pdf-issue");
		new DownloadHandler(activity, true).readBuyDownloadItem(pdf, activity);
		new DownloadHandler(activity, true).readBuyDownloadItem(pdf, activity);
		// Only the first call queued a task, and running it completes the one download.
		assertEquals(1, started.size());
		started.get(0).run();
		KioskStart.idleUntil(() -> !DownloadHandler.isBusyDownloading("pdf-issue"));
		assertTrue(new File(publication("pdf-issue"), "1.version").exists());
	}

	@Test
	public void aNewVersionOnThePlatformIsOfferedAsUpdateAndReplacesTheCopy() throws Exception {
		Path issue = KioskActivityTest.content.resolve("sample/issue.json");
		String json = Files.readString(issue);
		try {
			KioskActivity activity = KioskActivityTest.launchStore();
			download(activity, "Sample publication", "sample");
			// Bumps the version the server reports; takeoff reloads the catalog, and the wait ends
			// once the first grid item shows version 2.
			Files.writeString(issue, json.replaceFirst("\"version\": \"1\"", "\"version\": \"2\""));
			activity.takeoff();
			KioskStart.idleUntil(() -> KioskActivity.adapter.getItem(0).getVersion().equals("2"));
			TextView update = detailButton(activity, "Sample publication");
			assertEquals("Update", update.getText().toString());
			update.performClick();
			KioskStart.idleUntil(() -> true);
			// The update asks for confirmation, and accepting it starts the download.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			KioskStart.idleUntil(() -> !DownloadHandler.isBusyDownloading("sample"));
			// The new marker replaces the old one, and the publication is extracted again.
			assertTrue(new File(publication("sample"), "2.version").exists());
			assertFalse(new File(publication("sample"), "1.version").exists());
			assertTrue(new File(publication("sample"), "publication.xml").exists());
		} finally {
			// The edited issue.json is restored even on failure, since every test shares the
			// server's content.
			Files.writeString(issue, json);
		}
	}

	@Test
	public void anArchiveThatDoesNotExtractShowsItsErrorAndInstallsNothing() throws Exception {
		Path issue = KioskActivityTest.content.resolve("pdf-issue/issue.json");
		String json = Files.readString(issue);
		try {
			// the platform sends the PDF where the store awaits a publication archive
			Files.writeString(issue, json.replace("\"file_type\": \"pdf\"", "\"file_type\": \"publication\""));
			KioskActivity activity = KioskActivityTest.launchStore();
			download(activity, "PDF issue", "pdf-issue");
			assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Error while unzipping the publication. Is the SD Card writeable?"));
			// No version marker means the failed install left no copy behind.
			assertFalse(new File(publication("pdf-issue"), "1.version").exists());
		} finally {
			Files.writeString(issue, json);
		}
	}

	@Test
	public void aPaidIssueWithNoPriceIsNotAvailable() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		TextView buy = detailButton(activity, "Paid issue");
		// With no price from billing, the button reads just "Buy" and leads to the unavailable
		// notice.
		assertEquals("Buy", buy.getText().toString());
		buy.performClick();
		KioskStart.idleUntil(() -> true);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This issue is not available at the moment.", ((TextView) info.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void aDownloadThePlatformRefusesShowsItsErrorAndLeavesNothingDownloaded() throws Exception {
		// Billing gets a price and a paid state, and both are reset in finally for later tests.
		Billing.setPrice("paid-issue", "2,99 €");
		Billing.setPaid(true);
		try {
			KioskActivity activity = KioskActivityTest.launchStore();
			// paid in the store, but the platform grants the issue to no receipt or token
			download(activity, "Paid issue", "paid-issue");
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occured while downloading your publication."));
			assertFalse(new File(publication("paid-issue"), "publication.pdf").exists());
			// The label shows the price again, so the issue still counts as not downloaded.
			assertEquals("Buy: 2,99 €", detailButton(activity, "Paid issue").getText().toString());
		} finally {
			Billing.setPrice("paid-issue", "");
			Billing.setPaid(false);
		}
	}

	@Test
	public void anInterruptedDownloadClearsItsNotificationAndLeavesNothingDownloaded() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		TextView download = detailButton(activity, "PDF issue");
		// The server is swapped after the detail dialog is built, so only the download itself hits
		// the unreachable port.
		ReaderApplication.properties.put("serverUrl", "http://localhost:1/");
		download.performClick();
		KioskStart.idleUntil(() -> !DownloadHandler.isBusyDownloading("pdf-issue"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Could not write to the SD Card."));
		assertFalse(new File(publication("pdf-issue"), "publication.pdf").exists());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A failed download must also remove its progress notification.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}
