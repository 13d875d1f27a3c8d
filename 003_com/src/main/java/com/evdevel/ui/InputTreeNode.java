package com.evdevel.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Tree node whose children are kept both in insertion order and by the string form of their
 * content.
 */
public class InputTreeNode implements TreeNode,IRenderTreeNode
{
	//permite aflarea copiilor acestui nod
	private boolean mAllowsChildren;
	
	//content-ul nodului -> pot fi de orice tip
	private Object mContent;
	
	//vector in care sunt pastrati toti copiii
	private Vector mOrderedChildren;

	//hashtabel care pastreaza numele copiilor corespunzatori
	//get-ului obiectelor din mOrderedChildren
	private Hashtable mChildrenHash;
	
	//true in cazul in care putem avea 2 copii cu acelasi name
	private boolean mAllowDuplicateChildren;
	
	//parinte al nodului
	private InputTreeNode mParent;
	
	//true daca frunzele se compara dupa content
	private boolean mCompareToAbsolute;

	/**
	 * Null means the default text color; see GetForegroundColor.
	 */
	private Color mNodeColor;
	
	
// --> antet constructor  ----------------------------------------------------------------------
	public InputTreeNode( Vector children, boolean allowsChildren, 
					Object content, boolean allowDuplicateChildren, 
					InputTreeNode parent, boolean compareToAbsolute)
	{
		super();
		
		
		// Runs before mAllowsChildren is assigned, while it is still false, so this call returns
		// at once and the children passed in are never added.
		BuildRootFromConstructor(children);
		mAllowsChildren				=	allowsChildren;
		mContent					=	content;
		mAllowDuplicateChildren	=	allowDuplicateChildren;			
		mParent						=	parent;		
		mCompareToAbsolute			=	compareToAbsolute;								
	}
	
// --> antet SetColor -------------------------------------------------------------------------
	public void SetColor(Color c)
	{
		mNodeColor = c;		
	}
	
	
// --> antet BuildRootFromConstructor ----------------------------------------------------------
	private void BuildRootFromConstructor(Vector children)
	{		
		//trivial
		if(!mAllowsChildren)	return;
		//inca nu aveam nici unu
		if(children == null)	return;
		
		for(int i = 0; i < children.size();i++)
		{
			//object?
			Object tempObject = children.elementAt(i);
			if(tempObject instanceof InputTreeNode)
			{
				AddNode((InputTreeNode)tempObject);
			}
			else
			{
				//nodul de jos
				InputTreeNode tempNode = new InputTreeNode(null, false, tempObject, false, this, true);
				AddNode(tempNode);
			}
		}	
	}
	
// --> antet GetLeafNode -------------------------------------------------------------------------
	public static InputTreeNode GetLeafNode(Object content, InputTreeNode parent )
	{
		return(new InputTreeNode(null, false, content, false, parent, true));
	}
	
	
// -------------------------------------------------------------------------------------------
	/**
	 * Returneaza un vector ; poate fi null 
	 * @return
	 */	
	public Vector getChildsAsVector()
	{
		return mOrderedChildren;
	}
	
	//sterge dependintele
	public void clearChildren()
	{
		//trivial
		if(mOrderedChildren	!= null)	mOrderedChildren.clear();
		// Both collections are cleared together so the ordered list and the name lookup stay in
		// step.
		if(mChildrenHash	!= null)	mChildrenHash.clear();
	}
	
	
// --> antet AddChild ---------------------------------------------------------------------------------
	/**
	 * Adauga copil;
	 * returneaza true daca s-a putut adauga ; indiferent unde s false 
	 */
	public boolean AddChild(InputTreeNode childNode) throws Exception
	{
		// Leaves reject children with an exception rather than a false return.
		if(!mAllowsChildren) throw new Exception("Node does not allow children");
		
		// The collections are created lazily, so a node with no children reports a null vector.
		if(mOrderedChildren == null)	mOrderedChildren	= new Vector();
		if(mChildrenHash == null)		mChildrenHash		= new Hashtable();

		if(!mAllowDuplicateChildren)	//must check for duplicates
		{
			// Duplicates are detected by the toString of the content, not by equals. Two contents
			// with the same string count as the same name.
			if(mChildrenHash.containsKey(childNode.GetContent().toString()))
			{
				//exista deja => nu mai punem
				return(false);
			}
			else
			{
				AddNode(childNode);
				return(true);
			}
		}
		else	//no check neessary -> allows duplicates
		{
			// With duplicates allowed, a later child with the same name replaces the earlier one
			// in the name lookup, but both stay in the ordered list.
			AddNode(childNode);
			return(true);
		}
	}
	
// --> antet RemoveChild -----------------------------------------------------------------------
	public boolean RemoveChild(InputTreeNode childNode)
	{
		// Returns false if no child was ever added, because both collections are still null.
		if(mOrderedChildren == null || mChildrenHash == null)	return(false);
		return(RemoveNode(childNode));
	}
	
	
// --> antet getChildCount -------------------------------------------------------------------------
	public int getChildCount()
	{
		if(mAllowsChildren == true && mOrderedChildren != null)	return(mOrderedChildren.size());
		
		return(0);
	}

	
	
