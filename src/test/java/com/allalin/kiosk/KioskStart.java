/*
 * Holds the launch and wait helpers that the other store tests share, plus one runnable start that
 * prints the store and saves a screenshot. launch prepares the Robolectric environment the way a
 * device would have it and then starts the launcher activity. loaded is the readiness check that
 * idleUntil polls while it advances the main looper and gives background work real time. Native
 * graphics mode makes drawing the decor view produce real pixels for the PNG.
 */
package com.allalin.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the start (README), not a test: the default test run leaves it out. Robolectric
 * builds the app's Application and launches its launcher activity as Android would; this idles
 * until the store has loaded, prints what the screen shows and writes target/kiosk.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h480dp")
public class KioskStart {

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		idleUntil(() -> loaded(activity));
		System.out.println("Store: " + activity.getTitle());
		TextView error = activity.findViewById(R.id.tvKioskError);
		// The error text replaces the grid, so it is printed only when shown.
		if (error.getVisibility() == View.VISIBLE) {
			System.out.println("Error: " + error.getText());
		}
		GridView grid = activity.findViewById(R.id.gvProducts);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			System.out.println("- " + ((TextView) cell.findViewById(R.id.tvPubName)).getText()
					+ " | " + ((TextView) cell.findViewById(R.id.tvPubDateAndStatus)).getText());
		}
		View decor = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view, so the w640dp-h480dp qualifier sets the picture's
		// size.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative to the working directory, and the stream fails if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/kiosk.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/kiosk.png");
	}

	/** Creates the manifest's content providers, then launches the activity it names for MAIN/LAUNCHER. */
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The device's media framework: Robolectric's player plays each file for a second
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Android names each network after its type; Robolectric's leave the name out
		for (NetworkInfo network : context.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			ReflectionHelpers.setField(network, "mTypeName", ConnectivityManager.getNetworkTypeName(network.getType()));
		}
		// Each provider in the manifest is built by class name and created with its own
		// ProviderInfo, so its authority matches what the app queries.
		for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
		}
		// The same intent the home screen would send, so the activity starts with MAIN/LAUNCHER as
		// its action and category.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives create, start, resume and makes the window visible, so the views are laid
		// out when this returns.
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** The store shows its error, or a grid whose covers have all loaded. */
	static boolean loaded(Activity activity) {
		// A shown error counts as done, so a failing load does not make callers wait the full 30
		// s.
		if (activity.findViewById(R.id.tvKioskError).getVisibility() == View.VISIBLE) {
			return true;
		}
		GridView grid = activity.findViewById(R.id.gvProducts);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.ivGridCell)).getDrawable() == null) {
				return false;
			}
		}
		// An empty grid is not loaded: otherwise the cover loop above would pass at once before
		// the adapter fills.
		return grid.getChildCount() > 0;
	}

	/**
	 * Runs the main looper while the app's background tasks work, until the condition has held for
	 * a second (so that the covers' fade-in is over), 30 s at most.
	 */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// held counts consecutive true checks and drops to zero on any false one, so the loop ends
		// after ten in a row or after 300 steps; e.g. true from the fifth step on ends it after
		// the fourteenth. A timeout returns quietly, and callers assert afterwards.
		for (int i = 0, held = 0; i < 300 && held < 10; i++) {
			// Advances the looper's clock by 100 ms, running due main-thread work such as posted
			// results and animations.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			held = condition.getAsBoolean() ? held + 1 : 0;
			// Real time for the app's background threads, whose network calls the looper clock
			// does not drive.
			Thread.sleep(100);
		}
	}
}
