/*
 * Makes a test's app pass the PDF SDK's licence check. It also drops the static Picasso and
 * page-handler singletons by reflection, so the next app that starts builds and registers its own.
 * Tests set this class as their application and call allow(false) after each test, closing the
 * check and clearing the singletons again.
 */
package com.allalin.pdflibrary;

import com.allalin.kiosk.KioskApplication;
import com.allalin.pdflibrary.handler.TWXPicassoHandler;
import com.foxit.sdk.common.Library;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app as the manifest starts it, behind the PDF SDK's licence check: the test's own call lets
 * it in before the app registers its PDF page handler.
 */
public class LicensedApplication extends KioskApplication {

    @Override
    public void onCreate() {
        // The check must be open before super.onCreate, because that is where the page handler
        // gets registered.
        allow(true);
        super.onCreate();
    }

    /**
     * Opens or closes the check for the apps that tests start next. An app registers the PDF page
     * handler once, as a process does, so the handler and Picasso singleton of an earlier app go.
     */
    public static void allow(boolean allowed) {
        Library.allowForTest(allowed);
        // If either field is renamed or gone, the reflective lookup fails and the test stops here
        // with an IllegalStateException.
        try {
            forget(Picasso.class.getDeclaredField("singleton"));
            forget(TWXPicassoHandler.class.getDeclaredField("handler"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(Field field) throws IllegalAccessException {
        field.setAccessible(true);
        // The target object is null because both fields are static.
        field.set(null, null);
    }
}
