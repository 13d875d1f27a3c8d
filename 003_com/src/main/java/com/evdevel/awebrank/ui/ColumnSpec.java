/*
 * Extends the tree entry with a column width and display text. Static helpers turn a Vector of
 * entries into a sorted array, copy an array entry by entry, and extract the widths in array
 * order.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.SelectColumns;

import java.util.Collections;
import java.util.Vector;

public class
    ColumnSpec extends AbstractTreeEntry
{
    private int width;
    private String text;

    public
    ColumnSpec (String name,
                int index,
                int childIndex,
                boolean selected,
                boolean expandable,
                int width,
                String text)
    {
        super (name, index, childIndex, selected, expandable);

        this.width = width;
        this.text = text;

    } // ColumnSpec ()

    public int
    getWidth ()
    {
        return width;
    } // getWidth ()

    @Override
    public AbstractTreeEntry
    getParent()
    {
        // Builds a new entry from this entry's own fields, so the result has the same name,
        // indexes, flags, width and text as this one.
        return new ColumnSpec (name, index, childIndex, selected, expandable, width, text);
    } // getParent ()

    public String
    getText ()
    {
        return text;
    } // getText ()

    public static ColumnSpec []
    toSortedArray (Vector v)
    {
        if (v == null) return null;

        // Sorts the caller's Vector in place, so the caller sees the new order afterwards. An
        // empty Vector gives an empty array.
        Collections.sort (v, new SelectColumns.ColumnComparator(false));

        ColumnSpec [] spec = new ColumnSpec [v.size()];
        for (int j=0; j < spec.length; j++)
        {
            // Every element must be a ColumnSpec, or the cast throws ClassCastException.
            spec[j] = (ColumnSpec) v.get (j);
        } // for

        return spec;
    } // toSortedArray ()

    public static ColumnSpec []
    copyOf (ColumnSpec [] sp)
    {
        // sp and each of its elements must be non-null. Each result slot holds a new object built
        // through the getters, so the returned array shares no ColumnSpec instances with sp.
        ColumnSpec[] result = new ColumnSpec[sp.length];
        for (int i=0; i < sp.length; i++)
        {
            ColumnSpec c = sp[i];
            result[i] = new ColumnSpec (c.getName(),
                                        c.getIndex(),
                                        c.getChildIndex(),
                                        c.isSelected(),
                                        c.isExpandable(),
                                        c.getWidth(),
                                        c.getText());
        } // for

        return result;
    } // copyOf ()

     public static int []
     getWidths (ColumnSpec [] sp)
     {
         // A null array yields null. A null element throws when its width is read.
         if (sp == null) return null;

         int i=0;
         int [] w = new int [sp.length];
         for (ColumnSpec c : sp)
         {
             w[i++] = c.getWidth();
         } // for

         return w;
     } // getWidths ()

} // class ColumnSpec
