/*
 * Exposes the settings flag that makes the kiosk add its debug menu entry.
 */
package com.allalin.kiosk.utils;

import com.allalin.singleissuelibrary.extra.PlistProperties;

public class DebugUtil {

	/**
	 * True when tm_settings.plist sets debugMode.
	 */
	public static boolean isDebugMode() {
		return PlistProperties.getBoolean("debugMode");
	}
}
