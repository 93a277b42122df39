/*
 * Holds one article as read by PublicationXmlHandler, which sets the four strings and adds pages
 * to the two lists it reaches through the getters, since the lists have no setters. Which list a
 * reader sees comes from Util.getCorrectPages, both for getOrientationAwarePage and for the
 * handler's validity check.
 */
package com.allalin.singleissuelibrary.model;

import com.allalin.singleissuelibrary.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An article of the publication: a pager item with its pages for each orientation.
 */
public class Article implements Serializable
{
	private String name = "";
	private String title = "";
	private String articleUrlString = "";
	private String backgroundMusicPlaylist = "";
	private ArrayList<Page> portraitPages = new ArrayList<Page>();
	private ArrayList<Page> landscapePages = new ArrayList<Page>();

	/**
	 * Makes every page a pager item of its own: page i of article "name" becomes the article
	 * "name_" + (1000 + i), which Analytics splits back into the name and the page.
	 */
	public static ArrayList<Article> convertToHorizontalOnly( ArrayList<Article> articles )
	{
		// Worked example: an article "intro" with 3 portrait and 2 landscape pages yields
		// intro_1000 and intro_1001, each with one page of each orientation, and intro_1002 with a
		// portrait page only. An article with no pages yields nothing. Page objects are shared
		// with the input rather than copied, and the input list is left unchanged.
		ArrayList<Article> converted = new ArrayList<Article>();
		for( Article article : articles )
		{
			// The longer of the two lists sets the count, so no page of either orientation is
			// dropped.
			int count = Math.max( article.portraitPages.size(), article.landscapePages.size() );
			for( int i = 0; i < count; i++ )
			{
				Article single = new Article();
				single.name = article.name + "_" + ( 1000 + i );
				single.title = article.title;
				single.articleUrlString = article.articleUrlString;
				single.backgroundMusicPlaylist = article.backgroundMusicPlaylist;
				if( i < article.portraitPages.size() )
					single.portraitPages.add( article.portraitPages.get( i ) );
				if( i < article.landscapePages.size() )
					single.landscapePages.add( article.landscapePages.get( i ) );
				converted.add( single );
			}
		}
		return converted;
	}

	public Page getOrientationAwarePage( int index )
	{
		return Util.getCorrectPages( this ).get( index );
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getArticleUrlString()
	{
		return articleUrlString;
	}

	public void setArticleUrlString( String articleUrlString )
	{
		this.articleUrlString = articleUrlString;
	}

	public String getBackgroundMusicPlaylist()
	{
		return backgroundMusicPlaylist;
	}

	public void setBackgroundMusicPlaylist( String backgroundMusicPlaylist )
	{
		this.backgroundMusicPlaylist = backgroundMusicPlaylist;
	}

	public ArrayList<Page> getPortraitPages()
	{
		return portraitPages;
	}

	public ArrayList<Page> getLandscapePages()
	{
		return landscapePages;
	}
}
