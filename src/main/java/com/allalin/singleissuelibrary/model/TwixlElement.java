/*
 * Holds a rectangle in unscaled layout units and checks whether its size and a link url are
 * usable. The getScaled methods multiply by the shared ReaderApplication.scale and round, and
 * isValidWidthHeight builds on them. isValidUrl routes a url by its prefix to a file check, a
 * plain accept, or isValidWebUrl.
 */
package com.allalin.singleissuelibrary.model;

import android.content.Context;

import com.allalin.singleissuelibrary.ReaderApplication;
import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class TwixlElement implements Serializable
{

	public static boolean isValidWebUrl( String url )
	{
		TMLog.ed( TwixlElement.class, "isValidWebUrl" );
		if( url == null )
			return false;
		try
		{
			// This exact placeholder url is rejected even though it parses, and the check ignores
			// case.
			if( url.equalsIgnoreCase( "http://$$$/Dialog/Behaviors/GoToView/DefaultURL" ) )
				return false;

			URL parsed = new URL( url );
			// Only http and https need a host. A url that parses with another protocol, such as
			// ftp, passes, while one Java cannot parse (no scheme or an unknown protocol) fails.
			if( parsed.getProtocol().equals( "http" ) || parsed.getProtocol().equals( "https" ) )
			{
				if( parsed.getHost() == null )
					return false;
				if( parsed.getHost().isEmpty() )
					return false;
			}
		}
		catch( MalformedURLException e )
		{
			return false;
		}
		return true;
	}

	private double x;
	private double y;
	private double w;
	private double h;

	public TwixlElement()
	{}

	public double getX()
	{
		return x;
	}

	public void setX( double x )
	{
		this.x = x;
	}

	public double getY()
	{
		return y;
	}

	public void setY( double y )
	{
		this.y = y;
	}

	public double getW()
	{
		return w;
	}

	public void setW( double w )
	{
		this.w = w;
	}

	public double getH()
	{
		return h;
	}

	public void setH( double h )
	{
		this.h = h;
	}

	public int getScaledX()
	{
		TMLog.ed( this.getClass(), "getScaledX" );
		return (int)( Math.round( x * ReaderApplication.scale ) );
	}

	public int getScaledY()
	{
		TMLog.ed( this.getClass(), "getScaledY" );
		return (int)( Math.round( y * ReaderApplication.scale ) );
	}

	public int getScaledW()
	{
		return (int)( Math.round( w * ReaderApplication.scale ) );
	}

	public int getScaledH()
	{
		return (int)( Math.round( h * ReaderApplication.scale ) );
	}

	public boolean isValidWidthHeight()
	{
		TMLog.ed( this.getClass(), "isValidWidthHeight" );
		// Both the raw and the rounded scaled size must be positive: w = 0.3 at scale 1 rounds to
		// 0 and fails.
		if( this.getW() <= 0 || this.getScaledW() <= 0 )
			return false;
		if( this.getH() <= 0 || this.getScaledH() <= 0 )
			return false;
		return true;
	}

	public boolean isValidUrl( Context context, String url )
	{
		TMLog.ed( this.getClass(), "isValidUrl" );
		if( url == null )
			return false;

		// webresource urls must name an existing bundled file, the tp-, navto:, mailto:, tel: and
		// callto: forms are accepted without further checks, and anything else must pass
		// isValidWebUrl.
		if( url.startsWith( "webresource://" ) )
			return isValidWebresourceUrl( context, url );
		else if( url.startsWith( "tp-" ) && url.contains( "://" ) )
			return true;
		else if( url.startsWith( "navto:" ) )
			return true;
		else if( url.startsWith( "mailto:" ) )
			return true;
		else if( url.startsWith( "tel:" ) )
			return true;
		else if( url.startsWith( "callto:" ) )
			return true;
		else
			return TwixlElement.isValidWebUrl( url );
	}

	private boolean isValidWebresourceUrl( Context context, String url )
	{
		TMLog.ed( this.getClass(), "isValidWebresourceUrl" );
		String path = url.replace( "webresource://", "" );
		String[] parts = path.split( "\\?" );
		path = parts[0];
		return TMFile.fileExists( context, "WebResources/" + path );
	}
}
