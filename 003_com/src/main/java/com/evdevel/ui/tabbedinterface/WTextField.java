package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTextField;

/*
 * Text Input that has the background painted
 */
public class WTextField extends WPanel {
	// text field
	private JTextField mText;

	// backgrounds of the text field; Background is formed by three images left, right and repeat
	private BackgroundLabel mLeft = new BackgroundLabel(kLeft);
	/**
	 * These read the static icons below; static fields are set when the class loads, before any
	 * instance field initializer runs.
	 */
	private BackgroundLabel mRight = new BackgroundLabel(kRight);
	private BackgroundLabel mCenter = new BackgroundLabel(kRepeat, -1);

	private static final ImageIcon kLeft = AbstractUserInterface.getUiImageIcon("text-field-left");
	private static final ImageIcon kRight = AbstractUserInterface.getUiImageIcon("text-field-right");
	private static final ImageIcon kRepeat = AbstractUserInterface.getUiImageIcon("text-field-repeat");

	private static final ImageIcon kLeftFocus = AbstractUserInterface.getUiImageIcon("text-field-left-focus");
	private static final ImageIcon kRightFocus = AbstractUserInterface.getUiImageIcon("text-field-right-focus");
	private static final ImageIcon kRepeatFocus = AbstractUserInterface.getUiImageIcon("text-field-repeat-focus");

	/**
	 * @param	s			The string that has to be inside the input
	 * @param	trackFocus				Defines if the background will be changed when a different state of the focus is gained
	 */
	public WTextField(String s, boolean trackFocus)
	{
		super(new BorderLayout());

		// mText must exist before Build, which configures it and places it inside mCenter.
		mText = new JTextField(s);
		Build(trackFocus);
	}

	/**
	 * @param	size		The number of columns of the input
	 * @param	trackFocus				Defines if the background will be changed when a different state of the focus is gained
	 */
	public WTextField(int size, boolean trackFocus)
	{
		super(new BorderLayout());

		mText = new JTextField(size);
		Build(trackFocus);
	}

	private void Build(boolean trackFocus){
		add(mLeft, BorderLayout.WEST);
		add(mRight, BorderLayout.EAST);
		add(mCenter, BorderLayout.CENTER);

		mText.setBorder(BorderFactory.createEmptyBorder());
		// Transparent so the painted background images behind the field show through.
		mText.setOpaque(false);
		mText.setFont(WLabel.kFont);
		mText.setBackground(Color.white);
		
		
		// Left - Right - Repeat images will be changed when the focus is gained
		if (trackFocus){
			// All three parts are swapped and repainted together so the left cap, right cap and
			// middle always match.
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
		
		// The field sits over the repeat image, between the left and right caps.
		mCenter.add(mText, BorderLayout.CENTER);
	}

	/**
	 * Uses the default text field set text method
	 * Calls mText.setText(String s)
	 * @param	s		the string that is going to be set
	 */
	public void SetText(String s){		
		mText.setText(s);
	}

	/**
	 * Get the text that is currently entered in the text input
	 * Calls mText.getText()
	 * @return	the text of the input
	 */
	public String GetText(){
		return mText.getText();
	}

	/**
	 * Calls the requestFocus of the underlying text field
	 */
	public void RequestFocus(){
		mText.requestFocus();
	}
	/**
	 * Adds an actionListener to the underlying text field
	 * @param	listener
	 */
	public void addActionListener(ActionListener listener){
		// The listener receives the inner field's action events, which JTextField fires on Enter.
		mText.addActionListener(listener);
	}
}
