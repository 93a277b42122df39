/*
 * Sends reading analytics two ways. Each view or session event is broadcast locally as an Intent
 * with action "tm-analytics" and the extra keys declared below. Unless the app type is library,
 * the same events also go to a lazily created Google Analytics tracker when an analytics key is
 * configured. initAnalytics should run first, because it stores the Activity that the broadcasts
 * and the GoogleAnalytics instance use; while that Activity is unset, broadcasts are skipped.
 * trackPageView derives its fields from the reader's static state, trackPdfPageView only
 * broadcasts, and the start/stop methods bracket sessions.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Properties;
import com.allalin.singleissuelibrary.model.Publication;
import com.allalin.singleissuelibrary.util.StringUtil;

public class Analytics {

    private static GoogleAnalytics googleAnalytics;
    private static Tracker googleTracker;
    /**
     * Stored by initAnalytics and used as the context for broadcasts and Google Analytics; while
     * it is null, every broadcast is silently dropped.
     */
    private static Activity mActivity;

    public final static String GOOGLE_ANALYTICS = "Google";
    private final static Properties properties = new Properties();


    /**
     * The string returned by get() is what goes into the VIEW_TYPE extra.
     */
    public enum ViewType {
        ARTICLE("article"),
        PAGE("page"),
        ASSET("asset");

        String type;

        ViewType(String type) {
            this.type = type;
        }

        public String get() {
            return type;
        }
    }

    public static void initAnalytics(Activity activity) {
        TMLog.ed(Analytics.class, "initAnalytics");
        mActivity = activity;
        // Nothing is set, including the version and name fields, unless a non-empty key is
        // configured and the type equals "Google".
        if(properties.getAnalyticsKey() != null && !properties.getAnalyticsKey().isEmpty()){

            if(properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {

                initGoogleAnalyticsInstance();
                initGoogleTracker();

                String version = "";
                PackageInfo packageInfo = null;
                try {
                    packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    TMLog.e(Analytics.class, e);
                }
                // When the package lookup fails, version 1 is assumed and the tracker field reads
                // "v 1"; a versionCode of 42 gives "v 42".
                int versionCode = (packageInfo==null) ? 1 : packageInfo.versionCode;

                version += "v " + versionCode;

                googleTracker.set("Application Version", version);

                String applicationName = mActivity.getResources().getString(R.string.app_name);

                googleTracker.set("Application Name", applicationName);
            }
        }
    }

    /**
     * Broadcast only; no Google hit is sent. The page is sent both as ARTICLE_NAME text and as the
     * PAGE_NUMBER int, so page 7 gives "7" and 7.
     */
    public static void trackPdfPageView(String issueIdentifier, int page, boolean isPortrait, String publicationName){
        String orientation = isPortrait ? "portrait" : "landscape";
        Intent intent = new Intent(TM_ANALYTICS_SCHEME);
        intent.putExtra(TRACKING_TYPE, TRACKING_TRACK_VIEW);
        intent.putExtra(VIEW_TYPE, ViewType.PAGE.get());
        intent.putExtra(PUBLICATION_NAME, publicationName);
        intent.putExtra(ARTICLE_NAME, String.valueOf(page));
        intent.putExtra(ORIENTATION, orientation);
        intent.putExtra(PAGE_NUMBER, page);
        intent.putExtra(ISSUE_IDENTIFIER, issueIdentifier);
        if (mActivity != null)
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    public static void trackPageView(boolean isPage, String[] assetName){

        TMLog.ed(Analytics.class, "trackPageView");

        String orientation;

        if(TwixlReaderAndroidActivity.isPortrait)
            orientation = "portrait";
        else
            orientation = "landscape";

        String assetDetail = null;
        String assetDimension = null;
        ViewType viewType;
        String assetCategory = null;
        // A non-empty assetName means an asset view and must hold at least two entries, category
        // then detail. For "multistate" the second entry is split on "/": "slider/2" gives detail
        // "slider" and dimension "2", while "slider" alone leaves the dimension null.
        if(assetName.length>0){
            //is asset
            viewType = ViewType.ASSET;
            assetCategory = assetName[0];
            if(assetCategory.equals("multistate")){
                String multiAsset = assetName[1];
                String[] multiAssetSplit = multiAsset.split("/");
                assetDetail = multiAssetSplit[0];
                if(multiAssetSplit.length>1)
                    assetDimension = multiAssetSplit[1];
                else
                    assetDimension = null;
            }else{
                assetDetail = assetName[1];
            }
        }else if(isPage){
            //Page
            viewType = ViewType.PAGE;
        }else{
            //Article
            viewType = ViewType.ARTICLE;
        }

        // currentArticle indexes the activity's static article list, so that list must already be
        // populated.
        String articleName = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName();
        String publicationName = TwixlReaderAndroidActivity.publicationsettings.getName();

        int currentPage = ReaderApplication.getCurrentPagePosition();

        // Horizontal-only publications take the page from the article name's last four characters
        // minus 1000 and drop five characters from the name: "Intro_1003" gives page 3 and article
        // "Intro". This requires names of at least five characters.
        if(TwixlReaderAndroidActivity.publicationsettings.isHorizontalOnly()){
            currentPage = Integer.parseInt(articleName.substring(articleName.length()-4));
            currentPage = (currentPage-1000);
            articleName = articleName.substring(0,articleName.length()-5);
        }

        // For example, publication "Mag", article "Intro", portrait, page 3 and assets {"video",
        // "clip"} give "/Mag/Intro/portrait/3/video/clip"; with no assets the path ends at the
        // page number.
        String screenPath = "/" + publicationName + "/" + articleName + "/" + orientation + "/" + currentPage + getAssetLogString(assetName, true);

        logEventToThirdPartyAnalytics(screenPath, viewType, assetCategory, assetDetail, assetDimension);

        Intent intent = new Intent(TM_ANALYTICS_SCHEME);
        intent.putExtra(TRACKING_TYPE, TRACKING_TRACK_VIEW);
        intent.putExtra(VIEW_TYPE, viewType.get());
        intent.putExtra(PUBLICATION_NAME, publicationName);
        intent.putExtra(ARTICLE_NAME, articleName);
        intent.putExtra(ORIENTATION, orientation);
        intent.putExtra(PAGE_NUMBER, currentPage);
        // The broadcast carries the dot-joined form, such as "video.clip", or an empty string when
        // there are no assets.
        intent.putExtra(ASSET, getAssetLogString(assetName, false));
        // Derived from subPath the same way onStart and onStop derive their session identifier.
        String issueIdentifier = StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", ""));
        intent.putExtra(ISSUE_IDENTIFIER, issueIdentifier);
        if (mActivity != null)
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

    }

    public static void signinWithUserID(String userID){
        processSigninSignoutEvent(userID, "Sign In");
    }

    public static void signout(){
        processSigninSignoutEvent("", "Sign Out");
    }

    /**
     * Library apps never send sign events. Otherwise uid is set on the tracker before the
     * Entitlements event, so sign-out sends uid "", and later hits from the same tracker carry
     * whichever uid was set last.
     */
    private static void processSigninSignoutEvent(String userID, String action){

        if(ReaderApplication.appType == Publication.Type.library)
            return;
        if(!TextUtils.isEmpty(properties.getAnalyticsKey())){
            initGoogleTracker();

            if(googleTracker != null) {
                // send to tracker
                googleTracker.set("uid",userID);
                googleTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Entitlements")
                        .setAction(action)
                        .build());
            }
        }
    }

    /**
     * With prefixSlash the result starts with "/", is joined by "/", and is "" for an empty array.
     * Without it, the parts are joined by "." from an empty start, which also gives "" for an
     * empty array.
     */
    private static String getAssetLogString(String[] assetName, boolean prefixSlash){
        TMLog.ed(Analytics.class, "getAssetLogString");
        String assetString;
        if(prefixSlash) {
            if (assetName.length == 0)
                assetString = "";
            else
                assetString = assembleAssetLogstring(assetName, "/", "/");
        } else{
            assetString = assembleAssetLogstring(assetName, "", ".");
        }
        return assetString;
    }

    /**
     * Appends each element to the given prefix, with split between elements but not after the
     * last: {"a","b","c"} with prefix "/" and split "/" gives "/a/b/c".
     */
    private static String assembleAssetLogstring(String[] assetName, String assetString, String split){
        TMLog.ed(Analytics.class, "assembleAssetLogstring");
        for(int i =0; i<assetName.length; i++){
            assetString += assetName[i];
            if(i == assetName.length-1)
                assetString += "";
            else
                assetString += split;
        }
        return assetString;
    }

    /**
     * Asset views become events with the dimension as label, while pages and articles become
     * screen views named by screenPath. The tracker is created on demand here, just after the key
     * check has passed.
     */
    private static void logEventToThirdPartyAnalytics(String screenPath, ViewType type, String assetCategory, String assetDetail, String dimension) {
        TMLog.ed(Analytics.class, "logEventToThirdPartyAnalytics");
        if(ReaderApplication.appType == Publication.Type.library)
            return;

        // Google
        if (!TextUtils.isEmpty(properties.getAnalyticsKey())) {
            TMLog.i(Analytics.class, "Google Screen View: " + screenPath);
            initGoogleTracker();
            if(type == ViewType.ASSET){
                //track asset
                googleTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(assetCategory)
                        .setAction(assetDetail)
                        .setLabel(dimension)
                        .build());
            }else{
                googleTracker.setScreenName(screenPath);
                googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * The tracker is created once, only when a key exists, and every later hit reuses it.
     */
    private static void initGoogleTracker() {
        TMLog.ed(Analytics.class, "initGoogleTracker");
        if(googleTracker == null && !TextUtils.isEmpty(properties.getAnalyticsKey())) {
            initGoogleAnalyticsInstance();
            googleTracker = googleAnalytics.newTracker(properties.getAnalyticsKey());
        }
    }

    public final static String TM_ANALYTICS_SCHEME = "tm-analytics";

    public final static String TRACKING_TYPE = "tracking_type";

    /* Tracking view / Media */
    public final static String TRACKING_TRACK_VIEW = "track_view";
    public final static String VIEW_TYPE = "view_type";
    public final static String ARTICLE_NAME = "article_name";
    public final static String PAGE_NUMBER = "page_number";
    public final static String ORIENTATION = "orientation";
    public final static String PUBLICATION_NAME = "publication_name";
    public final static String ASSET = "asset";
    public final static String ISSUE_IDENTIFIER = "issue_identifier";

    /* Tracking session */
    public final static String TRACKING_TRACK_SESSION = "track_session";
    public final static String SESSION_STATUS = "session_status";
    public final static String SESSION_START = "session_start";
    public final static String SESSION_END = "session_end";

    /**
     * Callers send this before their library-type check, so session broadcasts go out for every
     * app type.
     */
    private static void sendPlatformSessionBroadcast(boolean isStart, String issueIdentifier){
        TMLog.ed(Analytics.class, "sendPlatformSessionBroadcast");
        if (mActivity == null) return;
        Intent intent = new Intent(TM_ANALYTICS_SCHEME);
        intent.putExtra(TRACKING_TYPE, TRACKING_TRACK_SESSION);
        intent.putExtra(SESSION_STATUS, isStart ? SESSION_START : SESSION_END);
        intent.putExtra(ISSUE_IDENTIFIER, issueIdentifier);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void onStop(){
        TMLog.ed(Analytics.class, "onStop");
        // The broadcast is sent before the library check, so session end is reported locally even
        // for library apps. The Google stop report runs only if an instance was already created by
        // initAnalytics or onStart.
        sendPlatformSessionBroadcast(false, StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", "")));

        if(ReaderApplication.appType == Publication.Type.library)
            return;

        if(properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            if(googleAnalytics != null){
                googleAnalytics.reportActivityStop(mActivity);
                googleAnalytics.dispatchLocalHits();
            }
        }
    }

    /**
     * Same as onStop, but the caller supplies the issue identifier.
     */
    public static void onPdfStop(String issueIdentifier){
        TMLog.ed(Analytics.class, "onStop");
        sendPlatformSessionBroadcast(false, issueIdentifier);

        if(ReaderApplication.appType == Publication.Type.library)
            return;

        if(properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            if(googleAnalytics != null){
                googleAnalytics.reportActivityStop(mActivity);
                googleAnalytics.dispatchLocalHits();
            }
        }
    }

    public static void onStart(){
        TMLog.ed(Analytics.class, "onStart");
        sendPlatformSessionBroadcast(true, StringUtil.removeHiddenInfo(ReaderApplication.subPath.replace("/publication/", "")));

        if(ReaderApplication.appType == Publication.Type.library)
            return;

        if(properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)){
            initGoogleAnalyticsInstance();
            // Reports the activity start and dispatches queued hits at once, instead of waiting
            // for the dispatch period.
            googleAnalytics.reportActivityStart(mActivity);
            googleAnalytics.dispatchLocalHits();
        }
    }

    public static void onPdfStart(String issueIdentifier){
        TMLog.ed(Analytics.class, "onStart");
        sendPlatformSessionBroadcast(true, issueIdentifier);

        if(ReaderApplication.appType == Publication.Type.library)
            return;

        if(properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)){
            initGoogleAnalyticsInstance();
            googleAnalytics.reportActivityStart(mActivity);
            googleAnalytics.dispatchLocalHits();
        }
    }

    /**
     * Created once from mActivity, so mActivity must be set first; the local dispatch period is
     * applied only at creation.
     */
    private static void initGoogleAnalyticsInstance(){
        TMLog.ed(Analytics.class, "initGoogleAnalyticsInstance");
        if(googleAnalytics == null){
            googleAnalytics = GoogleAnalytics.getInstance(mActivity);
            googleAnalytics.setLocalDispatchPeriod(21);
        }
    }
}
