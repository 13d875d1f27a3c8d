/*
 * Frames caller-supplied content in a box: a colored header strip with a shadowed title, thin gray
 * lines down both sides, a fixed footer strip, and a content area in the middle. The constructor
 * picks the header images by color index and assembles nested BorderLayout panels. The header and
 * footer are each built from a left cap, a repeated center and a right cap. SetPanel swaps the
 * content, and AddButtonToTitle places a flat button at the right end of the header, next to the
 * title.
 */
package com.evdevel.ui.tabbedinterface;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class TitledPanel extends WPanel
{
	/**
	 * The content area and title label are protected so subclasses can reach them directly;
	 * SetPanel empties and refills mCenter.
	 */
	protected WPanel  mCenter;
	protected ShadowLabel mTitleLabel;

	private BackgroundLabel mUpperLeft;
	private BackgroundLabel mUpperRight;
	private BackgroundLabel mUpperCenter;

	/**
	 * Footer strips are created in field initializers, before the constructor body runs, from
	 * static images that were loaded when the class was initialized.
	 */
	private BackgroundLabel mFooterLeft  = new BackgroundLabel(kFooterLeft);
	private BackgroundLabel mFooterRight = new BackgroundLabel(kFooterRight);
	private BackgroundLabel mFooterCenter = new BackgroundLabel(kFooterRepeat, -1);

	private static final Color kLineColor = new Color (219, 219, 219);

	// color constants
	public static final int kColorGreen   = 0;
	/**
	 * Color indices for the constructor, 0 to 5, in the same order as the header tables; any other
	 * value throws ArrayIndexOutOfBoundsException. Yellow, orange and magenta sit at different
	 * indices here than in GlowButton.
	 */
	public static final int kColorBlue    = 1;
	public static final int kColorRed     = 2;
	public static final int kColorYellow  = 3;
	public static final int kColorOrange  = 4;
	public static final int kColorMagenta = 5;

	// panel header
	public static final ImageIcon kHeaderLeft[] = {
		AbstractUserInterface.getUiImageIcon("panel-header-green-left"), 
		AbstractUserInterface.getUiImageIcon("panel-header-blue-left"), 
		AbstractUserInterface.getUiImageIcon("panel-header-red-left"), 
		AbstractUserInterface.getUiImageIcon("panel-header-yellow-left"), 
		AbstractUserInterface.getUiImageIcon("panel-header-orange-left"), 
		AbstractUserInterface.getUiImageIcon("panel-header-magenta-left")
	};

	public static final ImageIcon kHeaderRight[] = {
		AbstractUserInterface.getUiImageIcon("panel-header-green-right"), 
		AbstractUserInterface.getUiImageIcon("panel-header-blue-right"), 
		AbstractUserInterface.getUiImageIcon("panel-header-red-right"), 
		AbstractUserInterface.getUiImageIcon("panel-header-yellow-right"), 
		AbstractUserInterface.getUiImageIcon("panel-header-orange-right"), 
		AbstractUserInterface.getUiImageIcon("panel-header-magenta-right")
	};

	public static final ImageIcon kHeaderRepeat[] = {
		AbstractUserInterface.getUiImageIcon("panel-header-green-repeat"), 
		AbstractUserInterface.getUiImageIcon("panel-header-blue-repeat"), 
		AbstractUserInterface.getUiImageIcon("panel-header-red-repeat"), 
		AbstractUserInterface.getUiImageIcon("panel-header-yellow-repeat"), 
		AbstractUserInterface.getUiImageIcon("panel-header-orange-repeat"), 
		AbstractUserInterface.getUiImageIcon("panel-header-magenta-repeat")
	};

	private static final ImageIcon kFooterLeft   = AbstractUserInterface.getUiImageIcon("panel-bottom-left");
	private static final ImageIcon kFooterRight  = AbstractUserInterface.getUiImageIcon("panel-bottom-right");
	private static final ImageIcon kFooterRepeat = AbstractUserInterface.getUiImageIcon("panel-bottom-repeat");

	/**
	 * Each side line is a 1-pixel matte line in kLineColor, with a 1-pixel empty gap on its outer
	 * side.
	 */
	private static final Border kLeftBorder  = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0), BorderFactory.createMatteBorder(0, 1, 0, 0, kLineColor));
	private static final Border kRightBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1), BorderFactory.createMatteBorder(0, 0, 0, 1, kLineColor));

	//ctor
	public TitledPanel (String title, int color)
	{
		super(new BorderLayout(0, 0));

		mUpperLeft  = new BackgroundLabel(kHeaderLeft[color]);
		mUpperRight = new BackgroundLabel(kHeaderRight[color]);
		mUpperCenter = new BackgroundLabel(kHeaderRepeat[color], -1);

		mTitleLabel = new ShadowLabel(title);
		mCenter  = new WPanel(new BorderLayout());
		// The title fills the center of the header strip, which leaves the EAST slot free for
		// AddButtonToTitle.
		mUpperCenter.add(mTitleLabel, BorderLayout.CENTER);

		WPanel upperArea = new WPanel(new BorderLayout(0, 0));
		upperArea.add(mUpperLeft, BorderLayout.WEST);
		upperArea.add(mUpperRight, BorderLayout.EAST);
		upperArea.add(mUpperCenter, BorderLayout.CENTER);
		add(upperArea, BorderLayout.NORTH);

		// The empty side panels exist only to carry the line borders down both sides of the
		// content.
		WPanel leftPanel = new WPanel();
		leftPanel.setBorder(kLeftBorder);
		WPanel rightPanel = new WPanel();
		rightPanel.setBorder(kRightBorder);
		add(leftPanel, BorderLayout.WEST);
		add(rightPanel, BorderLayout.EAST);
		WPanel lowerArea = new WPanel(new BorderLayout(0, 0));
		lowerArea.add(mFooterLeft, BorderLayout.WEST);
		lowerArea.add(mFooterRight, BorderLayout.EAST);
		lowerArea.add(mFooterCenter, BorderLayout.CENTER);

		// Leaves 10 pixels of space between the header and the content.
		mCenter.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		add(mCenter, BorderLayout.CENTER);
		add(lowerArea, BorderLayout.SOUTH);
	}

	/**
	 * Turns off the button's own background painting, border and focus, so only its text or icon
	 * shows over the header image, and makes its font bold. Unlike SetPanel, this method requests
	 * no revalidate.
	 */
	public void AddButtonToTitle (JButton button)
	{
		button.setContentAreaFilled(false);
		button.setOpaque(false);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setFocusable(false);
		button.setFont(button.getFont().deriveFont(Font.BOLD));

		mUpperCenter.add(button, BorderLayout.EAST);
	}

	/**
	 * Content is replaced, not stacked: removeAll empties the area before the new component goes
	 * in, and revalidate makes the layout pick it up.
	 */
	public void SetPanel (JComponent component)
	{
		mCenter.removeAll();
		mCenter.add(component, BorderLayout.CENTER);
		mCenter.revalidate();
	}
}
