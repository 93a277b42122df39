/*
 * Holds the publication element's values plus the parse verdict. PublicationXmlHandler fills one
 * instance per parse and marks it invalid in endDocument. Fields start at the defaults below, and
 * the handler overrides readingStyle and coverFile only when their attributes are present.
 */
package com.allalin.singleissuelibrary.model;

import java.io.File;
import java.io.Serializable;

/**
 * The publication-level settings of the descriptor. version is that of the tool that made the
 * publication; readingStyle is "left-to-right" or "right-to-left".
 */
public class Publication implements Serializable
{
	/** The kind of app that is running. */
	public enum Type
	{
		kiosk, library, magazine, preview
	}

	private String name = "";
	/**
	 * Stays "left-to-right" when the descriptor has no readingStyle attribute.
	 */
	private String readingStyle = "left-to-right";
	private boolean horizontalOnly;
	/**
	 * Truncated from the parsed double by an int cast, so "2.0" gives 2.
	 */
	private int dataModel;
	/**
	 * Starts true, and the handler only ever sets it to false, when some article lacks pages for
	 * the orientation. A publication with no articles stays valid.
	 */
	private boolean validPublication = true;
	private String validationError;
	private boolean allowSharing;
	/**
	 * Resolved from the coverFile URL by FileLocator.getPathForUrl during parsing; null when the
	 * attribute is missing.
	 */
	private File coverFile;
	private boolean scrollEnabled;
	private String version = "";

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getReadingStyle()
	{
		return readingStyle;
	}

	public void setReadingStyle( String readingStyle )
	{
		this.readingStyle = readingStyle;
	}

	public boolean isHorizontalOnly()
	{
		return horizontalOnly;
	}

	public void setHorizontalOnly( boolean horizontalOnly )
	{
		this.horizontalOnly = horizontalOnly;
	}

	public int getDataModel()
	{
		return dataModel;
	}

	public void setDataModel( int dataModel )
	{
		this.dataModel = dataModel;
	}

	public boolean isValidPublication()
	{
		return validPublication;
	}

	public void setValidPublication( boolean validPublication )
	{
		this.validPublication = validPublication;
	}

	public String getValidationError()
	{
		return validationError;
	}

	public void setValidationError( String validationError )
	{
		this.validationError = validationError;
	}

	public boolean isAllowSharing()
	{
		return allowSharing;
	}

	public void setAllowSharing( boolean allowSharing )
	{
		this.allowSharing = allowSharing;
	}

	public File getCoverFile()
	{
		return coverFile;
	}

	public void setCoverFile( File coverFile )
	{
		this.coverFile = coverFile;
	}

	public boolean isScrollEnabled()
	{
		return scrollEnabled;
	}

	public void setScrollEnabled( boolean scrollEnabled )
	{
		this.scrollEnabled = scrollEnabled;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion( String version )
	{
		this.version = version;
	}
}
