/*
 * Static helpers shared by the kiosk: recursive file deletion that keeps thumbnail folders, a
 * network check, small SharedPreferences stores, a scan of web assets for tp-close links, screen
 * size kept in ReaderApplication, SHA-1 hex hashing and building form-encoded POST requests. The
 * stored values are install date, device name, selected category and entitlements token, each in
 * its own named preferences file. The entitlement setters also report sign-in or sign-out to
 * Analytics. isPortrait only compares the width and height that setOrientationAndWidthHeight
 * stored, so it gives a meaningful result only after that has run.
 */
package com.allalin.kiosk.IAP.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.allalin.singleissuelibrary.Analytics;
import com.allalin.singleissuelibrary.ReaderApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class KioskUtil {
	public static final String PREF_DEVICE_NAME = "devicename";

	public static final String PREF_SELECTED_CATEGORY = "selectedCategory";

	private static String TAG = KioskUtil.class.getName();

	/**
	 * Deletes depth-first so each directory is emptied before its own delete. Any child named
	 * thumbnails is skipped, so its parent stays non-empty, File.delete on that parent does not
	 * succeed, and both remain.
	 */
	public static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				if (!f.getName().equals("thumbnails")) deleteRecursive(f);
			}
		}

		file.delete();
	}

	public static boolean haveNetworkConnection(Context context) {
		boolean wifiConnected = false, mobileConnected = false;

		NetworkInfo[] networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getAllNetworkInfo();

		for (NetworkInfo netInfo : networkInfo) {
			// The ternary only ever raises the flag, so a later disconnected entry of the same
			// type cannot clear an earlier connected one.
			if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) wifiConnected = netInfo.isConnected() ? true : wifiConnected;
			if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) mobileConnected = netInfo.isConnected() ? true : mobileConnected;
		}

		return wifiConnected || mobileConnected;
	}

	public static long getInstallDate(Context context) {
		// Returns 0 when no install date has been stored in the UUID_DB preferences.
		return context.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE).getLong("install_date", 0);
	}

	public static String getDeviceName(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("DEVICE_NAME_DB", Context.MODE_PRIVATE);
		String deviceName = prefs.getString(PREF_DEVICE_NAME, "");

		// An empty stored name counts as unset: the first call stores Build.MODEL and returns it,
		// later calls return the stored or user-set name, and setting "" restores the model name.
		if (deviceName.equals("")) {
			SharedPreferences.Editor editor = prefs.edit();
			deviceName = Build.MODEL;
			editor.putString(PREF_DEVICE_NAME, Build.MODEL);
			editor.apply();
		}
		return deviceName;
	}

	public static void setDeviceName(Context context, String deviceName) {
		SharedPreferences prefs = context.getSharedPreferences("DEVICE_NAME_DB", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_DEVICE_NAME, deviceName);
		editor.apply();
	}

	public static void setSelectedCategory(Context context, String category) {
		SharedPreferences prefs = context.getSharedPreferences("TWIXL_SELECTED_CATEGORY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_SELECTED_CATEGORY, category);
		editor.apply();
	}

	public static String getSelectedCategory(Context context) {
		return context.getSharedPreferences("TWIXL_SELECTED_CATEGORY", Context.MODE_PRIVATE).getString(
				PREF_SELECTED_CATEGORY, "");
	}

	public static boolean containsTpClose(Context context, String fileName) {
		AssetManager am = context.getAssets();
		InputStream is;
		try {
			is = am.open("WebResources/" + fileName);
			// Reads the whole asset into one buffer sized by available(), decodes it with the
			// platform default charset and searches only for the literal tp-close anchor prefix.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			String text = new String(buffer);
			if (text.contains("<a href=\"tp-close://")) return true;

		} catch (IOException e) {
			// A missing or unreadable asset is logged and treated as not containing the link.
			e.printStackTrace();
		}

		return false;
	}

	/*
	 * Sets the orientation flag and the width height flags according to the
	 * current display metrics
	 */
	public static void setOrientationAndWidthHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ReaderApplication.width = metrics.widthPixels;
		ReaderApplication.height = metrics.heightPixels;
	}

	/**
	 * A square screen counts as landscape, since equal sides are not greater.
	 */
	public static boolean isPortrait() {
		return ReaderApplication.height > ReaderApplication.width;
	}

	public static String sha1Hash(String toHash) {
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(toHash.getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zero nibbles, so a 160-bit digest can print fewer than 40
			// hex digits; a 39-digit result is padded back to 40 with one zero.
			hash = new BigInteger(1, digest.digest()).toString(16);
			if (hash.length() == 39) hash = "0" + hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Returns null only if the runtime has no SHA-1 provider.
		return hash;
	}

	public static String getEntitlementsToken(Context context) {
		return context.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE).getString("token", "");
	}

	public static void clearEntitlementsToken(Context context) {
		// Clearing stores an empty token, which getEntitlementsToken then returns just as if none
		// had ever been set. Through setEntitlementsToken, Analytics first receives a sign-in with
		// the empty string and then the signout.
		setEntitlementsToken(context, "");
		Analytics.signout();
	}

	public static String setEntitlementsToken(Context context, String token) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("token", token);
		editor.apply();
		// Each store, including the empty one from clearEntitlementsToken, passes the token to
		// Analytics as the user ID.
		Analytics.signinWithUserID(token);
		return token;
	}

	public static Request postRequest(String url, Map<String, String> postData) throws Exception {
		FormEncodingBuilder builder = new FormEncodingBuilder();

		for (Map.Entry<String, String> entry : postData.entrySet()) {
			// Entries with a null key or value are left out of the form; an empty map yields an
			// empty form body.
			if (entry.getKey() != null && entry.getValue() != null) {
				builder.add(entry.getKey(), entry.getValue());
			}
		}

		RequestBody formBody = builder.build();
		return new Request.Builder().url(url).post(formBody).build();
	}

}
