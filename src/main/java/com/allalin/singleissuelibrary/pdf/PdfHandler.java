/*
 * Handles the callbacks of the PDF viewer: sharing, link taps and errors are acted on, while the
 * toolbar, overview, bookmark, page and search callbacks do nothing. onShareButtonClicked works on
 * a background thread, picks an image by the configured share type, fills the share text through
 * replaceSharePlaceholderText and hands the result to the UI thread to launch the share. The
 * handler is Parcelable so it can travel with an Intent, and writeToParcel and CREATOR must keep
 * the same field order.
 */
package com.allalin.singleissuelibrary.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.common.PDFException;
import com.foxit.sdk.pdf.Bookmark;
import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.PDFPage;
import com.allalin.pdflibrary.TWXPdfViewActivity;
import com.allalin.pdflibrary.handler.TWXPdfIHandler;
import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.webview.UIWebview;
import com.allalin.singleissuelibrary.extra.ActivityLauncher;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Properties;
import com.allalin.singleissuelibrary.webbrowser.TMWebBrowserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfHandler implements TWXPdfIHandler {
    private final Properties properties;
    /**
     * url and articleName are set only by the three-argument constructor; when both are non-null,
     * sharing uses them instead of the reader's current article.
     */
    private String url;
    private String articleName;

    public PdfHandler(Properties properties) {
        this.properties = properties;
    }

    public PdfHandler(Properties properties, String articleName, String url) {
        this.properties = properties;
        this.articleName = articleName;
        this.url = url;
    }

    public static final Parcelable.Creator<PdfHandler> CREATOR = new Parcelable.Creator<PdfHandler>() {
        @Override
        public PdfHandler createFromParcel(Parcel parcel) {
            // Reads back properties, articleName and url in the order writeToParcel wrote them;
            // swapping the two string reads would swap name and url.
            return new PdfHandler((Properties) parcel.readSerializable(), parcel.readString(), parcel.readString());
        }

        @Override
        public PdfHandler[] newArray(int size) {
            return new PdfHandler[size];
        }
    };



    /**
     * Fills the share-text placeholders with the titles and names as they are.
     */
    private String replaceSharePlaceholderText(Context context, String msg) {
        TMLog.ed(getClass(), "replaceSharePlaceholderText");
        String cleaned;
        final String appname = context.getResources().getString(R.string.app_name);
        final String pubname = TwixlReaderAndroidActivity.publicationsettings.getName();
        // With both fields set, the article name fills the title and publication placeholders and
        // the url placeholder is left empty; otherwise the text comes from the current article and
        // page in the global reader state.
        if (this.articleName != null && this.url != null) {
            cleaned = msg
                    .replace("%%appName%%", appname)
                    .replace("%%articleTitle%%", articleName)
                    .replace("%%publicationName%%", articleName)
                    .replace("%%articleURL%%", "");
        } else {
            final Article article = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle);
            // The title of the page currently showing wins, and a null or empty one falls back to
            // the article title.
            String title = article.getOrientationAwarePage(ReaderApplication.getCurrentPagePosition()).getTitle();
            if (title == null || title.isEmpty())
                title = article.getTitle();
            cleaned = msg
                    .replace("%%appName%%", appname)
                    .replace("%%articleTitle%%", title)
                    .replace("%%publicationName%%", pubname)
                    .replace("%%articleURL%%", article.getArticleUrlString());
            // Only this branch records a share page view for analytics.
            Analytics.trackPageView(false, new String[]{"share", title});
        }
        return cleaned;
    }

    @Override
    public void onShareButtonClicked(final Context context, PDFDoc pdfDoc, String pdfPath, String pdfTag) {
        // Everything below runs on a background thread, so the bitmap decode and file write stay
        // off the UI thread; context must be an Activity, as it is cast for the save path and for
        // runOnUiThread.
        AsyncTask.execute(() -> {
            // Without properties or a share type, the tap does nothing.
            if (this.properties != null && properties.getShareType() != null) {
                final String shareTitle = context.getResources().getString(R.string.share);
                Uri uri = null;

                if (properties.getShareType().equalsIgnoreCase("App Icon")) {
                    // A BIG_IMAGE_ICON set on ActivityLauncher takes precedence over the
                    // application's own icon.
                    final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ActivityLauncher.BIG_IMAGE_ICON == null ? context.getApplicationInfo().icon : ActivityLauncher.BIG_IMAGE_ICON);
                    File file;
                    try {
                        file = new File(FileLocator.getRootPathForSaving((Activity) context), "app_icon.png");
                        FileOutputStream outputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        TMLog.e(getClass(), e);
                    }
                    // The uri points at the saved file even when writing it failed, since the
                    // IOException is only logged.
                    uri = Uri.parse("file://" + FileLocator.getRootPathForSaving((Activity) context) + "/app_icon.png");
                }

                // Any share type other than App Icon or Issue Cover, or a missing cover file,
                // leaves uri null.
                if (properties.getShareType().equalsIgnoreCase("Issue Cover")) {
                    File cover = TwixlReaderAndroidActivity.publicationsettings.getCoverFile();
                    if (cover != null && cover.exists())
                        uri = Uri.parse("file://" + cover.getAbsolutePath());
                }

                // Kindle Fire devices get the Amazon text, all others the Google Play text.
                final String text = replaceSharePlaceholderText(context, ReaderApplication.isKindleFire ? properties.getShareTextAmazon() : properties.getShareTextGooglePlay());

                // Copied into a final local because the lambda cannot capture uri, which is
                // reassigned above.
                Uri finalUri = uri;
                ((Activity) context).runOnUiThread(() ->
                        ActivityLauncher.launchShare(context, shareTitle, finalUri, text));
            }
        });
    }

    @Override
    public void onPDFException(PDFException e, Context context) {
        TMLog.e(TWXPdfViewActivity.class, e);
    }

    @Override
    public void onLinkClicked(String action, Context context, PDFViewCtrl viewCtrl) {
        // Routes by the converted url, first match wins: mailto to the mail app, tel and callto to
        // the dialer, urls containing UIWebview.EXTERNAL_BROWSER_STRING to the external browser,
        // fb and facebook schemes to the system through ACTION_VIEW, and everything else to the
        // in-app browser.
        String url = TMFile.getWebviewUrl(action);
        if (url.startsWith("mailto:"))
            ActivityLauncher.launchMail(context, url);
        else if( url.startsWith( "tel:" ) || url.startsWith( "callto:" ) )
            ActivityLauncher.launchCall( context, url );
        else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING))
            ActivityLauncher.launchBrowser(context, url);
        else {
            try {
                Uri uri = Uri.parse(url);
                if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    Intent intent = new Intent(context, TMWebBrowserActivity.class);
                    intent.putExtra("url", url);
                    // NEW_TASK lets the activity start even when context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure, including a url with no scheme where getScheme returns null, is
                // logged and nothing opens.
                TMLog.e(getClass(), e);
            }
        }
    }

    @Override
    public void onOpenToolbar(Context context) {

    }

    @Override
    public void onCloseToolbar(Context context) {

    }

    @Override
    public void onOverviewPressed(Context context) {

    }

    @Override
    public void onBookmarkPressed(Context context, Bookmark bookmark) {

    }

    @Override
    public void onPageChanged(Context context, PDFPage pdfPage) {

    }

    @Override
    public void onPagePressed(Context context, PDFPage pdfPage) {

    }

    @Override
    public void onSearchTextUpdate(Context context, String s) {

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(properties);
        parcel.writeString(articleName);
        parcel.writeString(url);
    }
}
