/*
 * Holds a movie's frame rectangle, id, url and playback flags, filled by PublicationXmlHandler
 * from a movie element. The handler adds it to the enclosing page, state or scrollable but pushes
 * null for it, so no child of a movie element is read.
 */
package com.allalin.singleissuelibrary.model;

/**
 * A movie placed on a page, a multistate state or a scrollable. It travels to MovieFullScreen as an
 * Intent extra, so it stays Serializable through TwixlElement.
 */
public class Movie extends TwixlElement
{
	// Values of Action.getOption() for a movie action, as the descriptor writes them
	public static final String START = "start";
	/**
	 * The parser stores option text as written, without checking it against these values.
	 */
	public static final String PLAY = "play";
	public static final String PAUSE = "pause";
	public static final String STOP = "stop";
	public static final String RESUME = "resume";

	/**
	 * Truncated from the parsed double by an int cast, so id="7.0" gives 7 and a missing id gives
	 * 0.
	 */
	private int id;
	private String url = "";
	private String analyticsName = "";
	private boolean autoplay;
	private boolean loop;
	private boolean returnToPosterFrame;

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

	public boolean isAutoplay()
	{
		return autoplay;
	}

	public void setAutoplay( boolean autoplay )
	{
		this.autoplay = autoplay;
	}

	public boolean isLoop()
	{
		return loop;
	}

	public void setLoop( boolean loop )
	{
		this.loop = loop;
	}

	public boolean isReturnToPosterFrame()
	{
		return returnToPosterFrame;
	}

	public void setReturnToPosterFrame( boolean returnToPosterFrame )
	{
		this.returnToPosterFrame = returnToPosterFrame;
	}
}
