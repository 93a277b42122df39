/*
 * Holds a frame animation: its frame rectangle (from TwixlElement), where its frames are found and
 * how they play. PublicationXmlHandler fills it from an imageSequence element and adds it only to
 * the enclosing page, since that case casts its parent to Page. Missing attributes leave "", 0 or
 * false.
 */
package com.allalin.singleissuelibrary.model;

/**
 * A frame animation: frames are <basepath>_NNN.<format>, NNN from 000 to count - 1. interval and
 * delay are in milliseconds.
 */
public class ImageSequence extends TwixlElement
{
	/**
	 * With basepath "img/anim", format "png" and count 3, the frames are img/anim_000.png,
	 * img/anim_001.png and img/anim_002.png.
	 */
	private String basepath = "";
	private String format = "";
	private String firstImageUrl = "";
	/**
	 * The parser truncates count with an int cast, so "12.0" gives 12; with the default of 0 there
	 * are no frames.
	 */
	private int count;
	/**
	 * interval and delay keep the parsed double, fractions of a millisecond included.
	 */
	private double interval;
	private double delay;
	private boolean autoPlay;
	private boolean loop;
	private boolean reverse;
	private boolean allowSwiping;
	private boolean tapPlayPause;
	private String analyticsName = "";

	public String getBasepath()
	{
		return basepath;
	}

	public void setBasepath( String basepath )
	{
		this.basepath = basepath;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat( String format )
	{
		this.format = format;
	}

	public String getFirstImageUrl()
	{
		return firstImageUrl;
	}

	public void setFirstImageUrl( String firstImageUrl )
	{
		this.firstImageUrl = firstImageUrl;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount( int count )
	{
		this.count = count;
	}

	public double getInterval()
	{
		return interval;
	}

	public void setInterval( double interval )
	{
		this.interval = interval;
	}

	public double getDelay()
	{
		return delay;
	}

	public void setDelay( double delay )
	{
		this.delay = delay;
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

	public boolean isReverse()
	{
		return reverse;
	}

	public void setReverse( boolean reverse )
	{
		this.reverse = reverse;
	}

	public boolean isAllowSwiping()
	{
		return allowSwiping;
	}

	public void setAllowSwiping( boolean allowSwiping )
	{
		this.allowSwiping = allowSwiping;
	}

	public boolean isTapPlayPause()
	{
		return tapPlayPause;
	}

	public void setTapPlayPause( boolean tapPlayPause )
	{
		this.tapPlayPause = tapPlayPause;
	}

	public String getAnalyticsName()
	{
		return analyticsName;
	}

	public void setAnalyticsName( String analyticsName )
	{
		this.analyticsName = analyticsName;
	}
}
