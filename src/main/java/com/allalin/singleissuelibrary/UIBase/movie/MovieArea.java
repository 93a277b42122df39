/*
 * Plays one movie inline and creates its MediaPlayer only on the first start; stopping, going full
 * screen or detaching releases it. The player and the TextureView's surface come up independently,
 * so whichever arrives second connects them. While a player exists, a repeating runnable keeps the
 * seek bar and the times in step. Start, pause, stop and completion tell UIBackgroundMusic when
 * other audio begins or ends. A null mediaPlayer means the movie was never started or has been
 * stopped; a paused movie keeps its player and position.
 */
package com.allalin.singleissuelibrary.UIBase.movie;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.MovieFullScreen;
import com.allalin.singleissuelibrary.R;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.UIBase.UIBackgroundMusic;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Movie;
import com.allalin.singleissuelibrary.model.Publication;

/**
 * An inline movie. The area covers its container: callers add it without layout params and put
 * their debug box inside it at the movie's scaled rectangle, in the container's coordinates (a
 * page, a scrollable's content or a multistate, after the layout type). The movie plays in a
 * TextureView at that rectangle, with the controls of R.layout.video along its bottom edge once it
 * has started; their full-screen button continues it in MovieFullScreen. Taps on the picture go
 * through to the container's tap check, which calls startMovie.
 */
public class MovieArea extends RelativeLayout implements TextureView.SurfaceTextureListener {

    public enum MovieLayoutType {
        VANILLA, SCROLLABLE, MULTISTATE
    }

    private final Movie movie;
    private MediaPlayer mediaPlayer;
    /**
     * Null until the texture is available and again after it is destroyed; a player made in
     * between has no surface until onSurfaceTextureAvailable sets it.
     */
    private Surface surface;
    private final View controls;
    private final SeekBar seekbar;
    private final ImageButton ibPlayPause;
    private final TextView tvProgressCurrent;
    private final TextView tvProgressLeft;

