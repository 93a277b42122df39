/*
 * Describes a web view area placed on a page: the rectangle comes from TwixlElement, the flags
 * control display and link behaviour, and the url is stored as given and decoded each time it is
 * read. getUrl runs the stored url through replacer, which masks literal '%' and '+' before
 * URL-decoding and restores them afterwards. isValid depends only on the inherited width and
 * height check.
 */
package com.allalin.singleissuelibrary.model;

import android.content.Context;

import com.allalin.singleissuelibrary.extra.TMLog;

import java.io.Serializable;
import java.net.URLDecoder;

public class Webviewer extends TwixlElement implements Serializable
{
	private String url;
	private boolean userInteractionAllowed;
	private boolean transparent;
	private boolean scaleToFit;
	private boolean showScrollbars;
	private boolean openLinksInline;
	private boolean showLoadingIndicator;
	private boolean firsttimeloadedcomplete;

	public Webviewer()
	{}

	public String getUrl()
	{
		// url must be set first, because a StringBuffer cannot be built from null.
		return replacer( new StringBuffer( url ) );
	}

	// Decodes the url while keeping literal '%' and '+' characters intact
	private static String replacer( StringBuffer outBuffer )
	{
	String data = outBuffer.toString();
	try
	{
	StringBuffer masked = new StringBuffer();
	// Sized to the input length up front; masking only lengthens the text, so the buffer may still
	// grow.
	masked.ensureCapacity(outBuffer.length());
	int i = 0, maxSize = data.length();
	// The (?s) flag in the escape test lets the trailing .* run across line breaks, so a valid
	// escape is still recognised when newlines follow it.
	while (i < maxSize)
	{
	char item = data.charAt(i);
	
	// Every '+' and every '%' that starts no escape is masked, so the decode below turns only
	// the escapes into characters: "50%+off%21" comes back as "50%+off!".
	if (item == '%' && !data.substring(i).matches("(?s)%[0-9a-fA-F]{2}.*"))
	{
	masked.append("<percentage>");
	}
	else if( item == '+' )
	{
		masked.append("<plus>");
	}
	else
	{
	masked.append(item);
	}
	i++;
	}
	data = masked.toString();
	// Masking '+' matters because URLDecoder turns '+' into a space; without it "a+b" would come
	// back as "a b".
	data = URLDecoder.decode(data, "utf-8" );
	// replaceAll takes a regex, but these markers hold no regex metacharacters, so each is
	// replaced literally.
	data = data.replaceAll("<percentage>", "%" );
	data = data.replaceAll("<plus>", "+" );
	} catch (Exception e)
	{
	// On any exception the stack trace is printed and data is returned as far as it got, so no
	// exception reaches the caller of getUrl.
	e.printStackTrace();
	}
	return data;
	}
	
	public void setUrl( String url )
	{
		this.url = url;
	}

	public boolean isUserInteractionAllowed()
	{
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed( boolean userInteractionAllowed )
	{
		this.userInteractionAllowed = userInteractionAllowed;
	}

	public boolean isTransparent()
	{
		return transparent;
	}

	public void setTransparent( boolean transparent )
	{
		this.transparent = transparent;
	}

	public boolean isScaleToFit()
	{
		return scaleToFit;
	}

	public void setScaleToFit( boolean scaleToFit )
	{
		this.scaleToFit = scaleToFit;
	}

	public boolean isShowScrollbars()
	{
		return showScrollbars;
	}

	public void setShowScrollbars( boolean showScrollbars )
	{
		this.showScrollbars = showScrollbars;
	}

	public boolean isOpenLinksInline()
	{
		return openLinksInline;
	}

	public void setOpenLinksInline( boolean openLinksInline )
	{
		this.openLinksInline = openLinksInline;
	}

	public boolean isShowLoadingIndicator()
	{
		return showLoadingIndicator;
	}

	public void setShowLoadingIndicator( boolean showLoadingIndicator )
	{
		this.showLoadingIndicator = showLoadingIndicator;
	}

	public boolean isFirsttimeloadedcomplete()
	{
		return firsttimeloadedcomplete;
	}

	public void setFirsttimeloadedcomplete( boolean firsttimeloadedcomplete )
	{
		this.firsttimeloadedcomplete = firsttimeloadedcomplete;
	}

	public boolean isValid( Context context )
	{
		TMLog.ed( this.getClass(), "isValid" );
		return this.isValidWidthHeight();
	}
}
