/*
 * Holds a sound's frame rectangle, id, url, start delay and playback flags. PublicationXmlHandler
 * fills it from a sound element and adds it to the enclosing page, state or scrollable. Missing
 * attributes leave "", 0 or false.
 */
package com.allalin.singleissuelibrary.model;

/**
 * A sound placed on a page, a multistate state or a scrollable. delay is in seconds.
 */
public class Sound extends TwixlElement
{
	// Values of Action.getOption() for a sound action, as the descriptor writes them
	public static final String PLAY = "play";
	public static final String PAUSE = "pause";
	public static final String RESUME = "resume";
	public static final String STOP = "stop";
	public static final String PLAY_RESUME = "playresume";

	/**
	 * Truncated from the parsed double by an int cast, so id="4.5" gives 4.
	 */
	private int id;
	private String url = "";
	private String analyticsName = "";
	/**
	 * Kept as a double, so delay="0.5" means half a second.
	 */
	private double delay;
	private boolean auto;
	private boolean loop;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl( String url )
	{
		this.url = url;
	}

	public String getAnalyticsName()
	{
		return analyticsName;
	}

	public void setAnalyticsName( String analyticsName )
	{
		this.analyticsName = analyticsName;
	}

	public double getDelay()
	{
		return delay;
	}

	public void setDelay( double delay )
	{
		this.delay = delay;
	}

	public boolean isAuto()
	{
		return auto;
	}

	public void setAuto( boolean auto )
	{
		this.auto = auto;
	}

	public boolean isLoop()
	{
		return loop;
	}

	public void setLoop( boolean loop )
	{
		this.loop = loop;
	}
}
