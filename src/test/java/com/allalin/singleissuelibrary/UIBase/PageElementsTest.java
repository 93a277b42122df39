/*
 * Robolectric tests that open the reader on the sample publication and then drive the first page's
 * elements, checking what each one changes. The elements are page links, web links, sounds, the
 * autoplay movie and its full-screen player, image sequences and a sound area. Each test gets a
 * fresh reader from setUp through openSample, which also clears the static state of UISound,
 * ReaderApplication and FileLocator left by earlier tests. openSample, idle and tap are static and
 * package-visible, so other tests can build the same reader. idle advances the paused main
 * looper's clock, and every delayed effect, such as autoplay, frame changes or media position, is
 * only checked after it.
 */
package com.allalin.singleissuelibrary.UIBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.MovieFullScreen;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.imagesequence.UIImageSequence;
import com.allalin.singleissuelibrary.UIBase.movie.MovieArea;
import com.allalin.singleissuelibrary.core.ArticleScrollview;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Sound;
import com.allalin.singleissuelibrary.model.TMButton;
import com.allalin.singleissuelibrary.webbrowser.TMWebBrowserActivity;
import com.squareup.picasso.PicassoProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The elements on the first page of the sample publication, in the reader as the store opens it.
 * Robolectric's media player stands in for the device's; it calls back "prepared" inside
 * prepare(), where a device does so afterwards, so the tests make that call for a sound.
 */
@RunWith(RobolectricTestRunner.class)
public class PageElementsTest {

    /**
     * A new activity for every test, assigned in setUp; the tests reach the page's views and the
     * pager through it.
     */
    private TwixlReaderAndroidActivity reader;

    @Before
    public void setUp() throws Exception {
        reader = openSample();
    }

