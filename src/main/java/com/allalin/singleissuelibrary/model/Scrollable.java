/*
 * Holds a scrolling frame on a page: the content image file, its rectangle, scroll options and the
 * movies, sounds and webviewers placed on the content. PublicationXmlHandler adds it to the
 * enclosing page and keeps it open, so nested elements land in its lists. The methods at the end
 * scale content sizes by ReaderApplication.scale and compute the zoom at which the content fits.
 */
package com.allalin.singleissuelibrary.model;

import com.allalin.singleissuelibrary.ReaderApplication;
import java.util.ArrayList;

/**
 * A frame on a page that scrolls (or zooms) a larger content image. The content rectangle is
 * unscaled, like the frame.
 */
public class Scrollable extends TwixlElement
{
	private String file = "";
	private double contentX;
	private double contentY;
	private double contentW;
	private double contentH;
	private boolean enableZooming;
	private boolean enablePaging;
	private boolean showScrollbars;
	private String analyticsName = "";
	private ArrayList<Movie> movies = new ArrayList<Movie>();
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();

	public String getFile()
	{
		return file;
	}

	public void setFile( String file )
	{
		this.file = file;
	}

	public double getContentX()
	{
		return contentX;
	}

	public void setContentX( double contentX )
	{
		this.contentX = contentX;
	}

	public double getContentY()
	{
		return contentY;
	}

	public void setContentY( double contentY )
	{
		this.contentY = contentY;
	}

	public double getContentW()
	{
		return contentW;
	}

	public void setContentW( double contentW )
	{
		this.contentW = contentW;
	}

	public double getContentH()
	{
		return contentH;
	}

	public void setContentH( double contentH )
	{
		this.contentH = contentH;
	}

	public boolean isEnableZooming()
	{
		return enableZooming;
	}

	public void setEnableZooming( boolean enableZooming )
	{
		this.enableZooming = enableZooming;
	}

	public boolean isEnablePaging()
	{
		return enablePaging;
	}

	public void setEnablePaging( boolean enablePaging )
	{
		this.enablePaging = enablePaging;
	}

	public boolean isShowScrollbars()
	{
		return showScrollbars;
	}

	public void setShowScrollbars( boolean showScrollbars )
	{
		this.showScrollbars = showScrollbars;
	}

	public String getAnalyticsName()
	{
		return analyticsName;
	}

	public void setAnalyticsName( String analyticsName )
	{
		this.analyticsName = analyticsName;
	}

	public ArrayList<Movie> getMovies()
	{
		return movies;
	}

	public ArrayList<Sound> getSounds()
	{
		return sounds;
	}

	public ArrayList<Webviewer> getWebviewers()
	{
		return webviewers;
	}

	/**
	 * Both scaled getters multiply by ReaderApplication.scale and round half up. For example,
	 * contentW 1000 at scale 1.5 gives 1500, and 333 at scale 1.5 gives 499.5, which rounds to
	 * 500.
	 */
	public int getScaledContentW()
	{
		return (int)( Math.round( contentW * ReaderApplication.scale ) );
	}

	public int getScaledContentH()
	{
		return (int)( Math.round( contentH * ReaderApplication.scale ) );
	}

	// The zoom at which the whole content fits in the frame
	public float getFullVisibleScale()
	{
		// Takes the smaller ratio so that both sides fit: a 400 by 300 frame over 800 by 1200
		// content gives min(0.5, 0.25) = 0.25. A zero content size with a positive frame side
		// gives an infinite ratio, so min picks the other ratio.
		return (float)Math.min( getW() / contentW, getH() / contentH );
	}
}
