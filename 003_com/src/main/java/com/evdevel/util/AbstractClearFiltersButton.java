/*
 * A Swing button that runs the subclass's ClearFilters on each press. A static initializer loads
 * one shared icon through the system class loader, and each constructor applies it along with a
 * localized tooltip and, on Windows only, a fixed 22 by 22 pixel size.
 */
package com.evdevel.util;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Clear filters button
 * 
 */
public abstract class AbstractClearFiltersButton extends JButton {
	private ResourceBundle mStrBundle;
	private static ImageIcon kIconNormal;

	static {
		InitializeImages();
	}

	/**
	 * Constructor
	 * 
	 * @param aStrBundle
	 */
	public AbstractClearFiltersButton(ResourceBundle aStrBundle) {

		mStrBundle = aStrBundle;

		if (OsDetector.isWindows()) {
			setMinimumSize(new Dimension(22, 22));
			setMaximumSize(new Dimension(22, 22));
			setPreferredSize(new Dimension(22, 22));
			setSize(new Dimension(22, 22));
		}

		setFocusable(false);

		setToolTipText(LocalizedStrings.getString(mStrBundle,"clearbutton.tooltip"));
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ClearFilters();
			}
		});

		setIcon(kIconNormal);
	}

	/**
	 * Load images
	 */
	private static void InitializeImages() {
		URL url = null;

		url = ClassLoader.getSystemResource("com/evdevel/ui/images/broom.png");
		// When the image is not found the icon stays null, so every button is then shown without
		// an icon.
		if (url != null)
			kIconNormal = new ImageIcon(url);
	}

	public abstract void ClearFilters();

}
