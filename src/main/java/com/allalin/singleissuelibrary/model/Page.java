/*
 * Holds one page: which file to show, its unscaled size and seven lists of elements.
 * PublicationXmlHandler creates it from a page element and adds it to the portraitPages or
 * landscapePages list of the enclosing article. It keeps the page open, so nested elements are
 * appended to these lists in document order.
 */
package com.allalin.singleissuelibrary.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of an article: its file (PDF or image; number is the 1-based page inside it), its
 * unscaled size and the elements placed on it. A long page is an article of its own that scrolls.
 */
public class Page implements Serializable
{
	private String full = "";
	/**
	 * A String rather than an int, defaulting to "1". The parser replaces it only when the
	 * attribute is present, so a missing number means the file's first page, while an empty one is
	 * stored as "".
	 */
	private String number = "1";
	/**
	 * width and height come from number(): 0 when missing, with no scaling applied.
	 */
	private double width;
	private double height;
	private String title = "";
	private boolean longPage;
	private ArrayList<Movie> movies = new ArrayList<Movie>();
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();
	private ArrayList<ImageSequence> imagessequences = new ArrayList<ImageSequence>();
	private ArrayList<Scrollable> scrollables = new ArrayList<Scrollable>();
	private ArrayList<Multistate> multistates = new ArrayList<Multistate>();
	private ArrayList<TMButton> buttons = new ArrayList<TMButton>();

	public String getFull()
	{
		return full;
	}

	public void setFull( String full )
	{
		this.full = full;
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber( String number )
	{
		this.number = number;
	}

	public double getWidth()
	{
		return width;
	}

	public void setWidth( double width )
	{
		this.width = width;
	}

	public double getHeight()
	{
		return height;
	}

	public void setHeight( double height )
	{
		this.height = height;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public boolean isLongPage()
	{
		return longPage;
	}

	public void setLongPage( boolean longPage )
	{
		this.longPage = longPage;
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

	public ArrayList<ImageSequence> getImagessequences()
	{
		return imagessequences;
	}

	public ArrayList<Scrollable> getScrollables()
	{
		return scrollables;
	}

	public ArrayList<Multistate> getMultistates()
	{
		return multistates;
	}

	public ArrayList<TMButton> getButtons()
	{
		return buttons;
	}
}
