/*
 * Builds a URL-encoded query string from a map for logging. Password values are replaced by
 * asterisks of the same length, and log values by a placeholder.
 */
package com.allalin.kiosk.IAP.util;

import android.net.Uri;

import java.util.Map;

public final class TWXMap {

	private TWXMap() {
	}

	public static String encodeAsQueryString(Map<String, String> params) {
		if (params != null) {
			// The localhost base only gives the Uri builder something to append to; just the
			// encoded query part is returned.
			Uri.Builder builder = Uri.parse("http://localhost").buildUpon();

			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey().equalsIgnoreCase("password")) {
					String mask = new String(new char[entry.getValue().length()]).replace("\0", "*");
					builder.appendQueryParameter(entry.getKey(), mask);
				}

				else if (entry.getKey().equalsIgnoreCase("log")) {
					builder.appendQueryParameter(entry.getKey(), "<omitted>");
				} else {
					builder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
			}
			return builder.build().getEncodedQuery();
		}
		// A null map gives an empty string.
		return "";
	}
}
