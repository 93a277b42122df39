/*
 * Checks the URLs EntitlementsUtil.urlForAction builds for entitlement requests. With the app's
 * own settings the action is a path segment. With the settings switched to the query style, the
 * action goes in a do parameter, followed by the given name and value. Every URL also carries a
 * uuid, the app's version values and its package name.
 */
package com.allalin.kiosk.entitlements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.allalin.singleissuelibrary.ReaderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntitlementsUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void pathStyleFromShippedSettings() {
		Uri url = Uri.parse(EntitlementsUtil.urlForAction("signin_form", context));
		// The uuid differs per device, so only the part of the URL up to it is compared as text.
		assertTrue(url.toString().startsWith("http://localhost:8765/entitlements/signin_form?uuid="));
		assertEquals("1F3A93", url.getQueryParameter("color"));
		assertEquals("1.1", url.getQueryParameter("app_version"));
		assertEquals("702", url.getQueryParameter("twixl_version"));
		assertEquals(context.getPackageName(), url.getQueryParameter("app_id"));
		// the device id is made once and sent with every request
		assertEquals(url.getQueryParameter("uuid"), Uri.parse(EntitlementsUtil.urlForAction("signin", context)).getQueryParameter("uuid"));
	}

	@Test
	public void queryStyleSendsActionAndPair() {
		// These puts change the shared ReaderApplication.properties map, which urlForAction then
		// reads in place of the shipped settings.
		ReaderApplication.properties.put("entitlementsUrlStyle", "query");
		ReaderApplication.properties.put("entitlementsUrl", "http://localhost:8765/entitlements?x=1");
		// The value "a b@c" comes out form-encoded, the space as + and @ as %40, and it follows
		// the x=1 already in the configured URL.
		Uri url = Uri.parse(EntitlementsUtil.urlForAction("signin", "username", "a b@c", context));
		assertTrue(url.toString().startsWith("http://localhost:8765/entitlements?x=1&do=signin&username=a+b%40c&uuid="));
		assertEquals("android", url.getQueryParameter("platform"));
	}
}
