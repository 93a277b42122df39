/*
 * Holds one slide of a multistate: its image, its full-screen image and the buttons, movies,
 * sounds and webviewers on it. PublicationXmlHandler appends it to the multistate's states and
 * keeps it open, so nested elements are added to these setter-less lists in document order. A
 * missing name, file or full gives "".
 */
package com.allalin.singleissuelibrary.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One state (slide) of a multistate: its image, its full-screen image and the elements on it.
 */
public class State implements Serializable
{
	private String name = "";
	private String file = "";
	private String full = "";
	private ArrayList<Movie> movies = new ArrayList<Movie>();
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();
	private ArrayList<TMButton> buttons = new ArrayList<TMButton>();

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getFile()
	{
		return file;
	}

	public void setFile( String file )
	{
		this.file = file;
	}

	public String getFull()
	{
		return full;
	}

	public void setFull( String full )
	{
		this.full = full;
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

	public ArrayList<TMButton> getButtons()
	{
		return buttons;
	}
}
