/*
 * Contract for an item that TabbedCategory shows as a drawer and, once activated, swaps in as
 * content.
 */
package com.evdevel.ui.suite;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public interface DrawerItem {
	
	public void activate();
	
	public JComponent getContent();
	
	public void reset();
	
	public void onShow();
	
	public String getTitle();
	
	public String getDescription();
	
	public String getHeading();
	
	public ImageIcon getIcon();
}