    /**
     * The reader on the sample publication, installed where a download puts it.
     */
    static TwixlReaderAndroidActivity openSample() throws Exception {
        // Runs every AsyncTask body synchronously on the calling thread, so the publication is
        // parsed and laid out before setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Creates Picasso's provider by hand so that Picasso has its context when the page's
        // images load.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        // Every media source reports a 100000 ms duration and no preparation delay; the
        // full-screen test's remaining-time text is derived from this duration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The kiosk folder and the .sample name here must match the appType and appPath extras
        // below, or the reader finds no publication.
        FileUtils.copyDirectory(new File("stubs/platform/content/sample/publication"),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "kiosk/.sample/publication"));
        // Clears static state cached by a previous test's reader, since Robolectric reuses these
        // classes across tests.
        ReaderApplication.reset();
        FileLocator.reset();
        // No sound or playlist is left over from an earlier test
        UISound.audiostream = null;
        UISound.mSound = null;
        UIBackgroundMusic.pageChanged(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class)
                .putExtra("appType", "kiosk").putExtra("appPath", ".sample");
        // setup() takes the activity through create, start and resume to visible; idle(0) then
        // runs only the main-looper work that is already due.
        TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
        idle(0);
        return reader;
    }

    /**
     * Moves the paused looper's clock forward by millis and runs every task due by then; with 0 it
     * only drains what is already queued.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A finger's tap at x, y in the view, sent through the window, down at the given time.
     */
    static void tap(Activity activity, View view, float x, float y, long down) {
        // The offsets are relative to the view, so they are shifted by the view's window position,
        // because the activity routes the events from the window's root.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // The up comes 10 ms after the down at the same spot, so the pair reads as a tap and not a
        // drag or long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
    }

    private View element(String tag) {
        // Page elements are tagged with their image path or an id such as movie1; findViewWithTag
        // returns the first match in the page container, or null.
        return reader.getInteractiveContainer().findViewWithTag(tag);
    }

    private int musicButton() {
        ImageButton indicator = reader.findViewById(R.id.bBackgroundMusicIndicator);
        // Robolectric's shadow records which drawable resource the indicator's image was created
        // from, so the play and pause states can be told apart by id.
        return shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    private View controls(MovieArea movie) {
        // The play/pause button's parent is the movie's control bar, whose visibility shows
        // whether the movie is running.
        return (View) movie.findViewById(R.id.ibPlayPause).getParent();
    }

    @Test
    public void aTapOnAnEmptyPartOfThePageShowsTheTopBarAndAnotherHidesIt() {
        View bar = reader.findViewById(R.id.rlTopbar);
        // One point in page units, scaled by ReaderApplication.scale into pixels and used for both
        // x and y, so the tap lands away from every element.
        float corner = (float) (740 * ReaderApplication.scale);
        tap(reader, reader.getInteractiveContainer(), corner, corner, SystemClock.uptimeMillis());
        // Lets the work the tap posts on the main looper run before the bar's visibility is read;
        // the second tap toggles it back.
        idle(500);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(reader, reader.getInteractiveContainer(), corner, corner, SystemClock.uptimeMillis());
        idle(500);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void buttonsShowTheirClickImageAndFollowTheirPageLinkAndWebLink() {
        TMButton link = reader.getCurrentPageObject().getButtons().get(0);
        // The link is tapped through its normal image; afterwards the reader is on article 1, and
        // the normal image is hidden because the click image replaced it.
        tap(reader, element(link.getNormal()), 5, 5, SystemClock.uptimeMillis());
        idle(0);
        assertEquals(1, ReaderApplication.currentArticle);
        assertFalse(link.normalIsVisible());

        // Returns to the first page, because the page link moved the pager away from the web link
        // button.
        reader.myPager.setCurrentItem(0);
        idle(0);
        element("images/button_weblink.png").performClick();
        // getNextStartedActivity takes the intent the web link started; the target class and the
        // url extra show where it leads.
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(TMWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.example.com/", browser.getStringExtra("url"));
    }

    @Test
    public void aSoundPlaysPausesResumesStopsAndPlaysAgainWhileTheMusicWaits() {
        View sound = element("images/button_sound.png");
        sound.performClick();
        shadowOf(UISound.audiostream).invokePreparedListener();
        assertTrue(UISound.audiostream.isPlaying());
        // While a sound plays, the background-music indicator shows its play image, meaning the
        // music waits to resume.
        assertEquals(R.drawable.bg_music_play, musicButton());

        // The same button pauses and then resumes the same player; no new player is made, so no
        // prepared call is needed.
        sound.performClick();
        assertFalse(UISound.audiostream.isPlaying());
        sound.performClick();
        assertTrue(UISound.audiostream.isPlaying());

        element("images/button_sound_stop.png").performClick();
        // Stop drops the player entirely, so the next click builds a new one, and that one must be
        // prepared again.
        assertEquals(null, UISound.audiostream);
        sound.performClick();
        shadowOf(UISound.audiostream).invokePreparedListener();
        assertTrue(UISound.audiostream.isPlaying());
    }

    @Test
    public void aSoundThatIsStoppedOrReplacedReleasesItsPlayer() {
        View sound = element("images/button_sound.png");
        sound.performClick();
        // The player is kept in a local, because stop or replacement changes UISound.audiostream
        // and the old instance must still be inspected.
        MediaPlayer player = UISound.audiostream;
        shadowOf(player).invokePreparedListener();
        element("images/button_sound_stop.png").performClick();
        // END is the shadow's state after release(), so stopping frees the player and does not
        // just pause it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        sound.performClick();
        player = UISound.audiostream;
        shadowOf(player).invokePreparedListener();
        // A movie's start stops the sound
        element("images/button_movie.png").performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        Sound beep = reader.getCurrentPageObject().getSounds().get(0);
        // The third argument is a delay: 0 here, while the delayed-sound test passes 1 for a
        // one-second wait.
        UISound.createAudio(reader, beep, 0);
        player = UISound.audiostream;
        shadowOf(player).invokePreparedListener();
        Sound other = new Sound();
        other.setUrl(beep.getUrl());
        // A second Sound with the same url is a different object, and loading it still releases
        // the earlier player.
        UISound.createAudio(reader, other, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aDelayedSoundDoesNotStartASoundLoadedInItsStead() throws Exception {
        Sound beep = reader.getCurrentPageObject().getSounds().get(0);
        Sound delayed = new Sound();
        delayed.setUrl(beep.getUrl());
        // Queues the sound to start after one second; the player is prepared at once, but playback
        // waits for the delay.
        UISound.createAudio(reader, delayed, 1);
        shadowOf(UISound.audiostream).invokePreparedListener();
        // Before its second is up, another sound is played and paused
        UISound.createAudio(reader, beep, 0);
        shadowOf(UISound.audiostream).invokePreparedListener();
        // Calling createAudio again with the very same Sound object pauses it, as the repeated
        // clicks in the sound test do.
        UISound.createAudio(reader, beep, 0);
        // Real time passes here, not looper time, and 1500 ms is beyond the one-second delay; the
        // paused sound must still not be playing.
        Thread.sleep(1500);
        assertFalse(UISound.audiostream.isPlaying());
    }

    @Test
    public void onAPageWithoutMusicTheMusicButtonStaysClearedWhenTheReaderPausesItIsTappedOrASoundEnds() {
        // A sound that pauses the music plays on into the next article, which has no music
        element("images/button_sound.png").performClick();
        shadowOf(UISound.audiostream).invokePreparedListener();
        // Moves to the next article while the sound keeps playing; that article has no playlist,
        // so the indicator has no image.
        reader.myPager.setCurrentItem(1);
        idle(0);
        ImageButton indicator = reader.findViewById(R.id.bBackgroundMusicIndicator);
        assertNull(indicator.getDrawable());
        // Runs only onPause, then the tap and the completion callback follow; none of them may
        // give the indicator an image again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        assertNull(indicator.getDrawable());
        indicator.performClick();
        assertNull(indicator.getDrawable());
        shadowOf(UISound.audiostream).invokeCompletionListener();
        assertNull(indicator.getDrawable());
    }

    @Test
    public void theAutoplayMovieStartsOnItsPageAndStopsWhenThePageChanges() {
        MovieArea movie = (MovieArea) element("movie1");
        // Visible controls right after setup show that the autoplay movie started without a tap,
        // and the play icon shows the music is waiting.
        assertEquals(View.VISIBLE, controls(movie).getVisibility());
        assertEquals(R.drawable.bg_music_play, musicButton());

        ((ArticleScrollview) reader.getItemAt(0)).next(false);
        assertEquals(View.INVISIBLE, controls(movie).getVisibility());
        assertEquals(R.drawable.bg_music_pause, musicButton());
    }

    @Test
    public void fullScreenContinuesAtTheInlinePositionWithWorkingControls() {
        MovieArea inline = (MovieArea) element("movie1");
        // The shadow player's position follows the looper clock, so 65 s of idling puts the inline
        // movie about 65000 ms in.
        idle(65000);
        inline.findViewById(R.id.ibFullscreen).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        // The started intent carries the Movie model (id 1, tagged movie1) and the inline position
        // at which full screen should resume.
        assertEquals(1, ((Movie) intent.getSerializableExtra("Movie")).getId());
        int position = intent.getIntExtra("position", 0);
        assertTrue(position >= 65000);

        MovieFullScreen player = Robolectric.buildActivity(MovieFullScreen.class, intent).setup().get();
        // Robolectric has no real surface, so the callback is invoked by hand to make the
        // full-screen player attach and start.
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        idle(0);
        assertTrue(player.mMediaPlayer.isPlaying());
        // The position is compared with at least, not equality, since playback may have moved on
        // past the handed-over position.
        assertTrue(player.mMediaPlayer.getCurrentPosition() >= position);

        player.findViewById(R.id.ibPlayPause).performClick();
        assertFalse(player.mMediaPlayer.isPlaying());
        SeekBar seekbar = player.findViewById(R.id.sbSeekbar);
        // Dragging shows the elapsed time (here still where the player was) as elapsed
        shadowOf(seekbar).getOnSeekBarChangeListener().onProgressChanged(seekbar, 66000, true);
        // Worked example: the shown time is the player's 65000 ms, so 1:05, and the remaining time
        // is 100000 − 65000 = 35000 ms, so −0:35.
        assertEquals("1:05", ((TextView) player.findViewById(R.id.tvProgressCurrent)).getText().toString());
        assertEquals("-0:35", ((TextView) player.findViewById(R.id.tvProgressLeft)).getText().toString());
        // The seek to 66000 only lands once the looper runs; until then the player keeps its old
        // position.
        idle(0);
        assertEquals(66000, player.mMediaPlayer.getCurrentPosition());

        player.findViewById(R.id.ibFullscreen).performClick();
        // In full screen the same button closes the player and sets a flag on the reader telling
        // it that it returns from full screen.
        assertTrue(player.isFinishing());
        assertTrue(reader.fromFullScreen);
    }

    @Test
    public void fullScreenFitsAPortraitVideoInALandscapeScreen() {
        element("movie1").findViewById(R.id.ibFullscreen).performClick();
        // The screen size is set after the click but before the player is built, so the
        // full-screen layout reads 640×360.
        ReaderApplication.width = 640;
        ReaderApplication.height = 360;
        MovieFullScreen player = Robolectric.buildActivity(MovieFullScreen.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        View video = ((ViewGroup) player.findViewById(R.id.videoRelLayout)).getChildAt(0);
        // smaller than the screen, then wider than it
        for (int videoWidth : new int[]{180, 720}) {
            // Heights are 16/9 of the width: 180 gives 320 and 720 gives 1280, both portrait;
            // fitting the 360 height gives 360 × 9 / 16 = 202.5, truncated to 202.
            player.onVideoSizeChanged(player.mMediaPlayer, videoWidth, videoWidth * 16 / 9);
            assertEquals(202, video.getLayoutParams().width);
            assertEquals(360, video.getLayoutParams().height);
        }
    }

    // The frames are 32, 40 and 48 pixels wide, which tells them apart
    private int frameWidth(UIImageSequence sequence) {
        // Reads the width of the bitmap now shown, which identifies which frame is on screen.
        return ((BitmapDrawable) sequence.imageSequenceView.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void anImageSequenceAutoplaysAndAnotherScrubsWithADrag() {
        RelativeLayout page = reader.getInteractiveContainer();
        UIImageSequence autoplay = null;
        UIImageSequence scrub = null;
        // The first image sequence in child order is taken as the autoplay one and the last as the
        // scrubbed one.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof UIImageSequence) {
                if (autoplay == null) {
                    autoplay = (UIImageSequence) page.getChildAt(i);
                } else {
                    scrub = (UIImageSequence) page.getChildAt(i);
                }
            }
        }
        // The autoplay sequence changes frame every 500 ms: after 500 ms it shows the second frame
        // (40 wide), after 1000 ms the third (48).
        idle(500);
        assertEquals(40, frameWidth(autoplay));
        idle(500);
        assertEquals(48, frameWidth(autoplay));

        // 300 units for 3 frames: a drag of 150 to the left shows the second frame
        long time = SystemClock.uptimeMillis();
        View view = scrub.imageSequenceView;
        // These events go straight to the sequence's own view, so x and y are local: 200 down to
        // 50 is the 150-unit leftward drag.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50, 50, 0));
        assertEquals(40, frameWidth(scrub));
    }

    /** How many files whose path holds name this process has open, as Linux lists them. */
    static int openFiles(String name) {
        int count = 0;
        // Each entry is a symbolic link to the file the descriptor holds open, so its target path
        // is matched against name.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between listing and reading its link; that throws, and
                // the entry is then not counted.
                if (Files.readSymbolicLink(fd.toPath()).toString().contains(name)) {
                    count++;
                }
            } catch (IOException closed) {
                // closed while listed
            }
        }
        return count;
    }

    @Test
    public void anImageSequenceClosesTheFramesItReads() {
        // After 1500 ms the autoplay sequence has gone through all three frames, so every frame
        // file it read should be closed again.
        idle(1500);
        assertEquals(0, openFiles("sequence/frame_"));
    }

    @Test
    public void aTapOnASoundsAreaPlaysIt() {
        RelativeLayout page = reader.getInteractiveContainer();
        View area = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            // The sound area is a plain View, so an exact class match excludes every subclass; if
            // several match, the last one is used.
            if (page.getChildAt(i).getClass() == View.class) {
                area = page.getChildAt(i);
            }
        }
        // Where the area shows, in the article's scroll view
        View article = reader.getItemAt(0);
        // The area's position in the page, plus the page's offset in the article, minus the
        // article's vertical scroll, gives coordinates local to the article view; the 5 pixels put
        // the tap inside the area.
        float x = page.getLeft() + area.getLeft() + 5;
        float y = page.getTop() + area.getTop() + 5 - article.getScrollY();
        long time = SystemClock.uptimeMillis();
        article.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        article.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
        // UISound.mSound holds the last sound played; its id shows that the tap played the area's
        // sound.
        assertEquals(2, UISound.mSound.getId());
    }
}
