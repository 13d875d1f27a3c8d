package com.evdevel.keywordanalyzer.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;

/**
 * This is the base class for a node with specific data for 
 * the keyword overview tree table
 * Basically any row from the tree table consists of :
 * - rows for column 1 of the table
 * - cells for column 2 to n of the table
 * A node is rendered on multiple lines only on the first column.
 * On a second column first line will be displayed the title.
 * On columns 2->n on the first line will be displayed the title and 
 * all other lines if they exist will contain the cell values.
 */
public class OverviewNode
{
	/**
	 * Children may be null when constructed with cells only. addChild then throws, while getChild
	 * returns null.
	 */
	private ArrayList children = new ArrayList();
	private ArrayList cells = new ArrayList();
	private String title;
	public OverviewNode()
	{
	}
	
	public OverviewNode(ArrayList cells)
	{
		this(cells, null);
	}
	
	public OverviewNode(ArrayList cells, ArrayList children)
	{
		this.cells = cells;
		this.children = children;
	}
	
	public OverviewNode getChild(int idx)
	{
		if (children == null)
			return null;
		
		if(idx < children.size())
			return (OverviewNode)children.get(idx);
		
		return null;
	}

	public ArrayList getChildren()
	{
		return children;
	}
	
	public void setChildren(ArrayList children)
	{
		this.children = children;
	}
	
	public void addChild(OverviewNode child)
	{
		children.add(child);
	}
	
	/**
	 * Returns the key or the value of cell idx, or null when the index is out of range or there
	 * are no cells.
	 */
	public Object getCellValue(int idx, boolean isKey)
	{
		if(cells== null || cells.size()== 0)
			return null; 
		if(idx < cells.size())
		{
			if(isKey)
				return ((OverviewCell) cells.get(idx)).getKey();
			else
			return ((OverviewCell) cells.get(idx)).getValue();
		}
			
		return null;
	}
	
	public void setCells(ArrayList cells)
	{
		this.cells = cells;
	}
	
	public void addCell(OverviewCell cell)
	{
		cells.add(cell);
	}
	
	public String toString()
	{
		//if there are no cells
		if(cells== null || cells.size()== 0)
			return "";
		// Returns "" for a null value, since OverviewCell.toString can return null.
		if(cells.get(0)== null)
			return "";
		return ((OverviewCell)cells.get(0)).toString(); 
	}
	
	public void setTitle(String title)
	{
		title= LocalizedStrings.getString(AbstractApplication.getResourceBundle(), title);
		// Localizes first and then wraps at 35 characters, so the width limit applies to the
		// translated text.
		this.title= wrapHtml(title, 35);
	}
	
	public String getTitle()
	{
		return title;
	}

	/**
	 * Joins words with spaces and inserts <br /> when adding the next word would reach maxLength.
	 * For example, with max 10, "aaaa bbbb cc" becomes "aaaa bbbb<br />cc".
	 */
	public static String wrapHtml(String value, int maxLength)
	{
		if(value== null)
			return null;
    
		StringBuilder ret= new StringBuilder();
		int currentLength= 0;
		String[] words= value.split(" ");
		for(int i= 0; i< words.length; i++)
		{
			if(currentLength == 0)
			{
				// A word of maxLength or more stays alone, with no width counted, so the next word
				// always goes on a new line.
				if(words[i].length() >= maxLength)
				{
					ret.append(words[i]); // to not get in infinite loop when a single word is more than maxLength long
				}
				else
				{
					ret.append(words[i]);
					currentLength= words[i].length();
				}
			}
			else 
			{
				if(words[i].length() + currentLength >= maxLength)
				{
					ret.append("<br />");
					currentLength= 0;
					// Reprocesses the same word on the new line.
					i--;
				}
				else
				{
					// We don't want to break the line
					ret.append(" ");
					ret.append(words[i]);
					currentLength+= words[i].length() + 1;
				}
			}
		}
		ret.insert(0, "<html>");
		ret.append("</html>");
		return ret.toString();
	}
}
