/*
 * Gathers device facts: a persistent random id, tablet or phone class, maker and model, GPS
 * support and the GL texture limit. The id is kept in private prefs across launches and the limit
 * in a static field for the process. Each is worked out once, under synchronization, so
 * simultaneous first calls cannot make two ids or run two probes.
 */
package com.allalin.singleissuelibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.TMLog;

public class DeviceUtil {

    private static final String PREFS = "UUID_DB";
    /**
     * A value of 0 means the limit has not been read yet; any later value, the fallback included,
     * is returned as it is.
     */
    private static int maxTextureSize;

    /**
     * The device id sent to the platform: made once, on the first call, and kept in the prefs
     * "UUID_DB" together with the install date (ms) that KioskUtil.getInstallDate reads.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", "");
        // Only a missing id makes a new one, so the install date is written once, together with
        // the id, and never moved.
        if (uuid.isEmpty()) {
            uuid = UUIDUtil.randomUUID();
            // apply() writes to disk later, but the in-memory prefs change at once, so the next
            // call already finds the id.
            prefs.edit().putString("uuid", uuid).putLong("install_date", System.currentTimeMillis()).apply();
        }
        return uuid;
    }

    /**
     * "tablet" when the smallest screen width is 600dp or more, else "phone".
     */
    public static String getDeviceType() {
        return ReaderApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean hasGPSSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * GL_MAX_TEXTURE_SIZE, read once through a small off-screen GL context; 2048, the minimum
     * devices offer, when no context can be made.
     */
    public static synchronized int getMaxTextureSize() {
        if (maxTextureSize > 0) return maxTextureSize;
        // This is set before trying, so an exception or a zero reading leaves 2048 cached and the
        // GL query is never retried.
        maxTextureSize = 2048;
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
            // A 1×1 pbuffer is enough, because a context only has to be current for glGetIntegerv
            // to answer.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            int[] size = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
            if (size[0] > 0) maxTextureSize = size[0];
            // Unbinds and frees the probe's context and surface so the calling thread keeps no GL
            // state from it.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        } catch (RuntimeException | LinkageError e) {
            TMLog.e(DeviceUtil.class, "No GL context for the maximum texture size", e);
        }
        return maxTextureSize;
    }
}
