/*
 * Carries out one interactive action in its constructor: the action's widget type selects movie,
 * sound, slideshow, page link, web link or web overlay handling, each delegated to the reader
 * activity or to the view holding the target. A detected tp link bypasses this dispatch. Sound
 * actions find the target sound by id and drive the shared UISound player; slideshow actions find
 * the target flipper among the interactive container's children by view id.
 */
package com.allalin.singleissuelibrary.UIBase;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.TwixlReaderAndroidActivity;
import com.allalin.singleissuelibrary.UIBase.longpage.LongpageInteractiveContainer;
import com.allalin.singleissuelibrary.UIBase.multistate.MultistateViewFlipper;
import com.allalin.singleissuelibrary.UIBase.webview.UIWeboverlay;
import com.allalin.singleissuelibrary.Util;
import com.allalin.singleissuelibrary.core.PageInteractiveContent;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.model.Action;
import com.allalin.singleissuelibrary.model.Multistate;
import com.allalin.singleissuelibrary.model.Page;
import com.allalin.singleissuelibrary.model.Scrollable;
import com.allalin.singleissuelibrary.model.Sound;
import com.allalin.singleissuelibrary.model.State;
import com.allalin.singleissuelibrary.util.PdfUtil;
import com.allalin.singleissuelibrary.util.TpLinkUtil;

import java.util.ArrayList;

public class UIAction {

	/**
	 * The instance holds no state; constructing it performs the action. Movie and sound actions do
	 * nothing when source is null.
	 */
	public UIAction(TwixlReaderAndroidActivity readeractivity, Action action, Object source, int pagenumber) {
		TMLog.ed(UIAction.class, "doAction");

		// A detected tp link takes precedence: it is logged and no widget branch runs.
		if (TpLinkUtil.tpLinkDetect(readeractivity, action.getUrl())) {
			TMLog.w(getClass(), "Special tp link detected : " + action.getUrl());
		} else {
			if (action.getActionWidget().equals(Action.MOVIE) && source != null) {
				readeractivity.stopCurrentAudio();

				RelativeLayout container = readeractivity.getInteractiveContainer();
				// The movie is handed to whichever of the two interactive container kinds is
				// current; any other container type ignores it.
				if (container instanceof PageInteractiveContent)
					((PageInteractiveContent) container).checkForMovieActions(action);
				else if (container instanceof LongpageInteractiveContainer)
					((LongpageInteractiveContainer) container).checkForMovieActions(action);

			} else if (action.getActionWidget().equals(Action.SOUND) && source != null) {
				// Stop the current audio when the action targets another sound.
				if (UISound.mSound != null && UISound.mSound.getId() != action.getSound())
					readeractivity.stopCurrentAudio();

				// For a scrollable or a state, both its own sounds and the current page's sounds
				// are searched, so a nested action can target a page-level sound.
				if (source instanceof Page) {
					ArrayList<Sound> sounds = ((Page) source).getSounds();
					if (sounds.size() > 0)
						checkForSounds(readeractivity, action, sounds);

				} else if (source instanceof Scrollable) {
					ArrayList<Sound> sounds = ((Scrollable) source).getSounds();
					if (sounds.size() > 0)
						checkForSounds(readeractivity, action, sounds);

					sounds = readeractivity.getCurrentPageObject().getSounds();
					if (sounds.size() > 0)
						checkForSounds(readeractivity, action, sounds);

				} else if (source instanceof State) {
					ArrayList<Sound> sounds = ((State) source).getSounds();
					if (sounds.size() > 0)
						checkForSounds(readeractivity, action, sounds);

					sounds = readeractivity.getCurrentPageObject().getSounds();
					if (sounds.size() > 0)
						checkForSounds(readeractivity, action, sounds);
				}

			} else if (action.getActionWidget().equals(Action.SLIDESHOW)) {
				checkForSlideshows(readeractivity, action);
			} else if (action.getActionWidget().equals(Action.PAGELINK)) {
				readeractivity.stopCurrentAudio();
				readeractivity.checkForTpPagelink("tp-pagelink://" + action.getArticle() + "/" + action.getPage());
			} else if (action.getActionWidget().equals(Action.WEBLINK)) {
				readeractivity.doWeblink(action.getUrl());
			}
			// WEBOVERLAY
			else if (action.getActionWidget().equals(Action.WEBOVERLAY)) {
				// PDF URLs go to PdfUtil with spaces encoded as %20; other URLs become an overlay
				// view.
				if (action.getUrl().endsWith(".pdf"))
					PdfUtil.handlePdf(readeractivity, action.getUrl().replace(" ", "%20"));
				else {
					if (readeractivity.connectionNeededUrl(TMFile.getWebviewUrl(action.getUrl())) && !Util.hasNetworkConnection(readeractivity)) {
						readeractivity.showNoConnectionDialog();
					} else {
						// The overlay is added to the first child of the current article's scroll
						// view together with the current scroll offset, and screen rotation is
						// locked.
						ScrollView scrollview = readeractivity.getScrollView(ReaderApplication.currentArticle);
						RelativeLayout parent = (RelativeLayout) scrollview.getChildAt(0);
						parent.addView(new UIWeboverlay(readeractivity, action, false, scrollview.getScrollY()));
						Util.lockRotation(readeractivity);
					}
				}

				// Sent for every web overlay action, including PDFs and the no-connection case.
				readeractivity.sendMessageBack("assetLoad", action.getUrl());
			}
		}
	}

