/*
 * Holds a slideshow: its frame rectangle, its timing, the look of its scroll-view indicator and
 * its ordered states. PublicationXmlHandler fills it from a multistate element, adds it to the
 * enclosing page and keeps it open, so each nested state element is appended to getStates() in
 * document order. The states' own buttons, movies, sounds and webviewers use positions in this
 * multistate's units. Missing attributes leave "", 0 or false.
 */
package com.allalin.singleissuelibrary.model;

import java.util.ArrayList;

/**
 * A slideshow of states. delay, interval and transitionDuration are in milliseconds; colours are
 * hex without '#'.
 */
public class Multistate extends TwixlElement
{
	// Values of Action.getOption() for a slideshow action, as the descriptor writes them
	public static final String GO_TO_STATE = "gotostate";
	public static final String GO_TO_NEXT_STATE = "gotonextstate";
	public static final String GO_TO_PREVIOUS_STATE = "gotopreviousstate";

	/**
	 * Truncated from the parsed double by an int cast, so id="3.8" gives 3.
	 */
	private int id;
	/**
	 * Kept as the attribute text, "" when missing, with no check that it names a state.
	 */
	private String initialSlide = "";
	/**
	 * delay and interval are longs truncated from the parsed double, so delay="1500.9" gives 1500
	 * ms; transitionDuration keeps its fraction.
	 */
	private long delay;
	private long interval;
	private double transitionDuration;
	/**
	 * Stored as written, with no check against any list of styles.
	 */
	private String transitionStyle = "";
	private boolean autoPlay;
	private boolean loop;
	private boolean showFullscreen;
	private boolean showScrollViewIndicator;
	private boolean tapPlayPause;
	/**
	 * Parsed with flag(), so only "true" in any letter case enables it; "1" or "yes" leave it
	 * false, as for every boolean here.
	 */
	private boolean userInteractionAllowed;
	/**
	 * The four colours are hex text without '#', such as "FF0000". A missing attribute leaves "",
	 * which holds no digits to parse.
	 */
	private String fullScreenBackgroundColor = "";
	private String scrollViewIndicatorActiveColor = "";
	private String scrollViewIndicatorInactiveColor = "";
	private String scrollViewIndicatorBackgroundColor = "";
	/**
	 * 0 when the attribute is missing. The value is not clamped, so whatever the descriptor writes
	 * is kept.
	 */
	private double scrollViewIndicatorOpacity;
	private String analyticsName = "";
	/**
	 * There is no setter: the parser appends to this list in document order, so the first state
	 * element becomes index 0.
	 */
	private ArrayList<State> states = new ArrayList<State>();

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getInitialSlide()
	{
		return initialSlide;
	}

	public void setInitialSlide( String initialSlide )
	{
		this.initialSlide = initialSlide;
	}

	public long getDelay()
	{
		return delay;
	}

	public void setDelay( long delay )
	{
		this.delay = delay;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval( long interval )
	{
		this.interval = interval;
	}

	public double getTransitionDuration()
	{
		return transitionDuration;
	}

	public void setTransitionDuration( double transitionDuration )
	{
		this.transitionDuration = transitionDuration;
	}

	public String getTransitionStyle()
	{
		return transitionStyle;
	}

	public void setTransitionStyle( String transitionStyle )
	{
		this.transitionStyle = transitionStyle;
	}

	public boolean isAutoPlay()
	{
		return autoPlay;
	}

	public void setAutoPlay( boolean autoPlay )
	{
		this.autoPlay = autoPlay;
	}

	public boolean isLoop()
	{
		return loop;
	}

	public void setLoop( boolean loop )
	{
		this.loop = loop;
	}

	public boolean isShowFullscreen()
	{
		return showFullscreen;
	}

	public void setShowFullscreen( boolean showFullscreen )
	{
		this.showFullscreen = showFullscreen;
	}

	public boolean isShowScrollViewIndicator()
	{
		return showScrollViewIndicator;
	}

	public void setShowScrollViewIndicator( boolean showScrollViewIndicator )
	{
		this.showScrollViewIndicator = showScrollViewIndicator;
	}

	public boolean isTapPlayPause()
	{
		return tapPlayPause;
	}

	public void setTapPlayPause( boolean tapPlayPause )
	{
		this.tapPlayPause = tapPlayPause;
	}

	public boolean isUserInteractionAllowed()
	{
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed( boolean userInteractionAllowed )
	{
		this.userInteractionAllowed = userInteractionAllowed;
	}

	public String getFullScreenBackgroundColor()
	{
		return fullScreenBackgroundColor;
	}

	public void setFullScreenBackgroundColor( String fullScreenBackgroundColor )
	{
		this.fullScreenBackgroundColor = fullScreenBackgroundColor;
	}

	public String getScrollViewIndicatorActiveColor()
	{
		return scrollViewIndicatorActiveColor;
	}

	public void setScrollViewIndicatorActiveColor( String scrollViewIndicatorActiveColor )
	{
		this.scrollViewIndicatorActiveColor = scrollViewIndicatorActiveColor;
	}

	public String getScrollViewIndicatorInactiveColor()
	{
		return scrollViewIndicatorInactiveColor;
	}

	public void setScrollViewIndicatorInactiveColor( String scrollViewIndicatorInactiveColor )
	{
		this.scrollViewIndicatorInactiveColor = scrollViewIndicatorInactiveColor;
	}

	public String getScrollViewIndicatorBackgroundColor()
	{
		return scrollViewIndicatorBackgroundColor;
	}

	public void setScrollViewIndicatorBackgroundColor( String scrollViewIndicatorBackgroundColor )
	{
		this.scrollViewIndicatorBackgroundColor = scrollViewIndicatorBackgroundColor;
	}

	public double getScrollViewIndicatorOpacity()
	{
		return scrollViewIndicatorOpacity;
	}

	public void setScrollViewIndicatorOpacity( double scrollViewIndicatorOpacity )
	{
		this.scrollViewIndicatorOpacity = scrollViewIndicatorOpacity;
	}

	public String getAnalyticsName()
	{
		return analyticsName;
	}

	public void setAnalyticsName( String analyticsName )
	{
		this.analyticsName = analyticsName;
	}

	public ArrayList<State> getStates()
	{
		return states;
	}
}
