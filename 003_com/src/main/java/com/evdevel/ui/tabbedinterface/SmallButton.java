/*
 * Builds a fixed-look button from three image strips (left cap, repeated center, right cap) around
 * a shadowed text label. It has one image set, no hover or pushed state, and a hand cursor. A
 * shared listener on all four components passes left-button clicks to the single registered
 * ActionListener with a null event. SetText and SetIcon change the label after construction.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class SmallButton extends WPanel
{
	private ImageIcon mButtonLeft;
	private ImageIcon mButtonRight;
	private ImageIcon mButtonRepeat;

	private ActionListener mListener;

	private JLabel mDescLabel;

	private BackgroundLabel mLeft;
	private BackgroundLabel mRight;
	private BackgroundLabel mCenter;

	private static final ImageIcon kLeftNormal   = AbstractUserInterface.getUiImageIcon("smaller-button-left");
	private static final ImageIcon kRightNormal  = AbstractUserInterface.getUiImageIcon("smaller-button-right");
	private static final ImageIcon kRepeatNormal = AbstractUserInterface.getUiImageIcon("smaller-button-repeat");

	//ctor
	public SmallButton (String desc)
	{
		this (desc, null);
	}

	//ctor
	public SmallButton (String desc, Icon icon)
	{
		super (new BorderLayout());

		setBackground(Color.white);
		
		// Must run before the labels are created, because they read the image fields it sets.
		InitColor();

		mLeft   = new BackgroundLabel (mButtonLeft);
		mRight  = new BackgroundLabel (mButtonRight);
		mCenter = new BackgroundLabel (mButtonRepeat, -1);

		mDescLabel = new ShadowLabel(desc);
		// Replaces the bold 12-point font set by ShadowLabel with a plain 13-point one.
		mDescLabel.setFont(mDescLabel.getFont().deriveFont(Font.PLAIN).deriveFont(13f));
		mDescLabel.setOpaque(false);
		if(null != icon)
			mDescLabel.setIcon(icon);
		// Adds 5 pixels of space left and right of the text, and keeps any border the label
		// already had inside that space.
		mDescLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5), mDescLabel.getBorder()));
		mCenter.add(mDescLabel, BorderLayout.CENTER);

		add(mLeft, BorderLayout.WEST);
		add(mCenter, BorderLayout.CENTER);
		add(mRight, BorderLayout.EAST);

		// Shared by all parts, including the text label, because the label gets its own mouse
		// events over the center strip. If no listener is set when the click happens, nothing
		// occurs.
		MouseAdapter mouseListener = new MouseAdapter ()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (MouseEvent.BUTTON1 == e.getButton() && null != mListener)
					mListener.actionPerformed(null);
			}
		};
		mLeft.addMouseListener(mouseListener);
		mRight.addMouseListener(mouseListener);
		mCenter.addMouseListener(mouseListener);
		mDescLabel.addMouseListener(mouseListener);
		
		mLeft.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		mRight.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		mCenter.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		mDescLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Replaces the label text; only the label is repainted, and no relayout is requested here.
	 */
	public void SetText(String text)
	{
		mDescLabel.setText(text);
		mDescLabel.repaint();
	}
	
	private void InitColor()
	{
		mButtonLeft   = kLeftNormal;
		mButtonRight  = kRightNormal;
		mButtonRepeat = kRepeatNormal;
	}

	public void SetIcon(Icon icon)
	{
		mDescLabel.setIcon(icon);
		repaint();
	}

	/**
	 * Keeps a single listener; a later call replaces the earlier one.
	 */
	public void SetActionListener (ActionListener listener)
	{
		mListener = listener;
	}

}
