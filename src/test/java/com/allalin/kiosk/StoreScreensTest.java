/*
 * Tests the screens opened from the store's menu, reusing KioskActivityTest's server process, port
 * and kept directory. Robolectric's WebView fetches no pages, so the tests call the app's
 * WebViewClient and WebChromeClient themselves with the URLs a page would produce. They then read
 * the last URL the app loaded, the activity it started, or the dialog or toast it showed. The
 * platform URLs are set before each test and Firebase's instances are cleared after each, since
 * both outlive a single test.
 */
package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.webview.UIEmbeddedWebbrowserActivity;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens the store's menu opens (sign-in, privacy page, report a problem, in-app browser,
 * debug dialog), against the platform stand-in that KioskActivityTest starts, on a phone screen tall
 * enough for the whole menu to show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1280dp")
public class StoreScreensTest {

	@BeforeClass
	public static void startPlatform() throws Exception {
		// Each class starts its own process on a new port, and both use the static fields in
		// KioskActivityTest.
		KioskActivityTest.startPlatform();
	}

	@AfterClass
	public static void stopPlatform() {
		KioskActivityTest.stopPlatform();
	}

	@Before
	public void pointAtPlatform() {
		String platform = "http://localhost:" + KioskActivityTest.port + "/";
		ReaderApplication.properties.put("serverUrl", platform);
		// The trailing slash matters: the sign-in pages below are reached as paths under it.
		ReaderApplication.properties.put("entitlementsUrl", platform + "entitlements/");
		ReaderApplication.properties.put("reportAProblemUrl", platform + "report-a-problem");
	}

	@After
	public void forgetPushToken() {
		// Firebase keeps its instances across the tests of a run: a held token would reach the
		// next test's app, so the next app makes them anew.
		FirebaseApp.clearInstancesForTest();
		FirebaseInstanceId.clearInstancesForTest();
	}

	/** The sign-in dialog's web view, after the URL it was sent to has been handled. */
	static WebView signIn(String url) {
		// EntitlementsDialog.alert is the dialog the menu last opened; the call stands in for the
		// engine asking the client about a navigation, and its return value is not checked here.
		WebView form = EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
		shadowOf(form).getWebViewClient().shouldOverrideUrlLoading(form, url);
		return form;
	}

	static String loaded(WebView webView) {
		// Only the URL given to loadUrl is recorded; no page is fetched.
		return shadowOf(webView).getLastLoadedUrl();
	}

	static boolean paidIssueIsFree() {
		// The product can be missing while the list reloads, so null counts as not free.
		return KioskActivity.adapter.getProductByIdentifier("paid-issue") != null && KioskActivity.adapter.getProductByIdentifier("paid-issue").isFree();
	}

	@Test
	public void signingInListsTheAccountsIssuesAsFreeAndSigningOutEndsIt() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		assertFalse(paidIssueIsFree());
		KioskActivityTest.chooseMenuItem(activity, "Sign in");
		WebView form = EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
		// The message shows the actual URL when the dialog opened something else.
		assertTrue(loaded(form), loaded(form).startsWith("http://localhost:" + KioskActivityTest.port + "/entitlements/signin_form?"));

		// The form's submit, which the dialog intercepts and posts to the sign-in service.
		signIn("http://localhost:" + KioskActivityTest.port + "/entitlements/?do=signin&username=reader&password=reader-password");
		// Waits for the server's answer, which sends the form to the success page.
		KioskStart.idleUntil(() -> loaded(form).contains("/entitlements/signin_succeeded?"));
		String token = KioskUtil.getEntitlementsToken(activity);
		// The success page carries the token the app stored, so the store and the page agree.
		assertTrue(loaded(form).contains("token=" + token));

		// Closing the dialog also reloads the list with the token, which makes the paid issue
		// free.
		signIn("tp-close://self");
		assertFalse(EntitlementsDialog.alert.isShowing());
		KioskStart.idleUntil(StoreScreensTest::paidIssueIsFree);
		assertTrue(paidIssueIsFree());

