package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test-only: stores a push token in the Firebase client, where a token from Firebase's servers would
 * land, so that FirebaseInstanceId.getToken() (and PlistProperties.getPushToken) returns it. No such
 * server can be reached here.
 */
public final class PushTokens {

	private PushTokens() {
	}

	public static void give(String token) throws Exception {
		FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
		Field store = FirebaseInstanceId.class.getDeclaredField("store");
		Field metadata = FirebaseInstanceId.class.getDeclaredField("metadata");
		Method subtype = FirebaseInstanceId.class.getDeclaredMethod("getSubtype");
		store.setAccessible(true);
		metadata.setAccessible(true);
		subtype.setAccessible(true);
		((Store) store.get(null)).saveToken((String) subtype.invoke(iid), Metadata.getDefaultSenderId(FirebaseApp.getInstance()), "*", token,
				((Metadata) metadata.get(iid)).getAppVersionCode());
	}
}
