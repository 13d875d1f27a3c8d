/*
 * Builds a clickable button out of three image strips (a left cap, a repeated center and a right
 * cap) around a shadowed text label, in one of six color sets chosen by index. The constructor
 * copies that color's normal, hover and pushed images into instance fields, builds the strips from
 * the normal set, and attaches one shared mouse listener to all four components. That listener
 * tracks whether the pointer is inside and whether a press is held, and swaps all three strips to
 * the matching image set. A left-button click is passed on to the single registered
 * ActionListener.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class GlowButton extends WPanel
{
	/**
	 * Per-instance copies of the chosen color's hover and pushed images, filled by InitColor and
	 * read by SetHover and SetPushed.
	 */
	private ImageIcon mButtonLeftHover;
	private ImageIcon mButtonRightHover;
	private ImageIcon mButtonRepeatHover;
	private ImageIcon mButtonLeftPushed;
	private ImageIcon mButtonRightPushed;
	private ImageIcon mButtonRepeatPushed;

	/**
	 * Normal-state images; the constructor also builds the strips from these, so they must be set
	 * before the labels are created.
	 */
	private ImageIcon mButtonLeft;
	private ImageIcon mButtonRight;
	private ImageIcon mButtonRepeat;

	/**
	 * Mouse state kept by the shared listener: whether the pointer is inside the button, and
	 * whether a press is currently held. Together they decide which image set shows after enter,
	 * exit and release.
	 */
	private boolean   mIsMouseOver;
	private boolean   mIsPushed = false;

	private ActionListener mListener;

	private JLabel            mDescLabel;

	private BackgroundLabel mLeft;
	private BackgroundLabel mRight;
	private BackgroundLabel mCenter;

	/**
	 * Lookup tables indexed by the kColor constants below; every table has six entries in the same
	 * color order, so index 5 picks orange in all nine.
	 */
	private static final ImageIcon kLeftNormal[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-normal-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-normal-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-normal-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-normal-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-normal-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-normal-left")
	};

	private static final ImageIcon kRightNormal[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-normal-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-normal-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-normal-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-normal-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-normal-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-normal-right")
	};

	private static final ImageIcon kRepeatNormal[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-normal-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-normal-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-normal-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-normal-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-normal-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-normal-repeat")
	};

	private static final ImageIcon kLeftHover[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-hover-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-hover-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-hover-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-hover-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-hover-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-hover-left")
	};

	private static final ImageIcon kRightHover[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-hover-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-hover-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-hover-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-hover-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-hover-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-hover-right")
	};

	private static final ImageIcon kRepeatHover[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-hover-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-hover-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-hover-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-hover-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-hover-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-hover-repeat")
	};

	private static final ImageIcon kLeftPushed[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-pushed-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-pushed-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-pushed-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-pushed-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-pushed-left"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-pushed-left")
	};

	private static final ImageIcon kRightPushed[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-pushed-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-pushed-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-pushed-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-pushed-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-pushed-right"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-pushed-right")
	};

	private static final ImageIcon kRepeatPushed[] = {
		AbstractUserInterface.getUiImageIcon("small-button-green-pushed-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-blue-pushed-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-red-pushed-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-magenta-pushed-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-yellow-pushed-repeat"), 
		AbstractUserInterface.getUiImageIcon("small-button-orange-pushed-repeat")
	};

	/**
	 * Valid color indices for the constructors, 0 to 5; any other value makes InitColor throw
	 * ArrayIndexOutOfBoundsException. The order differs from TitledPanel's constants (there 3 is
	 * yellow), so pass this class's own constants.
	 */
	public static final int kColorGreen   = 0;
	public static final int kColorBlue    = 1;
	public static final int kColorRed     = 2;
	public static final int kColorMagenta = 3;
	public static final int kColorYellow  = 4;
	public static final int kColorOrange  = 5;

	//ctor
	public GlowButton (String desc, int color)
	{
		// With no icon, the label shows only the text.
		this (desc, null, color);
	}	

	//ctor
	public GlowButton (String desc, Icon icon, int color)
	{
		super (new BorderLayout());

		// Must run before the labels below are built, because they read the normal-state fields;
		// without it they would be built from null images.
		InitColor(color);

		mLeft   = new BackgroundLabel (mButtonLeft);
		mRight  = new BackgroundLabel (mButtonRight);
		// Only the center strip gets the extra -1 argument, and it holds the text label in the
		// CENTER slot, so it is the part that takes the remaining width.
		mCenter = new BackgroundLabel (mButtonRepeat, -1);

		mDescLabel = new ShadowLabel(desc);
		mDescLabel.setOpaque(false);
		if(null !=  icon)
			mDescLabel.setIcon(icon);
		mCenter.add(mDescLabel, BorderLayout.CENTER);

		add(mLeft, BorderLayout.WEST);
		add(mCenter, BorderLayout.CENTER);
		add(mRight, BorderLayout.EAST);

		// One listener instance is shared by all four components, so the two state flags stay
		// consistent whichever part the pointer is over. It is also added to the text label,
		// because Swing delivers a mouse event to the deepest component under the pointer that has
		// a mouse listener, and the label covers the center strip.
		MouseAdapter mouseListener = new MouseAdapter () {

			public void mouseEntered (MouseEvent e)
			{
				// Re-entering while the press is still held (pressed inside, dragged out, dragged
				// back in) shows the pushed images again instead of hover.
				mIsMouseOver = true;
				if (mIsPushed)
					SetPushed();
				else
					SetHover();
			}

			public void mouseExited (MouseEvent e)
			{
				mIsMouseOver = false;
				// Leaving always shows the normal images, even while a press is held; mIsPushed
				// stays true so that re-entry can restore the pushed look.
				SetNormal();
			}


			public void mousePressed (MouseEvent e)
			{
				mIsPushed = true;				
				SetPushed();
			}

			public void mouseReleased (MouseEvent e)
			{
				// Releasing outside the button ends in the normal images; releasing inside returns
				// to hover.
				mIsPushed = false;
				if (mIsMouseOver)
					SetHover();
				else
					SetNormal();
			}

			public void mouseClicked (MouseEvent e)
			{
				// Only the primary button triggers the action, and only when a listener is set.
				// The listener receives a null ActionEvent, so it must not read the event.
				if (MouseEvent.BUTTON1 == e.getButton() && null != mListener)
					mListener.actionPerformed(null);
			}

		};
		mLeft.addMouseListener(mouseListener);
		mRight.addMouseListener(mouseListener);
		mCenter.addMouseListener(mouseListener);
		mDescLabel.addMouseListener(mouseListener);
	}

	/**
	 * Copies one color's nine images from the static tables into the instance fields, using the
	 * same index for every table.
	 */
	private void InitColor(int color)
	{
		mButtonLeftHover   = kLeftHover[color];
		mButtonRightHover  = kRightHover[color];
		mButtonRepeatHover = kRepeatHover[color];
		mButtonLeftPushed   = kLeftPushed[color];
		mButtonRightPushed  = kRightPushed[color];
		mButtonRepeatPushed = kRepeatPushed[color];
		mButtonLeft   = kLeftNormal[color];
		mButtonRight  = kRightNormal[color];
		mButtonRepeat = kRepeatNormal[color];
	}

	/**
	 * Replaces the label's icon after construction; a null icon leaves only the text. The whole
	 * button is repainted.
	 */
	public void SetIcon(Icon icon)
	{
		mDescLabel.setIcon(icon);
		repaint();
	}

	/**
	 * Holds a single listener: a later call replaces the earlier one, and null makes clicks do
	 * nothing.
	 */
	public void SetActionListener (ActionListener listener)
	{
		mListener = listener;
	}

	/**
	 * Each of the three state methods sets all three strips from one image set and repaints them,
	 * so the pieces never show a mix of states.
	 */
	private void SetHover ()
	{
		mLeft.SetImage(mButtonLeftHover);
		mRight.SetImage(mButtonRightHover);
		mCenter.SetImage(mButtonRepeatHover);
		mLeft.repaint();
		mRight.repaint();
		mCenter.repaint();
	}

	private void SetNormal ()
	{
		mLeft.SetImage(mButtonLeft);
		mRight.SetImage(mButtonRight);
		mCenter.SetImage(mButtonRepeat);
		mLeft.repaint();
		mRight.repaint();
		mCenter.repaint();
	}

	private void SetPushed ()
	{
		mLeft.SetImage(mButtonLeftPushed);
		mRight.SetImage(mButtonRightPushed);
		mCenter.SetImage(mButtonRepeatPushed);
		mLeft.repaint();
		mRight.repaint();
		mCenter.repaint();
	}
}
