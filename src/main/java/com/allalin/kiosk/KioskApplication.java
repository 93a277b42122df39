package com.allalin.kiosk;

import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;

import com.localytics.android.Localytics;
import com.allalin.kiosk.utils.DebugUtil;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.PlistProperties;

public class KioskApplication extends ReaderApplication {
	public static String rootKey =
		BuildConfig.DEBUG ? "YOUR_ROOT_KEY":"YOUR_ROOT_KEY";


	@Override
	public void onCreate() {
		super.onCreate();
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		// Analytics and push are set up only when a Localytics key is configured. With an empty
		// key, neither is integrated.
		if (!PlistProperties.getLocalyticsKey().isEmpty()) {
			if (DebugUtil.isDebugMode()) {
				Localytics.setLoggingEnabled(true);
			}
			// Push is enabled only after integration, so it stays off whenever no key is set.
			Localytics.integrate(this, PlistProperties.getLocalyticsKey());
			Localytics.setPushDisabled(false);
		}

		StrictMode.setVmPolicy(
			new StrictMode.VmPolicy.Builder()
				.build());	// Nothing / clear. This is the "accept all" rule

	}
}
