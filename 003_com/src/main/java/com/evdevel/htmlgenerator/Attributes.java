/*
 * Parses an attribute string such as name="value" into an ordered list of HtmlAttribute objects,
 * and renders that list either as a String with a leading space or to a PrintWriter with an email
 * flag. The list is a raw LinkedList, so every element is expected to be an HtmlAttribute. Tag
 * keeps one of these per tag and writes it right after the tag name.
 */
package com.evdevel.htmlgenerator;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 *  Holds a list of HTML attributes.
 *  Provides methods for converting a textual HTML tag and its attributes
 *  into objects.
 */
public class Attributes extends LinkedList
{
  
    /**
     * Constructor
     */
    public Attributes()
    {
    }

    /**
     * Constructor.
     * 
     * @throws java.lang.IllegalArgumentException
     *
     */
    public Attributes(String attributes) throws IllegalArgumentException
    {
        // Parsing happens in the constructor, so a malformed string throws
        // IllegalArgumentException before the object is usable.
        setAttributes(attributes);
    }

    /**
     * Constructor.
     */
    public Attributes(HtmlAttribute[] attributes)
    {
        for(int i = 0 ; i < attributes.length; ++i)
        {
            add(attributes[i]);
        }
    }
    
    public Attributes(HtmlAttribute attribute)
    {
        add(attribute);
    }

    /**
     * A character-driven state machine that adds one HtmlAttribute per name, with or without a
     * value. Example: for a="x y" b, 'a' enters kName and '=' creates attribute a. The quote
     * enters kQtd, and the closing quote sets "x y" and adds it. b is then read as a name, the
     * trailing virtual space moves to kName2, and the check after the loop adds b without a value.
     */
    public void setAttributes(String attributes)
                throws IllegalArgumentException
    {
        // kEOF doubles as the error state: every transition into it is a parse error, and the loop
        // stops once it is reached.
        final int kInit =  0;
        final int kName =  2;
        final int kName2 = 3;
        final int kEqual = 4;
        final int kUnqtd = 5;
        final int kQtd =   6;
        final int kEOF = -1;

        HtmlAttribute attr = new HtmlAttribute();

        int state = kInit;
        int lastState = -1;
        int p = 0;
        char c = ' ';
        StringBuffer word = new StringBuffer();

        // Runs one step past the end so the final pass sees a virtual space, which closes a
        // trailing name or unquoted value just as a real space would.
        while((p <= attributes.length()) && (state != kEOF))
        {
            if(p < attributes.length())
            {
                c = attributes.charAt(p);
            }
            else
            {
                c = ' ';
            }
            ++p;
            // Saved before the switch changes state, so the exception reports the state in which
            // the offending character was read.
            lastState = state;

            switch(state)
            {
                case kInit:
                    switch(c)
                    {
                        case ' ':
                          continue;

                        case '=':
                            state = kEOF;
                            continue;

                        case '"':
                            state = kEOF;
                            continue;

                        default:
                            word.append(c);
                            state = kName;
                            continue;
                    }

                case kName:
                    switch(c)
                    {
                        // The word buffer is not cleared here; kEqual and kName2 replace it before
                        // it is reused.
                        case ' ':
                            attr = new HtmlAttribute(word.toString());
                            state = kName2;
                            continue;

                        case '=':
                            attr = new HtmlAttribute(word.toString());
                            state = kEqual;
                            continue;

                        case '"':
                            state = kEOF;
                            continue;

                        default:
                            word.append(c);
                            continue;
                    }

                case kName2:
                    switch(c)
                    {
                        case ' ':
                            continue;
                        case '=':
                            state = kEqual;
                            continue;

                        // A second name after a bare name means the previous attribute has no
                        // value. It is added as is, and the new name starts with this character,
                        // so "a b" yields two valueless attributes.
                        default:
                            add(attr);
                            word = new StringBuffer();
                            word.append(c);
                            state = kName;
                            continue;
                    }

                case kEqual:
                    // Cleared on every character read in this state, so the name text still in
                    // word never leaks into the value.
                    word = new StringBuffer();

                    switch(c)
                    {
                        case ' ':
                            continue;
                        case '=':
                            state = kEOF;
                            continue;

                        case '"':
                            state = kQtd;
                            continue;

                        default:
                            word.append(c);
                            state = kUnqtd;
                            continue;
                    }

                case kUnqtd:
                    switch(c)
                    {
                        case ' ':
                            attr.setValue(word.toString());
                            add(attr);
                            word = new StringBuffer();
                            state = kInit;
                            continue;

                        case '=':
                            state = kEOF;
                            continue;

                        default:
                            word.append(c);
                            continue;
                    }

                case kQtd:
                    switch(c)
                    {
                        // Only a closing quote ends a quoted value, so spaces and = inside the
                        // quotes stay part of it.
                        case '"':
                            attr.setValue(word.toString());
                            add(attr);
                            word = new StringBuffer();
                            state = kInit;
                            continue;

                        default:
                            word.append(c);
                            continue;
                    }
            }
        }

        if(state == kName2)
        {
            // The last attribute had a name but no value.
            add(attr);
        }

        // p is still within the string only if the loop stopped on kEOF, so both tests catch the
        // same early exits. Example: for =x, the first character moves kInit to kEOF with p at 1,
        // and the parse fails in state 0.
        if((p <= attributes.length()) || (state == kEOF))
        {
            // Parse error. Print error location and throw exception:
            System.err.println("Parse error:");
            System.err.println(attributes);

            // p has already advanced past the offending character, so the caret lands after p
            // spaces beneath the echoed input.
            for(int i = 0; i < p; ++i)
            {
                System.err.print(' ');
            }
            System.err.println('^');

            throw new IllegalArgumentException("Parse error in state " +
                                                    Integer.toString(lastState));
        }
    } // setAttributes()


    /**
     * Converts all the attributes to String.
     */
    public String toString()
    {
        // Starts with a space so the result can follow the tag name directly. For attributes a and
        // b the buffer becomes " a b " before the trailing space is removed.
        StringBuffer s = new StringBuffer(" ");
        
        ListIterator it = listIterator();
        while (it.hasNext())
        {
            s.append(it.next().toString());
            s.append(' ');
        }
        
        // With no attributes this removes the initial space and returns an empty string.
        s.deleteCharAt(s.length() - 1);

        return s.toString();
    }

    
    public void toFile(PrintWriter pw, boolean email)
    {
        ListIterator it = listIterator();
        
        while (it.hasNext())
        {
            // Each element is cast to HtmlAttribute, so any other object added to this raw list
            // fails here with a ClassCastException.
            pw.print(' ');
            ((HtmlAttribute) it.next()).writeTo(pw, email);
        }
    }
    
}
