/*
 * Gives the kiosk root folder path, marking the app type as kiosk before asking FileLocator for
 * the path of an empty URL.
 */
package com.allalin.kiosk;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.model.Publication;

public class KioskLocation {
	public static KioskActivity kioskActivity;

	public static String getKioskRootFolder() {
		ReaderApplication.appType = Publication.Type.kiosk;
		// Determine where to store the kiosk / directory
		return FileLocator.getPathForUrl("",kioskActivity, 0,0,0,false).toString();
	}
}
