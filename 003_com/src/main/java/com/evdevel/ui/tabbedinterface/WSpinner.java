package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;

/*
 * Spinner that contains a small text field
 * it may be set editable or read only
 */
public class WSpinner extends WPanel {
	private int mCurrentValue;
	private int mMinValue;
	private int mMaxValue;
	
	private JButton mIncrease;
	private JButton mDecrease;

	// text field
	private JTextField mText;

	// background of text field; The special background is composed of three parts 
	// left - right - repeat
	private BackgroundLabel mLeft = new BackgroundLabel(kLeft);
	private BackgroundLabel mRight = new BackgroundLabel(kRight);
	private BackgroundLabel mCenter = new BackgroundLabel(kRepeat, -1);

	private static final ImageIcon kLeft = AbstractUserInterface.getUiImageIcon("text-field-left");
	private static final ImageIcon kRight = AbstractUserInterface.getUiImageIcon("text-field-right");
	private static final ImageIcon kRepeat = AbstractUserInterface.getUiImageIcon("text-field-repeat");

	private static final ImageIcon kLeftFocus = AbstractUserInterface.getUiImageIcon("text-field-left-focus");
	private static final ImageIcon kRightFocus = AbstractUserInterface.getUiImageIcon("text-field-right-focus");
	private static final ImageIcon kRepeatFocus = AbstractUserInterface.getUiImageIcon("text-field-repeat-focus");

	private static final ImageIcon kSpinnerUp = AbstractUserInterface.getUiImageIcon("spinner-up");
	private static final ImageIcon kSpinnerDown = AbstractUserInterface.getUiImageIcon("spinner-down");
	
	/**
	 * @param	x							Minimum value that the value may take
	 * @param	y							Maximum value that the value may take 
	 * @param	z							Starting value for the spinner
	 * @param	trackFocus					Define if spinner should change background when focus is gained or lost
	 * @param	editable					The text field is read only or editable
	 */
	public WSpinner(int x, int y, int z, boolean trackFocus, boolean editable){
		super(new BorderLayout());
		mMinValue = x;
		mMaxValue = y;
		mCurrentValue= z;
		
		mText = new JTextField(2);
		mText.setEditable(editable);
		mText.setText(Integer.toString(mCurrentValue));
		Build(trackFocus);
	}

	private void Build(boolean trackFocus){
		add(mLeft, BorderLayout.WEST);
		add(mRight, BorderLayout.EAST);
		add(mCenter, BorderLayout.CENTER);

		mText.setBorder(BorderFactory.createEmptyBorder());
		mText.setOpaque(false);
		mText.setFont(WLabel.kFont);
		mText.setBackground(Color.white);
		
		
		// The background parts will be changed when entering in "focus state".
		if (trackFocus){
			mText.addFocusListener(new FocusListener(){
				public void focusLost(FocusEvent e){
					mLeft.SetImage(kLeft);
					mRight.SetImage(kRight);
					mCenter.SetImage(kRepeat);
					
					mLeft.repaint();
					mRight.repaint();
					mCenter.repaint();
				}
				public void focusGained(FocusEvent e){
					mLeft.SetImage(kLeftFocus);
					mRight.SetImage(kRightFocus);
					mCenter.SetImage(kRepeatFocus);
					
					mLeft.repaint();
					mRight.repaint();
					mCenter.repaint();
				}
			});
		}
		
		mCenter.add(mText, BorderLayout.CENTER);
		
		WPanel buttonsPanel = new WPanel(new GridLayout(2, 1));
		buttonsPanel.setOpaque(false);
	
		mIncrease = new JButton(kSpinnerUp);
		mIncrease.setMargin(new Insets(0, 0, 0, 0));
		mIncrease.setFocusable(false);
		mIncrease.setContentAreaFilled(false);
		mIncrease.setOpaque(false);
		mIncrease.setBorder(BorderFactory.createEmptyBorder());
		mDecrease = new JButton(kSpinnerDown);
		mDecrease.setMargin(new Insets(0, 0, 0, 0));
		mDecrease.setFocusable(false);
		mDecrease.setContentAreaFilled(false);
		mDecrease.setOpaque(false);
		mDecrease.setBorder(BorderFactory.createEmptyBorder());
		
		mIncrease.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Increase();
			}
		});
		
		mDecrease.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Decrease();
			}
		});
		
		buttonsPanel.add(mIncrease);
		buttonsPanel.add(mDecrease);
		
		mCenter.add(buttonsPanel, BorderLayout.EAST);
	}

	private void Increase(){
		mText.requestFocus();
		ReadText();
		
		if (mCurrentValue >= mMaxValue){
			mCurrentValue = mMaxValue;
		}
		else{
			mCurrentValue ++;
		}
		
		mText.setText(Integer.toString(mCurrentValue));
	}
	
	private void Decrease(){
		mText.requestFocus();
		ReadText();

		if (mCurrentValue <= mMinValue){
			mCurrentValue = mMinValue;
		}
		else{
			mCurrentValue --;
		}
		
		mText.setText(Integer.toString(mCurrentValue));
		
	}
	
	/**
	 * Retrieve the selected value from the spinner
	 * @return	Value of the spinner
	 */
	public int GetValue(){
		ReadText();
		return mCurrentValue;
	}

	/**
	 * Takes a number typed in the editable text field, kept within the limits, as the current
	 * value; text that is no number leaves the value as it was.
	 */
	private void ReadText(){
		try{
			mCurrentValue = Math.max(mMinValue, Math.min(mMaxValue, Integer.parseInt(mText.getText().trim())));
		}
		catch (NumberFormatException e){
		}
	}

	/**
	 * Sets the focus to the text field from the spinner
	 */
	public void RequestFocus(){
		mText.requestFocus();
	}
}
