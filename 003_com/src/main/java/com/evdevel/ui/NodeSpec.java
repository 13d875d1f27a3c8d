/*
 * Bundles a node name, child collection and color for AbstractTreePanel.addNode(NodeSpec).
 */
package com.evdevel.ui;

import com.evdevel.ui.util.IdnUtil;

import java.awt.Color;
import java.util.Collection;

public class NodeSpec
{
	private String name;
	private Color color;
	private Collection children;

	public NodeSpec(String name, Collection children, Color color)
	{
		// getName returns the IdnUtil.toUnicodeUrl result, which may differ from the name passed
		// in.
		this.name = IdnUtil.toUnicodeUrl(name);
		this.color = color;
		this.children = children;
	}

	Color getColor()
	{
		return color;
	}

	String getName()
	{
		return name;
	}
	
	Collection getChildren()
	{
		return children;
	}

	
}
