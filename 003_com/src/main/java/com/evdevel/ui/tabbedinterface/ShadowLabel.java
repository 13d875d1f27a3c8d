/*
 * Draws label text with a soft offset shadow: the text is painted once in the shadow color at 70%
 * opacity, shifted by a fixed offset, and then again normally on top.
 */
package com.evdevel.ui.tabbedinterface;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

public class ShadowLabel extends JLabel
{
	private static final Font  kFont = new Font("Arial", Font.BOLD, 12);
	
	private int mShadowOffsetX;
	private int mShadowOffsetY;
	
	private Color  mShadowColor;
	
	private static final Color kShadowColor = Color.white;
	
	private static final int kDefaultShadowOffsetX = 0;
	/**
	 * The defaults put a white shadow one pixel below the text, with no sideways shift.
	 */
	private static final int kDefaultShadowOffsetY = 1;

	public ShadowLabel (String text, int shadowOffsetX, int shadowOffsetY)
	{
		super(text);
		setFont(kFont);
		setOpaque(false);
		
		mShadowOffsetX = shadowOffsetX;
		mShadowOffsetY = shadowOffsetY;

		mShadowColor = kShadowColor;
	}

	public ShadowLabel (String text)
	{
		this (text, kDefaultShadowOffsetX, kDefaultShadowOffsetY);
	}

	public void setShadowColor (Color shadowColor)
	{
		mShadowColor = shadowColor;
	}

	public Color getShadowColor ()
	{
		return mShadowColor;
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent (Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		Object antiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		Color textColor = getForeground();

		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
							RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// The shadow pass uses a copy of the graphics, so its translation and transparency do not
		// carry over to the main pass or to the caller.
		Graphics2D g2d = (Graphics2D) g2.create();
		g2d.translate(mShadowOffsetX, mShadowOffsetY);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
		// The foreground is swapped temporarily because the inherited painter draws text in the
		// foreground color; the saved color is put back before the second pass.
		setForeground(mShadowColor);
		super.paintComponent(g2d);
		g2d.dispose();

		setForeground(textColor);
		super.paintComponent(g2);

		// The antialiasing hint was set on the caller's graphics, so the earlier value is put
		// back; when there was none, the hint stays on.
		if (null != antiAliasingHint)
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
								antiAliasingHint);
	}
}
