/*
 * Plays one Movie full screen in a TextureView, with a bar of playback controls along the bottom
 * edge. onCreate reads the movie and start position from the intent or from saved state, then
 * builds the TextureView and the controls. Playback starts only when the view's surface is ready:
 * onSurfaceTextureAvailable then picks a source from a web URL, the app assets or a local file. A
 * repeating CountDownTimer ticks every 300 ms to record startPos and refresh the labels and seek
 * bar, and hides the controls every 5 s. onVideoSizeChanged scales the view to keep the video's
 * aspect ratio, and cleanupActivity cancels the timer and releases the player on each way out.
 */
package com.allalin.singleissuelibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Publication;

import java.io.File;

public class MovieFullScreen extends Activity implements TextureView.SurfaceTextureListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Null until the surface is ready and a source has loaded, and null again after
     * cleanupActivity, which is why the click and seek handlers check it before use.
     */
    public MediaPlayer mMediaPlayer;
    private TextureView mTextureView;
    private Activity mActivity;
    private RelativeLayout videocontrols, movieRelLayout;
    /**
     * Layout ids for the control views, filled by setIds before initMovieControls looks them up
     * inside the inflated bar.
     */
    private int rsbSeekbar, rtvProgressCurrent, rtvProgressLeft, ribPlayPause, ribFullscreen;
    private SeekBar seekbar;
    /**
     * Drives both the progress refresh and the auto-hide of the controls; pausing or dragging the
     * seek bar cancels it, which also stops the auto-hide.
     */
    protected CountDownTimer timer;
    private Movie mMovie;
    /**
     * Semi-transparent grey: alpha 60 of 255, so roughly a quarter opaque.
     */
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);
    public int MOVIE_CONTROLS_HEIGHT;
    private int screenWidth;
    private int screenHeight;
    /**
     * Playback position in milliseconds. Taken from the intent or saved state at start, updated on
     * every timer tick, and used by seekTo when the player is built.
     */
    private int startPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TMLog.ed(getClass(), "onCreate");
        setContentView(R.layout.movie_fullscreen);
        screenWidth = ReaderApplication.getScreenWidth();
        screenHeight = ReaderApplication.getScreenHeight();
        // Bar height is 40 scaled by ReaderApplication.screenDensity, so with a density of 2 it is
        // 80 px; initMovieControls uses it for both the bar size and its top margin.
        MOVIE_CONTROLS_HEIGHT = (int) (40 * ReaderApplication.screenDensity);

        // Must run before initMovieControls, which looks up its views through these id fields.
        setIds();

        mActivity = this;

        RelativeLayout relLayout = findViewById(R.id.relLayout);
        movieRelLayout = findViewById(R.id.videoRelLayout);

        Intent intent = getIntent();
        mMovie = (Movie) intent.getSerializableExtra("Movie");
        // A fresh launch starts at the intent's "position" extra (0 if absent); a recreation after
        // rotation resumes from the value saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            startPos = intent.getIntExtra("position", 0);
        } else {
            startPos = savedInstanceState.getInt("startPos");
        }

        // The TextureView is created in code and registered as its own surface listener; the media
        // player is only built once onSurfaceTextureAvailable fires.
        mTextureView = new TextureView(this);
        mTextureView.setSurfaceTextureListener(this);
        movieRelLayout.addView(mTextureView);

        initMovieControls(relLayout);

        // Analytics uses the numeric movie id when no analytics name is set, otherwise the name.
        if(TextUtils.isEmpty(mMovie.getAnalyticsName())) {
            Analytics.trackPageView(false, new String[]{"movie", String.valueOf(mMovie.getId())});
        } else {
            Analytics.trackPageView(false, new String[]{"movie", mMovie.getAnalyticsName()});
        }

        // When return to frame, there's another implementation to closing the movie.
        if (!mMovie.isReturnToPosterFrame()) {
            addCloseButton(relLayout);
        }

        // Tapping anywhere on the video area shows or hides the control bar.
        movieRelLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleMovieControls();
            }
        });
    }

    /**
     * Adds a close button
     *
     * @param relLayout The layout to add the button to
     */
    private void addCloseButton(RelativeLayout relLayout){
        TMLog.ed(getClass(), "addCloseButton");
        Drawable closeIcon = mActivity.getResources().getDrawable(R.drawable.button_close);

        ImageView buttonClose = new ImageView(mActivity);
        buttonClose.setImageDrawable(closeIcon);
        buttonClose.setTag("closeview");
        // A 30 x 30 icon scaled by screen density, with a 5 px margin at the top-left corner.
        RelativeLayout.LayoutParams paramClose = new RelativeLayout.LayoutParams(
                (int) (30 * ReaderApplication.screenDensity),
                (int) (30 * ReaderApplication.screenDensity));
        paramClose.setMargins(5, 5, 0, 0);

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleanup runs before finish so the timer stops and the player is released right
                // away instead of waiting for onDestroy.
                cleanupActivity();
                finish();
            }
        });
        relLayout.addView(buttonClose, paramClose);
    }

    /**
     * Called when the activity is going to be destroyed due to reconfiguration.
     * @param outState Bundle that stores the startPos
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        TMLog.ed(getClass(), "onSaveInstanceState");

        // Save the startPos in case there's a reconfiguration (rotate)
        // This way the startPos won't reset to zero.
        outState.putInt("startPos", startPos);
        // startPos is written before the super call; its value is the position from the last timer
        // tick, so it can trail real playback by up to 300 ms.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        TMLog.ed(getClass(), "onBackPressed");
        cleanupActivity();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy(){
        TMLog.ed(getClass(), "onDestroy");
        cleanupActivity();
        super.onDestroy();
    }

    /**
     * Reached from the close button, the exit-fullscreen button, back, onDestroy and movie
     * completion, so it often runs twice; setting mMediaPlayer to null makes a second call skip
     * the release. The readeractivity flag is set before anything else.
     */
    private void cleanupActivity() {
        TMLog.ed(getClass(), "cleanupActivity");
        ReaderApplication.readeractivity.fromFullScreen = true;
        if (timer != null) timer.cancel();
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    public void initMovieControls(RelativeLayout relLayout) {
        TMLog.ed(getClass(), "initMovieControls");
        // The bar is placed at the bottom by a top margin of screenHeight minus its height; with a
        // 1920 px screen and an 80 px bar the margin is 1840.
        videocontrols = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.video, null);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(screenWidth, MOVIE_CONTROLS_HEIGHT);
        param.setMargins(0, screenHeight - MOVIE_CONTROLS_HEIGHT, 0, 0);
        videocontrols.setLayoutParams(param);
        videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
        videocontrols.setTag("videocontrols");

        final TextView tvProgressCurrent = videocontrols.findViewById(rtvProgressCurrent);
        final TextView tvProgressLeft = videocontrols.findViewById(rtvProgressLeft);
        final ImageButton ibPlayPause = videocontrols.findViewById(ribPlayPause);
        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mMediaPlayer == null){
                    return;
                }
                // Play/pause swaps the icon and starts or cancels the timer together with the
                // player, so the labels freeze and the bar stops auto-hiding while paused.
                if (!mMediaPlayer.isPlaying()) {
                    ibPlayPause.setImageResource(R.drawable.ic_pause);
                    mMediaPlayer.start();
                    timer.start();
                } else {
                    ibPlayPause.setImageResource(R.drawable.ic_play);
                    mMediaPlayer.pause();
                    timer.cancel();
                }

            }
        });


        seekbar = videocontrols.findViewById(rsbSeekbar);
        // At onCreate the player is not yet built, so the max is set later in
        // onSurfaceTextureAvailable or on the first tick that finds it below 1.
        if(mMediaPlayer != null){
            seekbar.setMax(mMediaPlayer.getDuration());
        }
        seekbar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        TMLog.ed(getClass(), "onStopTrackingTouch");
                        if(mMediaPlayer == null){
                            return;
                        }

                        // Dragging cancelled the timer in onProgressChanged; it is restarted only
                        // if the movie is still playing.
                        if (mMediaPlayer.isPlaying()) {
                            timer.start();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; programmatic setProgress calls from the
                        // timer pass fromUser false and are ignored here.
                        if (fromUser) {
                            timer.cancel();
                            if(mMediaPlayer == null){
                                return;
                            }

                            mMediaPlayer.seekTo(progress);
                            // Integer division truncates to whole seconds before formatting:
                            // 125400 ms gives 125 s, shown as "2:05".
                            double cur = mMediaPlayer.getCurrentPosition() / 1000;
                            // in seconds
                            int curmin = (int) (cur / 60);
                            int cursec = (int) (cur % 60);

                            tvProgressCurrent.setText(curmin + (cursec < 10 ? ":0" : ":") + cursec);

                        }

                    }
                }
        );


        // 5000 ms countdown with a 300 ms tick: onTick refreshes the display, and onFinish hides
        // the bar and restarts the countdown, so ticking goes on for as long as playback does.
        timer = new CountDownTimer(5000, 300) {

            public void onTick(long millisUntilFinished) {
                startPos = mMediaPlayer.getCurrentPosition();

                double cur = mMediaPlayer.getCurrentPosition() / 1000;
                // in seconds
                int curmin = (int) (cur / 60);
                int cursec = (int) (cur % 60);

                tvProgressCurrent.setText(curmin + (cursec < 10 ? ":0" : ":") + cursec);

                // Remaining time is whole seconds of duration minus current: a 200000 ms movie at
                // 125 s shows "-1:15".
                double curneg = mMediaPlayer.getDuration() / 1000 - cur;
                // in seconds
                int curnegmin = (int) (curneg / 60);
                int curnegsec = (int) (curneg % 60);
                tvProgressLeft.setText("-" + curnegmin + (curnegsec < 10 ? ":0" : ":") + curnegsec);

                // A max below 1 means the duration was not known when the bar was set up, so this
                // tick sets it and the next one starts moving the thumb.
                if (seekbar.getMax() < 1) {
                    seekbar.setMax(mMediaPlayer.getDuration());
                } else {
                    seekbar.setProgress(mMediaPlayer.getCurrentPosition());
                }

                // Change media button when movie is playing / paused
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    if (mMediaPlayer.isPlaying()) {
                        ibPlayPause.setImageResource(R.drawable.ic_pause);
                    } else {
                        ibPlayPause.setImageResource(R.drawable.ic_play);
                    }
                }
            }

            public void onFinish() {
                TMLog.ed(getClass(), "onFinish");
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    videocontrols.setVisibility(View.INVISIBLE);
                }
                // Cancel before start restarts the countdown from a full 5 s.
                timer.cancel();
                timer.start();

            }
        };

        // This button leaves full-screen mode by closing the activity, the same way the close
        // button does.
        final ImageButton ibFullscreen = videocontrols.findViewById(ribFullscreen);
        ibFullscreen.setTag("fullscreen");
        ibFullscreen.setImageResource(R.drawable.ic_fullscreen_exit);
        ibFullscreen.setEnabled(true);
        ibFullscreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cleanupActivity();
                finish();
            }
        });

        relLayout.addView(videocontrols);

    }

    /**
     * Toggles the movie controls visibility
     */
    private void toggleMovieControls() {
        TMLog.ed(getClass(), "toggleMovieControls");
        if (videocontrols.getVisibility() == View.VISIBLE) {
            videocontrols.setVisibility(View.INVISIBLE);
        } else {
            videocontrols.setVisibility(View.VISIBLE);
        }
    }

    private void setIds() {
        TMLog.ed(getClass(), "setIds");
        rsbSeekbar = R.id.sbSeekbar;
        rtvProgressCurrent = R.id.tvProgressCurrent;
        rtvProgressLeft = R.id.tvProgressLeft;
        ribPlayPause = R.id.ibPlayPause;
        ribFullscreen = R.id.ibFullscreen;
    }

    // Called when the SurfaceTexture is available for the MediaPlayer to draw a video on.
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        TMLog.ed(getClass(), "onSurfaceTextureAvailable");
        Surface surface = new Surface(surfaceTexture);

        // Make sure the mediaplayer is set up accordingly
        try {
            // A player left over from an earlier surface is reset and dropped so that a new one is
            // built for this surface.
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer = null;
            }
            // Web URLs are streamed; MediaPlayer.create prepares synchronously and returns null on
            // failure, which leads to the "Failed to play movie" toast.
            if(mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://")){
                mMediaPlayer = MediaPlayer.create(this, Uri.parse(mMovie.getUrl()));
            } else {
                if (ReaderApplication.appType == Publication.Type.magazine) {
                    // In magazine apps a relative movie URL is read from the bundled assets under
                    // "magazine/"; prepare() blocks until the player is ready.
                    AssetFileDescriptor afd = ReaderApplication.getAppContext().getAssets().openFd("magazine/" + mMovie.getUrl());
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mMediaPlayer.prepare();
                } else {
                    File videoFile = FileLocator.getPathForUrl(mMovie.getUrl(), mActivity, 0, 0, 0, false);
                    // When the local file is missing the method returns early with a toast,
                    // leaving mMediaPlayer null so the controls do nothing.
                    if (!videoFile.exists()) {
                        Toast toast = Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    mMediaPlayer = MediaPlayer.create(this, Uri.fromFile(videoFile));
                }
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                mMediaPlayer.setSurface(surface);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        if (timer != null) {
                            timer.start();
                        }
                    }
                });
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setLooping(mMovie.isLoop());
                // The saved or passed-in start position is applied before start, so playback
                // resumes where it stopped before a rotation.
                mMediaPlayer.seekTo(startPos);
                mMediaPlayer.start();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.setLooping(mMovie.isLoop());
                        // Movies that return to the poster frame have no close button and close
                        // themselves here when playback completes.
                        if (mMovie.isReturnToPosterFrame()) {
                            cleanupActivity();
                            finish();
                        }
                    }
                });

                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false means the player goes on to call the completion listener
                        // after an error.
                        return false;
                    }
                });
                // Sets the seek bar range now that the duration is known; mMediaPlayer is ready at
                // this point whichever source branch ran.
                if (seekbar != null && mMediaPlayer != null) {
                    seekbar.setMax(mMediaPlayer.getDuration());
                }
            } else {
                Toast toast = Toast.makeText(this, "Failed to play movie", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Exception e) {
            TMLog.e(getClass(), e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
        // No video track (e.g. audio only): nothing to scale
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        // Full-screen params for the container, while the TextureView gets the fitted size below,
        // centred within it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        layoutParams.setMargins(0, 0, 0, 0);
        double newHeight;
        double newWidth;
        // landscape
        if (screenWidth > screenHeight) {
            if (videoWidth > videoHeight) {
                newHeight = screenHeight;
                newWidth = (double) screenHeight * (double) videoWidth / (double) videoHeight;
            } else {
                // Landscape screen with a tall video: fit to height as well.
                newHeight = screenHeight;
                newWidth = (double) screenHeight * (double) videoWidth / (double) videoHeight;
            }
        } else {
            if (videoWidth > videoHeight) {
                newHeight = (double) screenWidth * (double) videoHeight / (double) videoWidth;
                newWidth = screenWidth;
            } else {
                newHeight = screenHeight;
                newWidth = (double) screenHeight * (double) videoWidth / (double) videoHeight;
            }
        }
        // When the fitted size still overflows the screen, it is fitted again to the screen
        // width, or else to the height. Width is checked first.
        if (newWidth > screenWidth) {
            newWidth = screenWidth;
            newHeight = (((double) screenWidth * (double) videoHeight) / (double) videoWidth);
        } else if (newHeight > screenHeight) {
            newHeight = screenHeight;
            newWidth = (((double) screenHeight * (double) videoWidth) / (double) videoHeight);
        }
        // Sizes are truncated to whole pixels when cast to int.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) newWidth, (int) newHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTextureView.setLayoutParams(params);
        movieRelLayout.setLayoutParams(layoutParams);
    }


}
