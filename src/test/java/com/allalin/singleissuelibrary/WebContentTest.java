/*
 * Robolectric tests of a page that has web content: its web viewer, the links the viewer
 * intercepts, its location and full-screen callbacks, PDF links and its web overlay. setUp borrows
 * TwixlReaderAndroidActivityTest's setup for the publication folder and a running reader, then
 * opens the page with doArticleAndPageLink. Links are not clicked in a page. Instead the viewer's
 * WebViewClient and WebChromeClient, taken from the shadow, are called directly, and the activity
 * each starts is read from the reader's shadow. Remote PDFs come from a loopback HttpServer that
 * runs only while the link is being handled. tearDown withdraws LicensedApplication's permission
 * so that it does not carry into the next test.
 */
package com.allalin.singleissuelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.allalin.pdflibrary.LicensedApplication;
import com.allalin.pdflibrary.TWXPdfViewActivity;
import com.allalin.pdflibrary.models.TWXPdfReaderOptions;
import com.allalin.singleissuelibrary.UIBase.webview.UIWeboverlay;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;
import com.allalin.singleissuelibrary.tasks.DownloadPdfTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The web content of the sample publication's second page: its web viewer, the links in it and
 * its web overlay, in the reader as the store opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    private File publication;
    private TwixlReaderAndroidActivity reader;

    @Before
    public void setUp() throws Exception {
        // The other test's fields and setup supply the publication folder and a reader on it, so
        // both tests share one way of opening the sample.
        TwixlReaderAndroidActivityTest start = new TwixlReaderAndroidActivityTest();
        start.setUp();
        publication = start.publication;
        reader = start.read();
        reader.doArticleAndPageLink(0, 2, false);
        // Runs the work the page change posted, so the page's web viewer and buttons exist before
        // any test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        LicensedApplication.allow(false);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the view itself if it matches, else the first match
        // among its children in order, or null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private UIWebview webViewer() {
        return find(reader.getInteractiveContainer(), UIWebview.class);
    }

    /** Taps a link in the web viewer's page. */
    private void tapLink(String url) {
        UIWebview webview = webViewer();
        // Robolectric's WebView loads nothing, so a tap is imitated by asking the viewer's client
        // whether it takes over the url; idle then runs whatever the client posted.
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TWXPdfReaderOptions openedPdf() {
        // Fails unless the next started activity is the PDF viewer, and returns the options extra
        // that describes the document to open.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(TWXPdfViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getParcelableExtra(TWXPdfViewActivity.EXTRA_PDF_OPTIONS);
    }

    @Test
    public void theWebViewerLoadsItsPage() {
        // The page's webresource url resolves to index.html inside the publication's WebResources
        // folder, loaded as a file url.
        assertEquals("file://" + publication + "/WebResources/index.html", shadowOf(webViewer()).getLastLoadedUrl());
    }

    @Test
    public void aMailLinkOpensMail() {
        tapLink("mailto:reader@example.com");
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:reader@example.com", intent.getDataString());
    }

    @Test
    public void aFacebookLinkOpensTheAppAndTheViewerKeepsItsPage() {
        UIWebview webview = webViewer();
        // True means the viewer does not load the url itself, so it keeps its page while the
        // app-scheme link starts another activity.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "fb://page/42"));
        assertEquals("fb://page/42", shadowOf(reader).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPageAskingForTheLocationIsRefused() {
        // The flag starts true, so the assertion passes only when the prompt callback is called
        // with a refusal.
        boolean[] allowed = {true};
        shadowOf(webViewer()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com/",
                (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void afterAFullScreenVideoBackGoesBackInTheViewersHistory() {
        UIWebview webview = webViewer();
        int[] hidden = {0};
        WebChromeClient client = shadowOf(webview).getWebChromeClient();
        // hidden counts calls to the custom-view callback; after hiding the video and pressing
        // back it must have run exactly once.
        client.onShowCustomView(new FrameLayout(reader), () -> hidden[0]++);
        client.onHideCustomView();
        // With history available, back is consumed by the viewer and becomes exactly one goBack
        // call.
        shadowOf(webview).setCanGoBack(true);
        assertTrue(webview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, hidden[0]);
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
    }

    @Test
    public void aWebViewBuiltFromAttributesStaysEmpty() {
        // A viewer built from an attribute set has no publication url, so nothing is loaded.
        UIWebview webview = new UIWebview(reader, Robolectric.buildAttributeSet().build(), reader.getInteractiveContainer());
        assertNull(shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    @Config(application = LicensedApplication.class)
    public void aPdfLinkOpensThePdfInTheViewer() {
        tapLink("file://" + publication + "/WebResources/doc.pdf");
        TWXPdfReaderOptions options = openedPdf();
        // A local PDF is opened in place: the path is the file url minus its scheme, and the
        // options already carry the document.
        assertEquals(publication + "/WebResources/doc.pdf", options.getPath());
        assertNotNull(options.getDoc());
    }

    @Test
    public void theWebOverlayOpensAndClosesWithItsCloseButton() {
        // The overlay is searched for in the scroll view's first child, where it is added next to
        // the page.
        ViewGroup page = (ViewGroup) reader.getScrollView(0).getChildAt(0);
        reader.getInteractiveContainer().findViewWithTag("images/button_overlay.png").performClick();
        UIWeboverlay overlay = find(page, UIWeboverlay.class);
        assertEquals("file://" + publication + "/WebResources/index.html", shadowOf((WebView) reader.mWeboverlay).getLastLoadedUrl());

        // The overlay's close control is found by its tag; closing removes the overlay view and
        // clears the reader's reference to it.
        overlay.findViewWithTag("closeview").performClick();
        assertNull(find(page, UIWeboverlay.class));
        assertNull(reader.mWeboverlay);
    }

    @Test
    @Config(application = LicensedApplication.class)
    public void aRemotePdfLinkDownloadsThePdfAndOpensIt() throws Exception {
        final byte[] pdf = Files.readAllBytes(new File(publication, "WebResources/doc.pdf").toPath());
        // Port 0 lets the system pick a free port on the loopback address; the url below is built
        // from that port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/remote.pdf", exchange -> {
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/files/remote.pdf";
        try {
            tapLink(url);
        } finally {
            // The server stops as soon as tapLink returns, so the assertions that follow rely on
            // the download having finished inside it.
            server.stop(0);
        }
        TWXPdfReaderOptions options = openedPdf();
        // A remote PDF is saved under the app's files directory, in pdf/ with the url's file name,
        // and opened from there.
        File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdf/remote.pdf");
        assertEquals(downloaded.getPath(), options.getPath());
        assertArrayEquals(pdf, Files.readAllBytes(downloaded.toPath()));
        assertNotNull(options.getDoc());
        // Once it has finished, the download is no longer tracked as running for its url.
        assertFalse(DownloadPdfTask.tasksRunning(url));
    }

    @Test
    public void aRemotePdfLinkThatFailsToDownloadOpensNoViewer() throws Exception {
        // No context is registered, so the server answers every request with 404 and the download
        // fails.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        try {
            tapLink("http://localhost:" + server.getAddress().getPort() + "/files/missing.pdf");
        } finally {
            server.stop(0);
        }
        assertNull(shadowOf(reader).getNextStartedActivity());
    }
}
