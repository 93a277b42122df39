/*
 * Checks that TWXMap.encodeAsQueryString builds a query string that Uri can parse back. The
 * password is masked, the log value is replaced, and a null map gives an empty string.
 */
package com.allalin.kiosk.IAP.util;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TWXMapTest {

	@Test
	public void masksPasswordAndOmitsLog() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("app_key", "k 1");
		params.put("Password", "secret");
		params.put("log", "very long log");
		// Parsing with Uri proves the space in "k 1" was escaped and decodes back unchanged.
		Uri query = Uri.parse("http://x/?" + TWXMap.encodeAsQueryString(params));
		assertEquals("k 1", query.getQueryParameter("app_key"));
		assertEquals("******", query.getQueryParameter("Password"));
		assertEquals("<omitted>", query.getQueryParameter("log"));
		assertEquals("", TWXMap.encodeAsQueryString(null));
	}
}