	/**
	 * T nodul are copii ; adica frunza sau sub frunza
	 */
// --> antet getAllowsChildren -------------------------------------------------------------------------
	public boolean getAllowsChildren()
	{
		return(mAllowsChildren);
	}
	
	
	
// --> antet isLeaf -------------------------------------------------------------------------
	/**
	 * Echivalent cu !mAllowsChildren
	 */
	public boolean isLeaf()
	{
		return(!mAllowsChildren);
	}

	
// --> antet children -------------------------------------------------------------------------
	public Enumeration children()
	{	
		// Iterates over a copy, so children added or removed during the walk do not affect it.
		return(new ChildEnumeration(mOrderedChildren));		
	}

// --> antet getParent -------------------------------------------------------------------------
	public TreeNode getParent()
	{
			return(mParent);
	}
	
// --> antet getChildAt -------------------------------------------------------------------------
	public TreeNode getChildAt(int childIndex)
	{
		// Any out-of-range index returns null instead of throwing.
		if(mOrderedChildren == null || mOrderedChildren.size() == 0 || childIndex < 0 || childIndex >= mOrderedChildren.size() )
		{
			return(null);
		}
		
		return(InputTreeNode)(mOrderedChildren.elementAt(childIndex));
	}

// --> antet GetChildByName -------------------------------------------------------------------------
	public InputTreeNode GetChildByName(String name)
	{
		//trivial
		if(mChildrenHash == null || name == null)	return(null);
		
		return (InputTreeNode)(mChildrenHash.get(name));
	}

	
	
	/**
	 * Result is my Display Node Name
	 * Euivalent to GetDisplayString
	 * @return The string to display -- the same with GetDisplayString
	 */
// --> antet toString -------------------------------------------------------------------------
	public String toString()
	{
		return(GetContent().toString());
	}

	
// --> antet getIndex -------------------------------------------------------------------------
	/**
	 * Pozitia child-ului in parent
	 */
	public int getIndex(TreeNode childNode)
	{
		if(mOrderedChildren == null || mOrderedChildren.size() == 0 || childNode == null)
		{
			// An empty node or a null child gives 0, not -1. A child that is not found still gives
			// -1 from indexOf.
			return(0);		
		}
		
		return mOrderedChildren.indexOf(childNode);
	}
	
// --> antet GetContent -------------------------------------------------------------------------
	/**
	 * Result is whatever I am
	 * @return Whatever I am
	 */
	public Object GetContent()
	{
		return(mContent);
	}
	
// --> antet hashCode --------------------------------------------------------------------------------
	/**
	 * Returneaza mereu 0 -> toate nodurile au acelasi hash code
	 */
	public int hashCode()
	{
		// A constant hash keeps hashCode consistent with the content-based equals below, at the
		// cost of every node landing in one bucket.
		return(0);
	}
	

// --> antet equals --------------------------------------------------------------------------------
	public boolean equals(Object object)
	{	
		// Only leaves built with compareToAbsolute compare by content; every other node compares
		// by identity.
		if(mCompareToAbsolute == true && !mAllowsChildren)
		{
			if(!(object instanceof InputTreeNode))
			{
				return(false);
			}
			
			InputTreeNode tempNode = (InputTreeNode)object;
			return(mContent.equals(tempNode.GetContent()));			
		}
		else
		{
			return(super.equals(object));
		}		
	}
	
	
// --> antet getPathNodes --------------------------------------------------------------------------------
	public InputTreeNode[]	getPathNodes()
	{
		//urcam din parinte in parinte pana la radacina
		ArrayList nodeList = new ArrayList();
		
		InputTreeNode tempNode = this;
		
		//la capat
		nodeList.add(tempNode);
		// Walks up to the root. With three levels, the result is root, middle, this.
		while( (tempNode = (InputTreeNode)tempNode.getParent()) != null)
		{
			nodeList.add(tempNode);
		}

		//pen a seta corect ordinea de afis
		Collections.reverse(nodeList);
		
		//vectorize
		InputTreeNode[] result = new InputTreeNode[nodeList.size()];
		for(int i = 0;i < result.length; i++)
		{
			result[i] = (InputTreeNode)nodeList.get(i);
		}
		
		return(result);
	}
	
// --> antet GetDisplayString --------------------------------------------------------------------------------
	/**
	 * String to display
	 */
	public String GetDisplayString()
	{
		return(GetContent().toString());
	}

	
// --> antet GetForegroundColor --------------------------------------------------------------------------------
	/**
	 * returnez culoarea foreground-ului ; daca returnez null -> default text color
	 */
	public Color GetForegroundColor()
	{
		return(mNodeColor);
	}
	
	
// --> antet AddNode / RemoveNode --------------------------------------------------------------------------------
	private void AddNode(InputTreeNode node)
	{
		mOrderedChildren.add(node);
		// Throws if the content is null, because its toString is the key.
		mChildrenHash.put(node.GetContent().toString(), node);
	}
	
	private boolean RemoveNode(InputTreeNode node)
	{
		// Removes the name entry even when the node is not in the list, which can drop the entry
		// of another child with the same name.
		mChildrenHash.remove(node.GetContent().toString());
		return(mOrderedChildren.remove(node));
	}


	/**
	 * <p>
	 * 
	 * Private class that implements the Enumeration interface, used to return
	 * all children of the Node, by iterating over a copy of the children vector.
	 * It is used by the <code>children()</code> method to
	 * allow the JTree to access all children, one by one.
	 * 
	 */
// --> antet ChildEnumeration -------------------------------------------------------------------------
	static class ChildEnumeration implements Enumeration {
	
	    private Vector children;
	    private Iterator iterator;
	
	    /**
	     * Creates a new child enumeration over a copy of the given children,
	     * or over an empty collection when there are none.
	     */
	    public ChildEnumeration(Vector children) {
	    	if (children != null)
	    		this.children = new Vector(children);
	    	else
	    		this.children = new Vector();
	        this.iterator = this.children.iterator();
	    }

	    // Enumeration interface
	    public boolean hasMoreElements() {
	        return iterator.hasNext();
	    }
	
	    public Object nextElement() {
	        return iterator.next();
	    }
	}	    
}
