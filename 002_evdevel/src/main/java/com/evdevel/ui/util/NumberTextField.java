package com.evdevel.ui.util;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

/**
 * 
 * class that ensures that only numbers can be entered in a JTextField
 *
 */
public final class NumberTextField extends JTextField
{
  private String mInitText;
  private int mMaxNumberValue;
  private boolean mMustBePositiveNumber;
  
  private boolean mBiggerThanZero;
  
  
  public  NumberTextField() {
    // A maximum of -1 means no upper limit. By default the value must be positive and greater than
    // zero.
    this(0, -1);
  }
  
  public  NumberTextField(int columns) {
    this(columns, -1);
  }
  
  public  NumberTextField(int columns, int maxNumberValue)
  {
    this(columns, maxNumberValue, true);
  }
  
  @Override
  public void setText(String text)
  {
    // Every text set here becomes the last accepted value, which invalid input restores.
    super.setText(text);
    mInitText = text;
  }
  
  @Override
  public String getText()
  {
    String text = super.getText();
    // A blank field reports the last accepted text instead of an empty string.
    if (text.trim().length() == 0) {
      text = mInitText;
    }
    return text;
  }

  public  NumberTextField(int columns, int maxNumberValue, boolean mustBePositiveNumber)
  {
    this(columns, maxNumberValue, mustBePositiveNumber, true);
  }
  
  public NumberTextField(int columns, int maxNumberValue, boolean mustBePositiveNumber, boolean biggerThanZero)
  {
    super(columns);

    mMaxNumberValue = maxNumberValue;
    mMustBePositiveNumber = mustBePositiveNumber;
    mBiggerThanZero = biggerThanZero;
    
    this.addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent e)
      {
        
      }

      public void keyPressed(KeyEvent e)
      {
        
      }

      public void keyReleased(KeyEvent e)
      {
          // The raw content is read through super.getText, bypassing the blank-field fallback
          // above.
          String text = NumberTextField.super.getText();
          // Empty text is left alone, so the user can clear the field while typing; so is a lone
          // "-" when negatives are allowed, so a negative number can be started.
          if (text.length() > 0 && !(!mMustBePositiveNumber && text.equals("-")))
          {
            try
            {
              // Anything that is not a plain int is rejected, including values beyond the int
              // range. It falls into the catch and the last accepted text is restored.
              int number = Integer.parseInt(text);
              
              // numbers rejected when a positive number is required
              boolean specialCases = false;
              // For example, when mBiggerThanZero is true, 0 is rejected. When it is false, 0 is
              // allowed and only negatives are rejected.
              if (mBiggerThanZero) {
                specialCases = (number <= 0);
              }
              else {
                specialCases = (number < 0);
              }
              
              // Rejection resets the field to the last accepted text. An accepted value becomes
              // the new fallback without calling setText.
              if (mMustBePositiveNumber && specialCases)
                NumberTextField.this.setText(mInitText);
              else if ((mMaxNumberValue != -1) && (number > mMaxNumberValue))
                NumberTextField.this.setText(mInitText);
              else
                mInitText = text;
            }
            catch(Exception ex)
            {
              /** its not a number - reset the previous text */
              NumberTextField.this.setText(mInitText);
            }
          }
      }
    });
  }

  public void SetPositiveNumber(boolean mustBePositiveNumber)
  {
    mMustBePositiveNumber = mustBePositiveNumber;
  }
  
  public boolean IsPositiveNumber()
  {
    return mMustBePositiveNumber;
  }
}
