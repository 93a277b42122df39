/*
 * Carries one button action. PublicationXmlHandler creates it from an action element, fills every
 * field from the attribute of the same name and appends it to the enclosing TMButton's action
 * list. It only holds values: nothing here checks that the fields that are set fit the kind named
 * by actionWidget. It is Serializable like the Page and State objects whose buttons hold it.
 */
package com.allalin.singleissuelibrary.model;

import java.io.Serializable;

/**
 * One thing a button does. actionWidget names the kind (the constants below) and option what a
 * movie, sound or slideshow action does (the constants of Movie, Sound and Multistate). Popup
 * coordinates of a web overlay are unscaled; an empty backgroundColor means the default tint.
 */
public class Action implements Serializable
{
	/**
	 * The parser copies actionWidget text unchanged, with no check against these values, so a
	 * misspelt kind reaches the object as written.
	 */
	public static final String MOVIE = "movie";
	public static final String SOUND = "sound";
	public static final String SLIDESHOW = "slideshow";
	public static final String PAGELINK = "pagelink";
	public static final String WEBLINK = "weblink";
	public static final String WEBOVERLAY = "weboverlay";

	/**
	 * The String fields start as "", and the parser sets them through text(), which turns a
	 * missing attribute into "". Parsed actions therefore never hold null in these fields.
	 */
	private String actionWidget = "";
	private String option = "";
	private String url = "";
	private String article = "";
	private String page = "";
	/**
	 * Parsed as a double with number(), so a missing or empty attribute gives 0.0.
	 */
	private double movie;
	/**
	 * The parser truncates the parsed double with an int cast, so sound="2.9" gives 2 and a
	 * missing attribute gives 0.
	 */
	private int sound;
	/**
	 * Unlike the other Strings, slideshow and slide start as null. An Action built by the parser
	 * always has them set, to "" when the attribute is missing.
	 */
	private String slideshow;
	private String slide;
	private boolean loop;
	private String analyticsName = "";
	private String backgroundColor = "";
	private double backgroundOpacity;
	private double popupX;
	private double popupY;
	private double popupW;
	private double popupH;

	public String getActionWidget()
	{
		return actionWidget;
	}

	public void setActionWidget( String actionWidget )
	{
		this.actionWidget = actionWidget;
	}

	public String getOption()
	{
		return option;
	}

	public void setOption( String option )
	{
		this.option = option;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl( String url )
	{
		this.url = url;
	}

	public String getArticle()
	{
		return article;
	}

	public void setArticle( String article )
	{
		this.article = article;
	}

	public String getPage()
	{
		return page;
	}

	public void setPage( String page )
	{
		this.page = page;
	}

	public double getMovie()
	{
		return movie;
	}

	public void setMovie( double movie )
	{
		this.movie = movie;
	}

	public int getSound()
	{
		return sound;
	}

	public void setSound( int sound )
	{
		this.sound = sound;
	}

	public String getSlideshow()
	{
		return slideshow;
	}

	public void setSlideshow( String slideshow )
	{
		this.slideshow = slideshow;
	}

	public String getSlide()
	{
		return slide;
	}

	public void setSlide( String slide )
	{
		this.slide = slide;
	}

	public boolean isLoop()
	{
		return loop;
	}

	public void setLoop( boolean loop )
	{
		this.loop = loop;
	}

	public String getAnalyticsName()
	{
		return analyticsName;
	}

	public void setAnalyticsName( String analyticsName )
	{
		this.analyticsName = analyticsName;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor( String backgroundColor )
	{
		this.backgroundColor = backgroundColor;
	}

	public double getBackgroundOpacity()
	{
		return backgroundOpacity;
	}

	public void setBackgroundOpacity( double backgroundOpacity )
	{
		this.backgroundOpacity = backgroundOpacity;
	}

	public double getPopupX()
	{
		return popupX;
	}

	public void setPopupX( double popupX )
	{
		this.popupX = popupX;
	}

	public double getPopupY()
	{
		return popupY;
	}

	public void setPopupY( double popupY )
	{
		this.popupY = popupY;
	}

	public double getPopupW()
	{
		return popupW;
	}

	public void setPopupW( double popupW )
	{
		this.popupW = popupW;
	}

	public double getPopupH()
	{
		return popupH;
	}

	public void setPopupH( double popupH )
	{
		this.popupH = popupH;
	}
}
