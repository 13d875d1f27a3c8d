package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.awebrank.ui.reports.ChangePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Two-cell row: the position label sits right-aligned in the left half and the change label
 * left-aligned in the right half, each in its own GridBag panel so the pair meets at the middle.
 */
public class PositionAndChangePanel extends JPanel {
	private JLabel          mPostitionLabel;
	private JLabel          mChangeLabel;
	private JPanel mPositionPanel;
	private JPanel mChangesPanel;

	public PositionAndChangePanel() {
		setDoubleBuffered(false);
		setLayout(new GridLayout(1, 2));

		mPositionPanel = new JPanel(new GridBagLayout());
		mChangesPanel = new JPanel(new GridBagLayout());
		add(mPositionPanel);
		add(mChangesPanel);
		GridBagConstraints gbc = new GridBagConstraints();
		mPostitionLabel = new JLabel();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(1, 0, 0, 2);
		mPositionPanel.add(mPostitionLabel, gbc);

		mChangeLabel = new JLabel();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 2, 0, 0);
		mChangesPanel.add(mChangeLabel, gbc);

		// Sets the same white on the panel, both sub-panels and both labels, so no part shows a
		// different color before a caller sets one.
		SetBackgroundColor(Color.WHITE);

		mPostitionLabel.setOpaque(true);
		mChangeLabel.setOpaque(true);
		setOpaque(true);
		mPositionPanel.setOpaque(true);
		mChangesPanel.setOpaque(true);
	}

	/**
	 * Set the text of position
	 * 
	 * @param position - The position text.
	 * @param bold - Tells if the font is bold.
	 */
	public void SetPosition(String position, boolean bold) {
		// Clears any icon so the position cell shows only text, even if the label held an icon
		// before.
		mPostitionLabel.setText(position);
		mPostitionLabel.setIcon(null);
		if (bold == true)
			mPostitionLabel.setFont(ChangePanel.kBoldFont);
		else
			mPostitionLabel.setFont(ChangePanel.kPlainFont);
	}

	public void SetPositionFont(Font f) {
		mPostitionLabel.setFont(f);
	}
	
	/**
	 * Set the image icon onto the changes label
	 * 
	 * @param icon
	 *         The icon to be shown
	 * @param text
	 *         The change text
	 * @param bold
	 *         Tells if both labels use the bold font
	 */
	public void SetChange(ImageIcon icon, String text, boolean bold) {
		mChangeLabel.setIcon(icon);
		mChangeLabel.setText(text);

		// The bold flag applies to both labels, so a later SetChange overrides a font chosen by
		// SetPosition or SetPositionFont.
		if (bold == true) {
			mPostitionLabel.setFont(ChangePanel.kBoldFont);
			mChangeLabel.setFont(ChangePanel.kBoldFont);
		} else {
			mPostitionLabel.setFont(ChangePanel.kPlainFont);
			mChangeLabel.setFont(ChangePanel.kPlainFont);
		}
	}

	/**
	 * Sets text color of the two labels.
	 */
	public void setTextColor(Color color) {
		mPostitionLabel.setForeground(color);
		mChangeLabel.setForeground(color);
		setForeground(color);
		mPositionPanel.setForeground(color);
		mChangesPanel.setForeground(color);
	}

	/**
	 * Sets background color of the two labels
	 */
	public void SetBackgroundColor(Color color) {
		mPostitionLabel.setBackground(color);
		mChangeLabel.setBackground(color);
		setBackground(color);
		mPositionPanel.setBackground(color);
		mChangesPanel.setBackground(color);
	}

	/**
	 * See
	 * javax.swing.JComponent#isOpaque()
	 * 
	 * @see javax.swing.JComponent#isOpaque()
	 */
	/* override */
	public boolean isOpaque() {
		// Reports itself non-opaque when its background equals an opaque grand-parent's, so the
		// grand-parent's fill serves and this panel skips painting its own.
		final Color background = getBackground();
		Component parent = getParent();
		if (parent != null) {
			parent = parent.getParent(); // grand-parent
		}
		final boolean colorMatch = (background != null) && (parent != null) && background.equals(parent.getBackground())
				&& parent.isOpaque(); // only look at grand-parent
		return !colorMatch && super.isOpaque();
	}

	/**
	 * This implementation does nothing.
	 */
	/* override */
	public void revalidate() {}

	/**
	 * This implementation does nothing.
	 */
	/* override */
	public void repaint(long tm, int x, int y, int width, int height) {}

	/**
	 * This implementation does nothing.
	 */
	/* override */
	public void repaint(Rectangle r) {}

	/**
	 * This implementation does nothing.
	 */
	/* override */
	public void repaint() {}

	/**
	 * If the "text" property changes, firePropertyChange is called. All other
	 * property changes are ignored.
	 */
	/* override */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// Compares by reference, so only the interned literal "text" passes; an equal string built
		// at runtime is ignored.
		if (propertyName == "text") {
			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}

	/**
	 * This implementation does nothing.
	 */
	/* override */
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}

	/**
	 * Validates the component tree directly through validateTree.
	 */
	/* override */
	public void validate() {
		// Lays out children at once through validateTree instead of going through the invalidation
		// machinery.
		validateTree();
	}
}