    // Moves the seek bar and the times along while there is a player
    private final Runnable progress = new Runnable() {
        public void run() {
            if (mediaPlayer != null) {
                seekbar.setMax(mediaPlayer.getDuration());
                seekbar.setProgress(mediaPlayer.getCurrentPosition());
                tvProgressCurrent.setText(time(mediaPlayer.getCurrentPosition()));
                // The time remaining is shown with a leading minus.
                tvProgressLeft.setText("-" + time(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
                // Reposts itself every 300 ms; the loop ends when release removes the callback or
                // nulls the player.
                postDelayed(this, 300);
            }
        }
    };

    public MovieArea(Context context, Movie movie, MovieLayoutType type) {
        super(context);
        this.movie = movie;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        LayoutParams videoParams = new LayoutParams(movie.getScaledW(), movie.getScaledH());
        videoParams.setMargins(movie.getScaledX(), movie.getScaledY(), 0, 0);
        addView(textureView, videoParams);

        controls = LayoutInflater.from(context).inflate(R.layout.video, this, false);
        // 40 dp in pixels: at density 2 this is 80.
        int controlsHeight = (int) (40 * ReaderApplication.screenDensity);
        LayoutParams controlsParams = new LayoutParams(movie.getScaledW(), controlsHeight);
        // Aligned to the bottom of the picture: with scaled y 100 and height 300 at density 2, the
        // bar's top margin is 100 + 300 - 80 = 320.
        controlsParams.setMargins(movie.getScaledX(), movie.getScaledY() + movie.getScaledH() - controlsHeight, 0, 0);
        // Hidden until the movie first starts; stopMovie hides it again.
        controls.setVisibility(INVISIBLE);
        addView(controls, controlsParams);

        seekbar = controls.findViewById(R.id.sbSeekbar);
        tvProgressCurrent = controls.findViewById(R.id.tvProgressCurrent);
        tvProgressLeft = controls.findViewById(R.id.tvProgressLeft);
        ibPlayPause = controls.findViewById(R.id.ibPlayPause);
        ibPlayPause.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Pauses a playing movie; otherwise starts or resumes it, creating the player if
                // needed.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pauseMovie();
                } else {
                    startMovie(false);
                }
            }
        });
        controls.findViewById(R.id.ibFullscreen).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openFullScreen();
            }
        });
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only user drags seek; the runnable's own setProgress calls report fromUser false
                // and are ignored.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(position);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Plays the movie, from where it was paused if it was: other movies and the current sound stop
     * and the background music pauses meanwhile. The movie model has no start delay, so the flag
     * changes nothing.
     */
    public void startMovie(boolean delay) {
        TMLog.ed(getClass(), "startMovie");
        // Stops every other movie on the page on screen, leaving this one out by id, and any
        // current sound, before this one plays.
        ReaderApplication.readeractivity.stopMovieBecauseSoundStarted(movie.getId());
        ReaderApplication.readeractivity.stopCurrentAudio();
        if (mediaPlayer == null) {
            mediaPlayer = createPlayer();
            // A file that fails to open leaves the movie unplayed, with its controls hidden and
            // nothing to release.
            if (mediaPlayer == null) {
                return;
            }
        }
        // The check keeps a second start of a playing movie from signalling the music twice.
        if (!mediaPlayer.isPlaying()) {
            UIBackgroundMusic.otherAudioStarted();
            mediaPlayer.start();
        }
        ibPlayPause.setImageResource(R.drawable.ic_pause);
        controls.setVisibility(VISIBLE);
        // Removing first keeps a single progress loop however often startMovie runs.
        removeCallbacks(progress);
        post(progress);
    }

    public void stopMovie() {
        TMLog.ed(getClass(), "stopMovie");
        if (mediaPlayer != null) {
            // Read before release, which drops the player. The music is told only if this movie
            // was playing, since a paused movie has already told it.
            boolean playing = mediaPlayer.isPlaying();
            release();
            controls.setVisibility(INVISIBLE);
            if (playing) {
                UIBackgroundMusic.otherAudioStopped();
            }
        }
    }

    public void pauseMovie() {
        TMLog.ed(getClass(), "pauseMovie");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ibPlayPause.setImageResource(R.drawable.ic_play);
            UIBackgroundMusic.otherAudioStopped();
        }
    }

    // Only a paused movie resumes; one that was never started or was stopped stays so
    public void resumeMovie() {
        TMLog.ed(getClass(), "resumeMovie");
        if (mediaPlayer != null) {
            startMovie(false);
        }
    }

    /**
     * The player for the movie's file, resolved as MovieFullScreen does: an http(s) stream, a
     * bundled asset under "magazine/" for magazine apps, else a file of the publication folder.
     */
    private MediaPlayer createPlayer() {
        try {
            MediaPlayer player = new MediaPlayer();
            String url = movie.getUrl();
            if (url.startsWith("http://") || url.startsWith("https://")) {
                player.setDataSource(getContext(), Uri.parse(url));
            } else if (ReaderApplication.appType == Publication.Type.magazine) {
                AssetFileDescriptor afd = getContext().getAssets().openFd("magazine/" + url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                player.setDataSource(FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, 0, 0, 0, false).getPath());
            }
            player.setLooping(movie.isLoop());
            // The surface may still be null here; onSurfaceTextureAvailable connects it later.
            player.setSurface(surface);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // The player is kept after completion, so the play button restarts it;
                    // returning to the poster frame rewinds to 0.
                    if (movie.isReturnToPosterFrame()) {
                        mp.seekTo(0);
                    }
                    ibPlayPause.setImageResource(R.drawable.ic_play);
                    UIBackgroundMusic.otherAudioStopped();
                }
            });
            // Prepares synchronously, so a remote stream holds the calling thread until ready; any
            // failure is logged and yields null.
            player.prepare();
            return player;
        } catch (Exception e) {
            TMLog.e(getClass(), e);
            return null;
        }
    }

    private void openFullScreen() {
        Intent intent = new Intent(getContext(), MovieFullScreen.class);
        intent.putExtra("Movie", movie);
        // The position is read before stopMovie releases the player; a movie never started opens
        // full screen at 0.
        intent.putExtra("position", mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition());
        stopMovie();
        getContext().startActivity(intent);
    }

    private void release() {
        removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private static String time(int ms) {
        int seconds = ms / 1000;
        // Minutes and zero-padded seconds: 75500 ms gives "1:15", and 5000 gives "0:05".
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }

    // Containers also remove movie areas without stopping them
    @Override
    protected void onDetachedFromWindow() {
        stopMovie();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // The player keeps its state without a surface; returning true lets the TextureView
            // release the SurfaceTexture.
            mediaPlayer.setSurface(null);
        }
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
