/*
 * A plain holder: pageNumber defaults to 0, which is also the index of the first page, and thumb
 * stays null until it is set.
 */
package com.allalin.singleissuelibrary.model;

/**
 * One page of an article in the JSON table of contents: its 0-based index and thumbnail.
 */
public class JsonOrientationPage
{
	private int pageNumber;
	private String thumb;

	public int getPageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber( int pageNumber )
	{
		this.pageNumber = pageNumber;
	}

	public String getThumb()
	{
		return thumb;
	}

	public void setThumb( String thumb )
	{
		this.thumb = thumb;
	}
}