		KioskActivityTest.chooseMenuItem(activity, "Sign in");
		// The token is cleared at once, before any reload, so the assertion right after can read
		// it synchronously.
		signIn("tp-entitlements-clear-token://self");
		assertEquals("", KioskUtil.getEntitlementsToken(activity));
		KioskStart.idleUntil(() -> !paidIssueIsFree());
		assertFalse(paidIssueIsFree());
	}

	@Test
	public void aWrongPasswordShowsTheErrorPageAndStoresNoToken() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		KioskActivityTest.chooseMenuItem(activity, "Sign in");
		// The failure page's message is URL-encoded, so spaces appear as plus signs.
		WebView form = signIn("http://localhost:" + KioskActivityTest.port + "/entitlements/?do=signin&username=reader&password=wrong");
		KioskStart.idleUntil(() -> loaded(form).contains("/entitlements/signin_error?"));
		assertTrue(loaded(form), loaded(form).contains("error=Wrong+username+or+password"));
		assertEquals("", KioskUtil.getEntitlementsToken(activity));
	}

	@Test
	public void setTokenLinksAndLinksWithoutAnActionAreFollowed() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		KioskActivityTest.chooseMenuItem(activity, "Sign in");
		// The token is taken from the link itself and stored synchronously, then the success page
		// is loaded with it.
		WebView form = signIn("tp-entitlements-set-token://token-from-a-link");
		assertEquals("token-from-a-link", KioskUtil.getEntitlementsToken(activity));
		assertTrue(loaded(form), loaded(form).contains("/entitlements/signin_succeeded?token=token-from-a-link"));

		String page = "http://localhost:" + KioskActivityTest.port + "/privacy.html";
		// A plain page URL with no do action is loaded as it is.
		signIn(page);
		// Gives the app a second, so a delayed load would show up before the check.
		KioskStart.idleUntil(() -> true);
		assertEquals(page, loaded(form));
	}

	@Test
	public void aRequiredSignInComesUpAtStartAndCannotBeCancelled() throws Exception {
		ReaderApplication.properties.put("entitlementsRequired", "true");
		KioskActivityTest.launchStore();
		assertTrue(EntitlementsDialog.alert.isShowing());
		// Not cancelable, so back or a touch outside cannot dismiss a required sign-in.
		assertFalse(shadowOf(EntitlementsDialog.alert).isCancelable());
	}

	/** The privacy page as the store's menu opens it. */
	static MoreInfoActivity openPrivacyPage(KioskActivity activity) {
		KioskActivityTest.chooseMenuItem(activity, "Privacy policy");
		// Robolectric records the started intent but starts nothing, so the page activity is built
		// from that intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreInfoActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MoreInfoActivity.class, intent).setup().get();
	}

	@Test
	public void thePrivacyPageLoadsItsUrlAndItsLinksRateAndSwitchTheCategory() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		MoreInfoActivity page = openPrivacyPage(activity);
		assertEquals("Privacy policy", page.getSupportActionBar().getTitle().toString());
		TMWebview webview = page.findViewById(R.id.wvPageOverlay);
		assertEquals("http://localhost:8765/privacy.html", loaded(webview));

		// each link it handles, the page does not navigate to
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "tp-appstore-rating://self"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "tel:+3212345678"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());
		// None of the handled links moved the page's history back.
		assertEquals(0, shadowOf(webview).getGoBackInvocations());

		// The category link closes the page and makes the store, still running underneath, reload
		// its list with that category.
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "tp-category://Specials"));
		assertTrue(page.isFinishing());
		KioskStart.idleUntil(() -> KioskActivity.adapter.getCount() == 2);
		assertEquals(List.of("PDF issue", "Paid issue"), KioskActivityTest.cellTitles(activity));
	}

	@Test
	public void aWindowOpenLinkOpensTheInAppBrowserWhichGoesBackForwardRefreshesAndCloses() throws Exception {
		MoreInfoActivity page = openPrivacyPage(KioskActivityTest.launchStore());
		TMWebview link = page.findViewById(R.id.wvPageOverlay);
		String url = "http://localhost:" + KioskActivityTest.port + "/privacy.html";
		// The page's script opens a window, with no tap on a link before
		WebView.WebViewTransport transport = link.new WebViewTransport();
		// Returning true accepts the window; the app puts its new WebView into the transport,
		// which the Message carries on the main looper.
		assertTrue(shadowOf(link).getWebChromeClient().onCreateWindow(link, false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
		// The new window's first navigation is what makes the app open the in-app browser.
		shadowOf(transport.getWebView()).getWebViewClient().shouldOverrideUrlLoading(transport.getWebView(), url);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(UIEmbeddedWebbrowserActivity.class.getName(), intent.getComponent().getClassName());

		UIEmbeddedWebbrowserActivity browser = Robolectric.buildActivity(UIEmbeddedWebbrowserActivity.class, intent).setup().get();
		// The browser adds its WebView as the first child of main_content.
		WebView webview = (WebView) ((ViewGroup) browser.findViewById(R.id.main_content)).getChildAt(0);
		assertEquals(url, loaded(webview));
		// The web engine hands on the page's title, which shows in the browser's top bar
		shadowOf(webview).getWebChromeClient().onReceivedTitle(webview, "Privacy policy");
		assertEquals("Privacy policy", ((TextView) browser.findViewById(R.id.tvWebviewTitle)).getText().toString());
		String next = "http://localhost:" + KioskActivityTest.port + "/entitlements/signin_succeeded";
		// An ordinary http link stays inside the in-app browser.
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, next);
		assertEquals(next, loaded(webview));
		// mail, Facebook and device-browser links go to other apps, and the page stays
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "mailto:support@localhost"));
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "fb://page/42"));
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url + "?tp-open-in-device-browser=1"));
		// The history that the web engine keeps.
		shadowOf(webview).pushEntryToHistory(url);
		shadowOf(webview).pushEntryToHistory(next);
		browser.findViewById(R.id.bWebviewBack).performClick();
		browser.findViewById(R.id.bWebviewForward).performClick();
		browser.findViewById(R.id.bWebviewRefresh).performClick();
		assertEquals(1, shadowOf(webview).getGoBackInvocations());
		assertEquals(1, shadowOf(webview).getGoForwardInvocations());
		assertEquals(1, shadowOf(webview).getReloadInvocations());
		// Done finishes the browser activity.
		browser.findViewById(R.id.bWebviewDone).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void thePrivacyPageAndTheInAppBrowserRefuseThePagesLocationAndKeepFilePagesToTheirOrigin() throws Exception {
		MoreInfoActivity page = openPrivacyPage(KioskActivityTest.launchStore());
		Intent intent = new Intent().putExtra("url", "http://localhost:" + KioskActivityTest.port + "/privacy.html");
		UIEmbeddedWebbrowserActivity browser = Robolectric.buildActivity(UIEmbeddedWebbrowserActivity.class, intent).setup().get();
		for (WebView webview : List.of(page.findViewById(R.id.wvPageOverlay), (WebView) ((ViewGroup) browser.findViewById(R.id.main_content)).getChildAt(0))) {
			// The array lets the lambda record the answer; null would mean the callback never ran,
			// so FALSE proves an explicit refusal.
			Boolean[] granted = {null};
			shadowOf(webview).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> granted[0] = allow);
			assertEquals(Boolean.FALSE, granted[0]);
			assertFalse(webview.getSettings().getAllowUniversalAccessFromFileURLs());
		}
	}

	static String message(AlertDialog dialog) {
		// String.valueOf turns a null message into "null", so a missing message fails the
		// comparison instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The report screen's two fields: e-mail address and description. */
	static List<EditText> fields(ReportAProblemActivity activity) {
		// Goes down the content root, its first child and that child's first child to the form,
		// whose EditText children are taken in layout order.
		ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		List<EditText> fields = new ArrayList<>();
		for (int i = 0; i < form.getChildCount(); i++) {
			if (form.getChildAt(i) instanceof EditText) {
				fields.add((EditText) form.getChildAt(i));
			}
		}
		return fields;
	}

	@Test
	public void aProblemReportIsCheckedThenReachesTheStandInWithTheLog() throws Exception {
		KioskActivity activity = KioskActivityTest.launchStore();
		KioskActivityTest.chooseMenuItem(activity, "Report a problem");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("support@localhost", intent.getStringExtra("invSupportEmail"));
		ReportAProblemActivity report = Robolectric.buildActivity(ReportAProblemActivity.class, intent).setup().get();
		EditText email = fields(report).get(0);
		EditText description = fields(report).get(1);

		// Selects menu item id 5, the send action here; with the address empty, the first check
		// fails and a dialog shows.
		shadowOf(report).clickMenuItem(5);
		assertEquals(report.getString(R.string.report_a_problem_error_email_address_empty), message(ShadowAlertDialog.getLatestAlertDialog()));
		email.setText("not an address");
		shadowOf(report).clickMenuItem(5);
		// An address is checked for its form before the description is checked at all.
		assertEquals(report.getString(R.string.report_a_problem_error_email_address_invalid), message(ShadowAlertDialog.getLatestAlertDialog()));
		email.setText("reader@example.com");
		shadowOf(report).clickMenuItem(5);
		assertEquals(report.getString(R.string.report_a_problem_error_description_empty), message(ShadowAlertDialog.getLatestAlertDialog()));

		description.setText("The store does not open.");
		shadowOf(report).clickMenuItem(5);
		// The server writes each report it receives to this file.
		Path kept = KioskActivityTest.kept.resolve("report-a-problem.log");
		KioskStart.idleUntil(() -> thanks(report) != null);
		// The server keeps the body form-encoded, so it is decoded before matching.
		String posted = URLDecoder.decode(Files.readString(kept), StandardCharsets.UTF_8);
		assertTrue(posted, posted.contains("email=reader@example.com") && posted.contains("report_text=The store does not open."));
		// Beyond the form fields, the post carries the support address from the intent and the
		// app's log, which includes the inventory request's line.
		assertTrue(posted, posted.contains("support_email=support@localhost") && posted.contains("Get inventory from Twixl Back end"));
		// The thanks dialog's OK button is what finishes the report screen.
		thanks(report).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		KioskStart.idleUntil(report::isFinishing);
		assertTrue(report.isFinishing());

		// The next report starts with the last address; without a network it is not sent.
		ReportAProblemActivity offline = Robolectric.buildActivity(ReportAProblemActivity.class, intent).setup().get();
		assertEquals("reader@example.com", fields(offline).get(0).getText().toString());
		fields(offline).get(1).setText("Again.");
		// Every network is marked disconnected, so the send stops at the connectivity check before
		// any request.
		for (NetworkInfo network : ((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		shadowOf(offline).clickMenuItem(5);
		// The report activity's resources give the same strings as the offline one's.
		assertEquals(report.getString(R.string.error_no_network_connection), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	/** The thanks dialog, once it shows. */
	static AlertDialog thanks(ReportAProblemActivity activity) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Matched by title because the latest dialog can still be an earlier validation dialog;
		// null until the thanks dialog shows, which is what idleUntil waits for.
		return dialog != null && activity.getString(R.string.report_a_problem_thanks).equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
	}

	@Test
	public void theDebugDialogRegistersATestDeviceUnderANameOfThreeCharactersOrMore() throws Exception {
		// Debug mode is what makes the Debug item appear in the menu.
		ReaderApplication.properties.put("debugMode", "true");
		// The push token that PlistProperties.getPushToken gives: the one Firebase's client holds.
		AnalyticsAndPushTest.holdPushToken("push-token");
		KioskActivity activity = KioskActivityTest.launchStore();
		KioskActivityTest.chooseMenuItem(activity, "Debug");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.tvDebugAppName)).getText().toString().startsWith(activity.getString(R.string.app_name) + " (framework "));
		EditText name = dialog.findViewById(R.id.etDeviceName);
		// Two characters are refused with a toast, and the dialog stays open for another try.
		name.setText("ab");
		dialog.findViewById(R.id.bRegisterDevice).performClick();
		assertEquals(activity.getString(R.string.devicenameerror), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		name.setText("Test tablet");
		dialog.findViewById(R.id.bRegisterDevice).performClick();
		// The name is stored at once, before the registration request finishes.
		assertEquals("Test tablet", KioskUtil.getDeviceName(activity));
		Path kept = KioskActivityTest.kept.resolve("registerDevice.log");
		KioskStart.idleUntil(() -> Files.exists(kept));
		String posted = URLDecoder.decode(Files.readString(kept), StandardCharsets.UTF_8);
		// The server must receive the test-device flag, the entered name and the push token held
		// for this test.
		assertTrue(posted, posted.contains("test_device=1") && posted.contains("name=Test tablet") && posted.contains("token=push-token"));
		// The confirmation toast appears only after the server's reply, so it is awaited.
		KioskStart.idleUntil(() -> "Your device is now registered as a test device".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Your device is now registered as a test device", ShadowToast.getTextOfLatestToast());
	}
}
