/*
 * Exercises KioskUtil's stored values and hash inside the Robolectric application context. It
 * covers the entitlements token round trip, a SHA-1 over a single non-ASCII character, and the
 * install date that only appears once DeviceUtil creates the device id.
 */
package com.allalin.kiosk.IAP.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.allalin.singleissuelibrary.util.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storesAndClearsEntitlementsToken() {
		// With no token stored, the getter gives an empty string, not null, and the setter returns
		// the value it stored.
		assertEquals("", KioskUtil.getEntitlementsToken(context));
		assertEquals("tok1", KioskUtil.setEntitlementsToken(context, "tok1"));
		assertEquals("tok1", KioskUtil.getEntitlementsToken(context));
		KioskUtil.clearEntitlementsToken(context);
		assertEquals("", KioskUtil.getEntitlementsToken(context));
	}

	@Test
	public void sha1HashesEveryByteOfTheString() {
		assertEquals("bf15be717ac1b080b4f1c456692825891ff5073d", KioskUtil.sha1Hash("\u00e9"));
	}

	@Test
	public void installDateIsStoredWithTheDeviceId() {
		// Zero before any device id exists; the date is written when DeviceUtil.getUUID runs, not
		// on this read.
		assertEquals(0, KioskUtil.getInstallDate(context));
		long before = System.currentTimeMillis();
		DeviceUtil.getUUID(context);
		assertTrue(KioskUtil.getInstallDate(context) >= before);
	}
}
