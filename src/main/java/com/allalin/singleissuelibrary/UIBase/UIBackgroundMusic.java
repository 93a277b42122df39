/*
 * Plays per-article background music playlists through a single static MediaPlayer and mirrors its
 * state in the top bar's media button. setup stores the context, then pageChanged starts the
 * playlist named by the article at the given index, keeps it going when the name is unchanged, or
 * stops music when there is none; songs come from app assets for magazines and from located files
 * otherwise. A completion listener advances through the sorted playlist. currentButtonState is the
 * shared state that pause, resume, the button and the other-audio hooks all consult.
 */
package com.allalin.singleissuelibrary.UIBase;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import com.allalin.singleissuelibrary.FileLocator;
import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Article;
import com.allalin.singleissuelibrary.model.Publication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class UIBackgroundMusic {

	/**
	 * Named for the icon shown: PAUSE while music plays, PLAY while paused. The other two remember
	 * the state before an activity pause or another sound, so music comes back only if it was
	 * playing.
	 */
	private static BUTTON_STATE currentButtonState = BUTTON_STATE.STOPPED;
	private static BUTTON_STATE resumeButtonState = BUTTON_STATE.STOPPED;
	private static BUTTON_STATE otherMediaButtonState = BUTTON_STATE.STOPPED;

	private enum BUTTON_STATE {PAUSE, STOPPED, PLAY}

	private static final String MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH = "MediaResources/BackgroundMusic/";
	private static final String NO_PLAYLIST = "NO_PLAYLIST";

	/**
	 * Starts empty, so the first non-empty playlist name differs and starts playing; NO_PLAYLIST
	 * marks a page without music.
	 */
	private static String currentPlaylistName = "";
	private static int currentSongIndex;
	private static File[] currentPlaylist;

	private static String[] currentPlaylistAssets;

	private static Context currentContext;
	private static MediaPlayer mediaPlayer;

	public static boolean hasBackgroundMusic = false;

	public static void setup(Context context, int pageIndex) {
		TMLog.ed(UIBackgroundMusic.class, "setup");
		currentContext = context;
		checkForBackgroundMusic();
		pageChanged(pageIndex);
	}

	/**
	 * Only ever sets the flag to true; when no article names a playlist it keeps its previous
	 * value.
	 */
	private static void checkForBackgroundMusic() {
		TMLog.ed(UIBackgroundMusic.class, "checkForBackgroundMusic");

		if (TwixlReaderAndroidActivity.articles == null) {
			hasBackgroundMusic = false;
			return;
		}

		for (Article article : TwixlReaderAndroidActivity.articles) {
			String playlistPath = article.getBackgroundMusicPlaylist();
			if (playlistPath != null && !playlistPath.isEmpty()) {
				hasBackgroundMusic = true;
				break;
			}
		}
	}

	public static void onActivityPause() {
		TMLog.ed(UIBackgroundMusic.class, "onActivityPause");
		resumeButtonState = currentButtonState;
		pauseMusic();
	}

	/**
	 * Resumes only if a player exists and music was playing when the activity paused.
	 */
	public static void onActivityResume() {
		TMLog.ed(UIBackgroundMusic.class, "onActivityResume");
		if (mediaPlayer != null) {
			if (resumeButtonState == BUTTON_STATE.PAUSE) {
				resumeMusic();
			}
		}
	}

	/**
	 * Created lazily on first use; the completion listener is attached once, at creation.
	 */
	private static MediaPlayer getMediaPlayer() {
		TMLog.ed(UIBackgroundMusic.class, "getMediaPlayer");
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			setNextSongListener();
		}
		return mediaPlayer;
	}

	private static void setNextSongListener() {
		TMLog.ed(UIBackgroundMusic.class, "setNextSongListener");
		MediaPlayer.OnCompletionListener changeSongListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// After the last song the play methods wrap the index to 0, so the playlist loops.
				if (ReaderApplication.appType == Publication.Type.magazine) {
					playSongAssets(currentSongIndex + 1);
				} else {
					playSong(currentSongIndex + 1);
				}
			}
		};

		mediaPlayer.setOnCompletionListener(changeSongListener);
	}


	public static void pageChanged(int pageIndex) {
		TMLog.ed(UIBackgroundMusic.class, "pageChanged");
		String playlist = getPlaylist(pageIndex);

		if (playlist != null && !playlist.isEmpty()) {
			// The name comparison ignores case, and an unchanged playlist is not restarted, so
			// music continues across pages that share it.
			if (!currentPlaylistName.equalsIgnoreCase(playlist)) {
				startPlaylist(playlist);
			}
		} else {
			unknownPlaylist();
		}
	}

	private static void unknownPlaylist() {
		TMLog.ed(UIBackgroundMusic.class, "unknownPlaylist");
		currentPlaylist = null;
		currentPlaylistAssets = null;
		currentPlaylistName = NO_PLAYLIST;

		stopMusic();
	}

	private static void startPlaylist(String playlistName) {
		TMLog.ed(UIBackgroundMusic.class, "startPlaylist");

		if (ReaderApplication.appType == Publication.Type.magazine) {
			// A null listing stops music at once; an empty one reaches playSongAssets, which stops
			// it. Sorting plays songs in file name order.
			String[] files = getFileFromAssets(playlistName);

			if (files == null) {
				unknownPlaylist();
				return;
			}

			Arrays.sort(files);
			currentPlaylistAssets = files;
			currentPlaylistName = playlistName;
			playSongAssets(0);
		} else {
			File[] files = getFile(playlistName);

			if (files == null) {
				unknownPlaylist();
				return;
			}

			Arrays.sort(files);
			currentPlaylist = files;
			currentPlaylistName = playlistName;
			playSong(0);
		}
	}

	private static void playSong(int index) {
		TMLog.ed(UIBackgroundMusic.class, "playSong");

		if (currentPlaylist == null || currentPlaylist.length == 0) {
			stopMusic();
			return;
		}

		// An index past the end wraps to 0: with three songs, completion of index 2 requests 3,
		// which plays song 0.
		currentSongIndex = (currentPlaylist.length > index) ? index : 0;
		File song = currentPlaylist[currentSongIndex];
		try {
			MediaPlayer mp = getMediaPlayer();
			// reset clears the previous song before a new data source is set; an IOException is
			// logged and the button state stays as it was.
			mp.reset();
			mp.setDataSource(currentContext, Uri.fromFile(song));
			mp.prepare();
			mp.start();
			setMediaButton(BUTTON_STATE.PAUSE);
		} catch (IOException e) {
			TMLog.e(UIBackgroundMusic.class, e);
		}
	}

	private static void playSongAssets(int index) {
		TMLog.ed(UIBackgroundMusic.class, "playSongAssets");

		if (currentPlaylistAssets == null || currentPlaylistAssets.length == 0) {
			stopMusic();
			return;
		}

		currentSongIndex = (currentPlaylistAssets.length > index) ? index : 0;
		String song = currentPlaylistAssets[currentSongIndex];
		try {
			MediaPlayer mp = getMediaPlayer();
			mp.reset();

			// Reads magazine/MediaResources/BackgroundMusic/<playlist>/<song> through an asset
			// descriptor, giving the player the file descriptor with its start offset and length.
			AssetFileDescriptor descriptor = ReaderApplication.getAppContext().getAssets().openFd("magazine/".concat(MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH).concat(currentPlaylistName).concat("/").concat(song));
			mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());

			mp.prepare();
			mp.start();
			setMediaButton(BUTTON_STATE.PAUSE);
		} catch (IOException e) {
			TMLog.e(UIBackgroundMusic.class, e);
		}
	}

	private static void stopMusic() {
		TMLog.ed(UIBackgroundMusic.class, "stopMusic");
		setMediaButton(BUTTON_STATE.STOPPED);
		if (getMediaPlayer().isPlaying()) {
			getMediaPlayer().stop();
		}
	}

	public static void pauseMusic() {
		TMLog.ed(UIBackgroundMusic.class, "pauseMusic");
		// Stopped music has nothing to resume, so its button stays cleared.
		if (currentButtonState == BUTTON_STATE.STOPPED) {
			return;
		}
		setMediaButton(BUTTON_STATE.PLAY);
		if (getMediaPlayer().isPlaying()) {
			getMediaPlayer().pause();
		}
	}

	public static void resumeMusic() {
		TMLog.ed(UIBackgroundMusic.class, "resumeMusic");
		// Stopped music has no song to resume, as when a sound that paused it ends on a page
		// without music.
		if (currentButtonState == BUTTON_STATE.STOPPED) {
			return;
		}
		setMediaButton(BUTTON_STATE.PAUSE);
		getMediaPlayer().start();
	}

	private static String getPlaylist(int pageIndex) {
		TMLog.ed(UIBackgroundMusic.class, "getPlaylist");
		ArrayList<Article> articles = TwixlReaderAndroidActivity.articles;
		// pageIndex is used as an article index; no articles or an index out of range gives null,
		// which stops the music.
		if (articles != null && articles.size() > pageIndex) {
			Article article = articles.get(pageIndex);
			return article.getBackgroundMusicPlaylist();
		}
		return null;
	}

	private static File[] getFile(String playlistfolder) {
		TMLog.ed(UIBackgroundMusic.class, "getFile");
		return FileLocator.getPathForUrl(MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH + playlistfolder, ReaderApplication.readeractivity, 0, 0, 0, false).listFiles();
	}

	private static String[] getFileFromAssets(String playlistfolder) {
		TMLog.ed(UIBackgroundMusic.class, "getFileFromAssets");
		try {
			return ReaderApplication.getAppContext().getAssets().list("magazine/".concat(MEDIA_RESOURCES_BACKGROUND_MUSIC_PATH).concat(playlistfolder));
		} catch (IOException ignored) {
			return null;
		}
	}

	/**
	 * The state is stored even when no reader activity exists; only the top bar update is skipped.
	 */
	private static void setMediaButton(BUTTON_STATE value) {
		TMLog.ed(UIBackgroundMusic.class, "setMediaButton");

		currentButtonState = value;

		TwixlReaderAndroidActivity readeractivity = ReaderApplication.readeractivity;

		if (readeractivity == null)
			return;

		switch (currentButtonState) {
			case PLAY:
				readeractivity.topbarSetBackgroundMediaButton("bg_music_play");
				break;

			case PAUSE:
				readeractivity.topbarSetBackgroundMediaButton("bg_music_pause");
				break;

			case STOPPED:
				readeractivity.topbarSetBackgroundMediaButton("");
				break;

			default:
				break;
		}
	}

	public static void mediaButtonClicked() {
		TMLog.ed(UIBackgroundMusic.class, "mediaButtonClicked");

		// This is a toggle. While playing (PAUSE) it pauses; from PLAY it resumes and silences
		// other media. Stopped music has no song to resume: its cleared button stays as it is.
		switch (currentButtonState) {
			case PAUSE:
				pauseMusic();
				break;

			case STOPPED:
				break;

			default:
				resumeMusic();
				pauseOtherMedia();
				break;
		}
	}

	/* Stops other sounds and movies when the background music is resumed. */
	private static void pauseOtherMedia() {
		TMLog.ed(UIBackgroundMusic.class, "pauseOtherMedia");

		// Releases the shared sound player and clears its static fields, the same way a STOP sound
		// action does, then asks the activity to stop the movie.
		if (UISound.audiostream != null) {
			UISound.audiostream.stop();
			UISound.audiostream.release();
			UISound.audiostream = null;
			UISound.mSound = null;
		}

		ReaderApplication.readeractivity.stopMovieBecauseSoundStarted(0);
	}

	public static void otherAudioStopped() {
		TMLog.ed(UIBackgroundMusic.class, "otherAudioStopped");

		// Music resumes only if it was playing when the other audio started; music the user paused
		// stays paused.
		switch (otherMediaButtonState) {
			case PAUSE:
				resumeMusic();
				break;

			default:
				break;
		}
	}

	public static void otherAudioStarted() {
		TMLog.ed(UIBackgroundMusic.class, "otherAudioStarted");
		// Must run before pauseMusic, which changes currentButtonState to PLAY.
		otherMediaButtonState = currentButtonState;
		pauseMusic();
	}
}
