/*
 * Fetches the store inventory in the background by posting device, app and entitlement details to
 * the server's "content" endpoint, then turns the JSON reply into issue products, subscriptions,
 * categories and store texts. doInBackground builds and sends the request, then hands a successful
 * body to parseResult, whose boolean becomes success. Results live in protected fields, so a
 * subclass can read them once the background work ends. Every failure path sets the static
 * error_code, either from the HTTP status, a JSON parse failure, or keyword matching on the
 * server's error text in inventoryErrorHandling.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.utils.DebugUtil;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryTask extends AsyncTask<Void, Void, Void> {
    protected Context mContext;
    /**
     * Stays false unless parseResult returns true, so any exception or error reply leaves the task
     * marked as failed.
     */
    protected boolean success = false;
    /**
     * Static, so it is shared by all instances and every run, and it is never reset at the start
     * of doInBackground: a code from an earlier failure stays until a later failure overwrites it.
     */
    public static int error_code;

    public InventoryTask(Context context) {
        mContext = context;
    }

    private String TAG = InventoryTask.class.getName();
    //result variables
    protected ArrayList<Product> iProducts = new ArrayList<>();
    protected ArrayList<Subscription> iSubscriptions = new ArrayList<>();
    protected ArrayList<String> iCategories = new ArrayList<>();
    /**
     * These text fields keep their empty-string default whenever the reply lacks the matching key.
     */
    protected String iSupportEmail = "";
    protected String iStoreTitle = "";
    protected String iCategoriesDownloadTitle = "";
    protected String iPrivacyPolicyButtonTitle = "";
    protected String iPrivacyPolicyUrl = "";

    protected String iErrorMessage = "";
    /**
     * Filled in step with iProducts, both by inserting at index 0, so the two lists have the same
     * length and order.
     */
    protected ArrayList<String> iSkuListProducts = new ArrayList<>(); //keep list of skus for products
    protected ArrayList<String> iSkuListSubscriptions = new ArrayList<>(); //keep list of ids for durations


    @Override
    protected Void doInBackground(Void... params) {
        TMLog.i(getClass(), "Get inventory from Twixl Back end");
        try {
            // Raw map of string values, handed as-is to KioskUtil.postRequest to build the POST
            // body.
            Map mValuePairs = new HashMap<>();
            mValuePairs.put("app_key", PlistProperties.getAppKey());
            mValuePairs.put("uuid", DeviceUtil.getUUID(mContext));
            mValuePairs.put("type", DeviceUtil.getDeviceType());
            mValuePairs.put("install_date", String.format("%d", KioskUtil.getInstallDate(mContext)));
            mValuePairs.put("device_model", DeviceUtil.getDeviceModel());

            mValuePairs.put("entitlement_url", PlistProperties.getEntitlementsUrl() );
            mValuePairs.put("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle() );
            mValuePairs.put("entitlement_token", KioskUtil.getEntitlementsToken(mContext) );

            mValuePairs.put("os_version", "" + Build.VERSION.SDK_INT);
            mValuePairs.put("app_version", PlistProperties.getAppVersion());
            mValuePairs.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
            mValuePairs.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
            mValuePairs.put("screen_width", "" + ReaderApplication.getScreenWidth());
            mValuePairs.put("screen_height", "" + ReaderApplication.getScreenHeight());
            // Sends the category currently selected in the kiosk activity, read from the static
            // KioskLocation.kioskActivity.
            mValuePairs.put("category", KioskUtil.getSelectedCategory( KioskLocation.kioskActivity ));

            mValuePairs.put("supported_formats", "pdf,jpg");

            // The endpoint name is appended directly, so the configured server URL must already
            // end with a path separator.
            String postUrl = PlistProperties.getServerUrl() + "content";
            TMLog.i(getClass(), postUrl);

            OkHttpClient client = new OkHttpClient();
            // execute() blocks until the reply arrives, which is acceptable here because
            // doInBackground runs on a worker thread.
            Response response = client.newCall( KioskUtil.postRequest( postUrl, mValuePairs ) ).execute();

            if(response.isSuccessful()) {
                // The body is read once as a string; a body that is not valid JSON throws
                // JSONException, which the catch below turns into the JsonException code.
                success = parseResult( new JSONObject( response.body().string() ) );

            }
            else {
                // The error body is also parsed as JSON, only to pick a log message; if it is not
                // JSON, the catch below overwrites the code with JsonException.
                JSONObject errorResult = new JSONObject( response.body().string() );
                if(errorResult.has("error")){
                    TMLog.e(getClass(), "HttpHostConnectException" + errorResult.getString("error"));
                }else {
                    TMLog.e(getClass(), "HttpHostConnectException" + response.message());
                }
                success = false;
                error_code = ErrorCodes.HttpHostConnectionException;
            }
        } catch (JSONException e) {
            TMLog.e(getClass(), "JsonException", e);
            success = false;
            error_code = ErrorCodes.JsonException;
        } catch (Exception e) {
            TMLog.e(getClass(), "Exception", e);
            success = false;
            error_code = ErrorCodes.Unknown_server_error;
        }
        return null;
    }

    /**
     * Error keys are checked first so nothing is stored from an error reply. "issues" is required:
     * getJSONArray throws if it is absent, so the method returns false, but fields filled before
     * that point keep their new values.
     */
    private boolean parseResult(JSONObject result) {
        try {
            TMLog.i(InventoryTask.class, "Inventory result:", result);
            if (result.has("error")) {
                String errorMessage = result.getString("error");
                iErrorMessage = errorMessage;
                inventoryErrorHandling(errorMessage);
                TMLog.e(InventoryTask.class, "Error parsing " + errorMessage);
                return false;
            }else if (result.has("entitlements_error")) {
                String entitlementsErrorMessage = result.getString("entitlements_error");
                iErrorMessage = entitlementsErrorMessage;
                inventoryErrorHandling(entitlementsErrorMessage);
                TMLog.e(InventoryTask.class, "entitlements_error: " + entitlementsErrorMessage);
                return false;
            }

            if(result.has("support_email")) {
                iSupportEmail = result.getString("support_email");
            }

            if(result.has("privacy_policy_button_title")) {
                iPrivacyPolicyButtonTitle = result.getString("privacy_policy_button_title");
            }
            if(result.has("privacy_policy_url")) {
                iPrivacyPolicyUrl = result.getString("privacy_policy_url");
            }

            JSONArray jsonArray;

                if (result.has("store_title")) {
                    iStoreTitle = result.getString("store_title");
                }
                if (result.has("categories")) {
                    // Cleared first so the list holds only the categories from this reply.
                    iCategories.clear();
                    JSONArray categoryArray = result.getJSONArray("categories");
                    for (int i = 0; i < categoryArray.length(); i++) {
                        iCategories.add(categoryArray.getString(i));
                    }
                }
                if (result.has("categories_downloaded_title")) {
                    iCategoriesDownloadTitle = result.getString("categories_downloaded_title");
                }
                if (result.has("entitlements")) {
                    JSONObject entitlements = result.getJSONObject("entitlements");
                    if (entitlements.has("token")){
                        // The new token is stored and becomes the entitlement_token sent with
                        // later requests.
                        KioskUtil.setEntitlementsToken(mContext, entitlements.getString("token" ));
                    }
                }

            String selectedCategory = null;
            // The selected category is only looked up when the reply defines categories; otherwise
            // it stays null and every issue is kept.
            if ( iCategories.size() > 0 ) {
                selectedCategory = KioskUtil.getSelectedCategory( KioskLocation.kioskActivity );
            }

                jsonArray = result.getJSONArray("issues");
                // Walking backwards and inserting at index 0 keeps the server's order: for issues
                // [A,B,C], i=2 gives [C], i=1 gives [B,C], and i=0 gives [A,B,C].
                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    JSONObject issue = jsonArray.getJSONObject(i);
                    Product product = new Product(issue);

                    // The comparison ignores case and matches against the downloaded-category
                    // title from this reply. If that title was absent it is empty, so no non-empty
                    // selection matches and all issues are shown.
                    if (selectedCategory != null && !selectedCategory.isEmpty() && selectedCategory.equalsIgnoreCase( iCategoriesDownloadTitle )) {
                        // we are on the Downloaded category view
                        // only downloaded issues are supported
                        if (product.downloaded()) {
                            iProducts.add(0, product);
                            iSkuListProducts.add(0, product.getIdentifier());
                        }
                    } else {
                        // we show all issues
                        iProducts.add(0, product);
                        iSkuListProducts.add(0, product.getIdentifier());
                    }
                }
            if (iSubscriptions != null) {
                iSubscriptions.clear();
            }
                if (result.has("durations")) {
                    jsonArray = result.getJSONArray("durations");
                    // Walking forwards while inserting at index 0 reverses the order: durations
                    // [X,Y] become [Y,X].
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject duration = jsonArray.getJSONObject(i);
                        try {
                            Subscription subscription = new Subscription(duration);
                            iSubscriptions.add(0, subscription);
                            iSkuListSubscriptions.add(0, subscription.getIdentifier());
                        } catch (Exception e) {
                            TMLog.e(InventoryTask.class, e);
                        }
                    }
                }

            // In debug mode a fixed entry is added using Google Play's reserved static test
            // product id, so purchases can be tried without a real subscription.
            if (DebugUtil.isDebugMode()) {
                Subscription subscription = new Subscription();
                subscription.setDescription("Test subscription - static");
                subscription.setDuration(0.0);
                subscription.setIdentifier("android.test.purchased");
                subscription.setName("android.test.purchased");
                iSubscriptions.add(subscription);
                iSkuListSubscriptions.add(0, subscription.getIdentifier());
            }
            return true;
        } catch (JSONException e) {
            error_code = ErrorCodes.JsonException;
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Matches are case-sensitive and later ones overwrite earlier ones: for "invalid uuid type"
     * both "uuid" and "type" match, and Invalid_device_type wins. If nothing matches, error_code
     * keeps whatever value it already had.
     */
    private static void inventoryErrorHandling(String s) {
        if (s.contains("app_key")) {
            error_code = ErrorCodes.Invalid_app_key;
        }
        if (s.contains("uuid")) {
            error_code = ErrorCodes.Invalid_UUID;
        }
        if (s.contains("type")) {
            error_code = ErrorCodes.Invalid_device_type;
        }
        if (s.contains("This app requires a publication-based app on the Twixl Distribution Platform")) {
            error_code = ErrorCodes.Not_publication_based;
        }
    }


}
