/*
 * Builds the request URL for an entitlements action, adding the action either as a path segment or
 * as a "do" query parameter depending on the configured URL style. It then appends an optional
 * key/value pair and a fixed set of device and app parameters. Each parameter picks "?" or "&" by
 * whether the URL already contains "?", so a base URL with its own query string is extended rather
 * than broken.
 */
package com.allalin.kiosk.entitlements;

import android.content.Context;

import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EntitlementsUtil {

	public static String urlForAction(String action, Context ctx) {
		// Empty key and value mean "no extra pair", because the check below skips the pair when
		// either one is empty.
		return urlForAction(action, "", "", ctx);
	}

	public static String urlForAction(String action, String key, String value, Context ctx) {
		String url = PlistProperties.getEntitlementsUrl();

		if (PlistProperties.getEntitlementsUrlStyle().equals("path")) {
			url = !url.endsWith("/") ? url + "/" : url;
			url = url + action;
		} else {
			url += (url.contains("?") ? "&" : "?") + "do=" + urlencode(action);
		}

		// add key/value pairs for special cases (ie email/pass or alike).
		if (!key.equalsIgnoreCase("") && !value.equalsIgnoreCase("")) {
			url += (url.contains("?") ? "&" : "?") + urlencode(key) + "=" + urlencode(value);
		}

		// append basic shit for any request to Twixl
		url += (url.contains("?") ? "&" : "?") + urlencode("uuid") + "=" + urlencode(DeviceUtil.getUUID(ctx));
		url += (url.contains("?") ? "&" : "?") + urlencode("deviceModel") + "=" + urlencode(DeviceUtil.getDeviceModel());
		url += (url.contains("?") ? "&" : "?") + urlencode("color") + "=" + urlencode(PlistProperties.getNavigationBarBackgroundColor());
		url += (url.contains("?") ? "&" : "?") + urlencode("app_id") + "=" + urlencode(ctx.getApplicationContext().getPackageName());
		url += (url.contains("?") ? "&" : "?") + urlencode("app_version") + "=" + urlencode(PlistProperties.getAppVersion());
		// The version and ts values are numbers, so they are appended without encoding. ts is
		// whole seconds since the epoch, with the milliseconds dropped by integer division.
		url += (url.contains("?") ? "&" : "?") + urlencode("twixl_version") + "=" + Integer.toString(PlistProperties.twixlVersionAsInt());
		url += (url.contains("?") ? "&" : "?") + urlencode("language") + "=" + urlencode(Locale.getDefault().getLanguage());
		url += (url.contains("?") ? "&" : "?") + urlencode("ts") + "=" + System.currentTimeMillis() / 1000;
		url += (url.contains("?") ? "&" : "?") + urlencode("platform") + "=" + urlencode("android");

		return url;
	}

	/**
	 * URLEncoder uses form encoding, so a space becomes "+". If UTF-8 were unsupported, the
	 * exception is only printed and the value becomes "".
	 */
	private static String urlencode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
}
