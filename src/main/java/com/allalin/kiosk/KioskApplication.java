package com.allalin.kiosk;

import android.content.IntentFilter;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.localytics.android.Localytics;
import com.allalin.kiosk.analytics.AnalyticsReceiver;
import com.allalin.kiosk.analytics.TMAnalytics;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;
import com.allalin.kiosk.kits.TWXFirebaseKit;
import com.allalin.kiosk.utils.DebugUtil;
import com.allalin.singleissuelibrary.Analytics;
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

		// The reader's analytics broadcasts are stored by the provider and uploaded now and
		// every ten minutes.
		TMAnalyticsContentProvider.init(getPackageName());
		LocalBroadcastManager.getInstance(this).registerReceiver(new AnalyticsReceiver(), new IntentFilter(Analytics.TM_ANALYTICS_SCHEME));
		TMAnalytics.setup(this);
		TMAnalytics.dispatch(this, false);
		// FirebaseInitProvider does this first on a device; a host that runs no providers needs it.
		FirebaseApp.initializeApp(this);
		TWXFirebaseKit.performStartupTasks(this);

		StrictMode.setVmPolicy(
			new StrictMode.VmPolicy.Builder()
				.build());	// Nothing / clear. This is the "accept all" rule

	}
}
