/*
 * Holds a title and a tagline, both null until set, and the detail-page list. The list is created
 * with the object and has no setter, so entries go into the list that getDetailPages() returns.
 */
package com.allalin.singleissuelibrary.model;

import java.util.ArrayList;

/**
 * The pages block of a JSON table-of-contents article.
 */
public class JsonPages
{
	private String title;
	private String tagline;
	private ArrayList<JsonOrientationPage> detailPages = new ArrayList<JsonOrientationPage>();

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getTagline()
	{
		return tagline;
	}

	public void setTagline( String tagline )
	{
		this.tagline = tagline;
	}

	public ArrayList<JsonOrientationPage> getDetailPages()
	{
		return detailPages;
	}
}
