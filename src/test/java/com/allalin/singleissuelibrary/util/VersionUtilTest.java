/*
 * Checks that VersionUtil reads the publisher version and build from the app's settings, and that
 * the version falls back to "1.0" once its key is removed from ReaderApplication.properties.
 */
package com.allalin.singleissuelibrary.util;

import static org.junit.Assert.assertEquals;

import com.allalin.singleissuelibrary.ReaderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionUtilTest {

	@Test
	public void readsVersionFromSettingsWithFallback() {
		assertEquals("7.2", VersionUtil.getTwixlPublisherVersion());
		assertEquals("1", VersionUtil.getTwixlPublisherBuild());
		ReaderApplication.properties.remove("twixlPublisherVersion");
		assertEquals("1.0", VersionUtil.getTwixlPublisherVersion());
	}
}
