/*
 * Holds a button's frame, its two image paths and its action list, to which the parser appends
 * actions in document order. The only state that changes after parsing is normalVisible: it starts
 * true, flips on each toggle() (so two toggles restore it) and returns to true on reset().
 */
package com.allalin.singleissuelibrary.model;

import java.util.ArrayList;

/**
 * An image button. normal and click are the images of its two states; a tap runs its actions.
 * toggle() swaps the visible image and reset() shows the normal one again.
 */
public class TMButton extends TwixlElement
{
	private String normal = "";
	private String click = "";
	private ArrayList<Action> actions = new ArrayList<Action>();
	private boolean normalVisible = true;

	public String getNormal()
	{
		return normal;
	}

	public void setNormal( String normal )
	{
		this.normal = normal;
	}

	public String getClick()
	{
		return click;
	}

	public void setClick( String click )
	{
		this.click = click;
	}

	public ArrayList<Action> getActions()
	{
		return actions;
	}

	public boolean normalIsVisible()
	{
		return normalVisible;
	}

	public void toggle()
	{
		normalVisible = !normalVisible;
	}

	public void reset()
	{
		normalVisible = true;
	}
}
