/*
 * Holds one table-of-contents entry. Unlike the descriptor model, title and tagLine start as null.
 * The pages block is created with the article and never replaced, so callers fill it through
 * getPages() rather than a setter. articleNumber stays 0 until the top bar sets it.
 */
package com.allalin.singleissuelibrary.model;

/**
 * An article of the JSON table of contents (topbar.JsonParser). articleNumber is its index in the
 * list, set by the top bar.
 */
public class JsonArticle
{
	private String title;
	private String tagLine;
	private int articleNumber;
	private boolean showInScrubber;
	private final JsonPages pages = new JsonPages();

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getTagLine()
	{
		return tagLine;
	}

	public void setTagLine( String tagLine )
	{
		this.tagLine = tagLine;
	}

	public int getArticleNumber()
	{
		return articleNumber;
	}

	public void setArticleNumber( int articleNumber )
	{
		this.articleNumber = articleNumber;
	}

	public boolean isShowInScrubber()
	{
		return showInScrubber;
	}

	public void setShowInScrubber( boolean showInScrubber )
	{
		this.showInScrubber = showInScrubber;
	}

	public JsonPages getPages()
	{
		return pages;
	}
}
