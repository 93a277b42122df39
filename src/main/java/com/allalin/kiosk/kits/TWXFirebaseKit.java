/*
 * Subscribes the app to the "news" messaging topic, enables automatic token generation, and then
 * fetches the instance ID asynchronously. On success it logs the ID and token and starts a
 * RegisterDeviceTask with the token, the device UUID and the install date. Registration runs only
 * inside the success callback, so a failed lookup registers nothing and nothing retries it.
 */
package com.allalin.kiosk.kits;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.util.DeviceUtil;

public class TWXFirebaseKit {

	public static void performStartupTasks(final Context ctx) {
		// init listener, used to access the instance ID and to register for notifications.
		FirebaseMessaging.getInstance().subscribeToTopic("news");


		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		// Neither the topic subscription nor the auto-init call is awaited before this lookup
		// starts.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String instanceID = instanceIdResult.getId();
				TMLog.i(TWXFirebaseKit.class, "FIREBASE INSTANCE ID: " + instanceID);

				String token = instanceIdResult.getToken();
				TMLog.i(TWXFirebaseKit.class, "FIREBASE INSTANCE TOKEN: " + token);

				// the device is registered only once the firebase instance ID is known
				new RegisterDeviceTask(instanceIdResult.getToken(), DeviceUtil.getUUID(ctx), KioskUtil.getInstallDate(ctx), ctx, false).execute();
			}
		});
	}
}