	/**
	 * Picks the first container child whose class is exactly MultistateViewFlipper (subclasses do
	 * not match) and whose view id, as a string, equals the action's slideshow id, then applies
	 * the option to it.
	 */
	private void checkForSlideshows(TwixlReaderAndroidActivity readeractivity, Action action) {
		TMLog.ed(UIAction.class, "checkForSlideshows");

		RelativeLayout container = readeractivity.getInteractiveContainer();

		MultistateViewFlipper flipper = null;
		for (int i = 0; i < container.getChildCount(); i++) {
			// The differing defaults mean a non-flipper child, or an action without a slideshow
			// id, can never match.
			String id = "-1";
			String slideshow = "-2";

			if (container != null && container.getChildAt(i).getClass().equals(MultistateViewFlipper.class)) {
				id = String.valueOf(container.getChildAt(i).getId());
			}
			if (action.getSlideshow() != null)
				slideshow = action.getSlideshow();

			if (container != null && id.equals(slideshow)) {
				flipper = (MultistateViewFlipper) container.getChildAt(i);
				break;
			}
		}

		if (flipper != null) {

			if (action.getOption().equals(Multistate.GO_TO_STATE)) {
				flipper.gotoMultistateState(action);
			}

			if (action.getOption().equals(Multistate.GO_TO_NEXT_STATE)) {
				flipper.nextMultistateState(action, true, false, true);
			}

			if (action.getOption().equals(Multistate.GO_TO_PREVIOUS_STATE)) {
				flipper.previousMultistateState(action, false);
			}
		}
	}

	/**
	 * Applies the option to each sound whose id matches, using the static UISound player shared by
	 * all sounds.
	 */
	private void checkForSounds(TwixlReaderAndroidActivity readeractivity, Action action, ArrayList<Sound> sounds) {
		TMLog.ed(UIAction.class, "checkForSounds");

		for (int i = 0; i < sounds.size(); i++) {
			Sound sound = sounds.get(i);
			if (sound.getId() == action.getSound()) {

				if (action.getOption().equals(Sound.PLAY)) {
					UISound.createAudio(readeractivity, sound, 0);
				}

				if (action.getOption().equals(Sound.PAUSE) && UISound.audiostream != null) {
					UISound.audiostream.pause();
				}

				// RESUME and PLAY_RESUME both toggle: a playing stream is paused, an idle one
				// started, and with no stream the sound is created from position 0.
				if (action.getOption().equals(Sound.RESUME)) {
					if (UISound.audiostream != null) {
						if (UISound.audiostream.isPlaying())
							UISound.audiostream.pause();
						else
							UISound.audiostream.start();
					} else
						UISound.createAudio(readeractivity, sound, 0);
				}

				// STOP releases the player and clears both static fields, so a later toggle
				// creates a fresh player.
				if (action.getOption().equals(Sound.STOP) && UISound.audiostream != null) {
					UISound.audiostream.stop();
					UISound.audiostream.release();
					UISound.audiostream = null;
					UISound.mSound = null;
				}

				if (action.getOption().equals(Sound.PLAY_RESUME)) {
					if (UISound.audiostream != null) {
						if (UISound.audiostream.isPlaying())
							UISound.audiostream.pause();
						else
							UISound.audiostream.start();
					} else
						UISound.createAudio(readeractivity, sound, 0);
				}
			}
		}
	}
}
