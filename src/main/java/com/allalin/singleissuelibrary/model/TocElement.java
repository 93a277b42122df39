/*
 * Builds table-of-contents entries from parsed article data, each holding a title, tagline,
 * thumbnail url, article number and a zero-based page number, where -1 marks an entry for a whole
 * article rather than one page. listFromArticles makes one whole-article entry per article, and
 * getThumbImage later loads the thumbnail from the stored url.
 */
package com.allalin.singleissuelibrary.model;

import android.graphics.drawable.Drawable;

import com.allalin.singleissuelibrary.extra.TMFile;
import com.allalin.singleissuelibrary.extra.TMLog;

import java.util.ArrayList;

public class TocElement
{
	String title;
	String tagline;
	String thumb_url;
	int articleNumber;
	int pageNumber;

	public TocElement( JsonArticle article )
	{
		this.title = article.getTitle();
		this.tagline = article.getTagLine();
		// Any failure while reaching the first detail page, such as an article with no detail
		// pages, is swallowed and leaves thumb_url null, which getThumbImage then answers with
		// null.
		try
		{
			this.thumb_url = article.getPages().getDetailPages().get( 0 ).getThumb();
		}
		catch( Exception e )
		{}
		this.articleNumber = article.getArticleNumber();
		this.pageNumber = -1;
	}

	public TocElement( JsonArticle article, int pagenumber )
	{
		this.title = article.getTitle();
		this.tagline = article.getTagLine();
		// Here the lookup throws to the caller when pagenumber lies outside the article's detail
		// pages.
		this.thumb_url = article.getPages().getDetailPages().get( pagenumber ).getThumb();
		this.articleNumber = article.getArticleNumber();
		this.pageNumber = pagenumber;
	}

	public TocElement( JsonOrientationPage page, JsonArticle article )
	{
		this.title = article.getPages().getTitle();
		this.tagline = article.getPages().getTagline();
		this.articleNumber = article.getArticleNumber();
		this.pageNumber = page.getPageNumber();
		this.thumb_url = page.getThumb();
	}

	public static ArrayList<TocElement> listFromArticles( ArrayList<JsonArticle> articles )
	{
		TMLog.ed( TocElement.class, "listFromArticles" );
		ArrayList<TocElement> list = new ArrayList<TocElement>();
		for( JsonArticle article : articles )
			list.add( new TocElement( article ) );
		return list;
	}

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

	public String getThumb_url()
	{
		return thumb_url;
	}

	public void setThumb_url( String thumb_url )
	{
		this.thumb_url = thumb_url;
	}

	public int getArticleNumber()
	{
		return articleNumber;
	}

	public void setArticleNumber( int articleNumber )
	{
		this.articleNumber = articleNumber;
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber( int pagenumber )
	{
		this.pageNumber = pagenumber;
	}

	/**
	 * Converts the zero-based page to one-based for display: page 0 shows as 1, and a
	 * whole-article entry (-1) gives 0.
	 */
	public int getHumanPageNumber()
	{
		return this.pageNumber + 1;
	}


	public Drawable getThumbImage()
	{
		TMLog.ed( TocElement.class, "getThumbImage" );
		if( this.thumb_url == null || this.thumb_url.isEmpty() )
			return null;
		return TMFile.loadImage( this.thumb_url, 0, 0d, 0d, false );

	}
}
