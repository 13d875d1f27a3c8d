/*
 * Makes a text field accept only integer input by remembering the last accepted text in
 * `mInitText`. After every key release it reparses the raw content and restores `mInitText` when
 * the text fails to parse, breaks the sign rule or exceeds the maximum. `setText` also records its
 * argument as accepted, and `getText` falls back to that value when the field is blank. The
 * shorter constructors all chain to the four-argument one, with -1 meaning no maximum.
 */
package com.evdevel.ui.util;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

public final class NumberTextField extends JTextField
{    
    public NumberTextField()
    {
        // Defaults: zero columns, no maximum, negatives rejected and zero rejected.
        this( 0, -1, true );
    }
    
    public NumberTextField( int cols )
    {
        this( cols, -1, true );
    }
    
    public NumberTextField( int cols, int max )
    {
        this( cols, max, true );
    }
    
    public void setText( String text )
    {
        super.setText( text );
        // Any text set from code becomes the fallback, whether or not it is numeric.
        mInitText = text;
    }
    
    public String getText()
    {
        String text = super.getText();
        
        // Whitespace-only or empty content reports the last accepted text instead of an empty
        // string.
        if( text.trim().length() == 0 )
        {
            text = mInitText;
        }
                
        return text;
    }
    
    public NumberTextField( int cols, int maxNumberValue, boolean mustBePositiveNumber )
    {
        this( cols, maxNumberValue, mustBePositiveNumber, true );
    }

    public NumberTextField( int cols, int maxNumberValue, boolean mustBePositiveNumber, boolean biggerThanZero )
    {
        super( cols );
        
        mMaxNumberValue = maxNumberValue;
        mMustBePositiveNumber = mustBePositiveNumber;
        mBiggerThanZero = biggerThanZero;
        
        addKeyListener( new KeyListener() {
            public void keyPressed( KeyEvent k ){}	
            
            public void keyReleased( KeyEvent k )
            {	
                // Reads the raw content through the superclass, so the blank fallback in this
                // class's `getText` does not hide an empty field.
                String text = NumberTextField.super.getText();
                
                // Empty text is left alone. A lone "-" is also left alone when negatives are
                // allowed, so the user can start typing a negative number.
                if( text.length() > 0 && !( !mMustBePositiveNumber && text.equals( "-" ) ) )
                {
                    try
                    {
                        int number = Integer.parseInt( text );
                        
                        boolean cond = false;
                        
                        // With `mBiggerThanZero` true, "0" is rejected. With it false, only values
                        // below zero are rejected.
                        if( mBiggerThanZero )
                            cond = ( number <= 0 );
                        else
                            cond = ( number < 0 );
                        
                        if( mMustBePositiveNumber && cond )
                        { 
                            setText( mInitText );                              
                        }
                        else
                        {
                            // For example, with a maximum of 100, the field holds "15", and the
                            // user types "0", the text "150" is over the limit, so the field
                            // reverts to "15".
                            if( (mMaxNumberValue != -1) && (number > mMaxNumberValue) ) 
                            {
                                setText( mInitText );
                            }
                            else
                            {
                                mInitText = text;
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        // Catches non-numeric text such as "1a" and values outside the int range
                        // such as "99999999999", which `Integer.parseInt` rejects. The field then
                        // reverts.
                        setText( mInitText );            				
                    }		    		
                }    			
            }
            
            public void keyTyped( KeyEvent k ){}
        });    
    }
    
    public Dimension getMinimumSize()
    {
        // The width of six zero digits is computed once and cached, so later font or height
        // changes do not alter the minimum.
        if( mMin == null )	
            mMin = new Dimension( getFontMetrics( getFont()).stringWidth( "000000" ), getHeight() );
        
        return mMin;
    }
    
    public void SetPositiveNumber( boolean isPositiveNumber )
    {
        // Only affects checks made on later key releases, so text already accepted stays as it is.
        mMustBePositiveNumber = isPositiveNumber;
    }
    
    public boolean IsPositiveNumber()
    {
        return mMustBePositiveNumber;
    }
    
    private Dimension mMin;	
    private String  mInitText;
    private int  mMaxNumberValue;
    private boolean mMustBePositiveNumber;
    private boolean mBiggerThanZero;
}
