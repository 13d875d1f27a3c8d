/*
 * Holds shared icons as static fields, which are loaded once, when the class is first initialised.
 * Seven are read from classpath paths through the system class loader, and one comes from
 * UserInterface.GetImageIcon.
 */
package com.evdevel.awebrank.ui;

import javax.swing.ImageIcon;

import com.evdevel.ui.util.ResourceIcons;

public class IconSet extends ResourceIcons {
	/**
	 * getSystemResource returns null for a path that is not found on the classpath, so each path
	 * must match an image packaged with the application.
	 */
	public static final ImageIcon URL_ICON = new ImageIcon(
			ClassLoader.getSystemResource("com/evdevel/ui/images/url.png"));
	public static final ImageIcon KEYWORD_ICON = new ImageIcon(
			ClassLoader.getSystemResource("com/evdevel/ui/images/keyword.png"));
	public static final ImageIcon SEARCH_ENGINE_ICON = new ImageIcon(
			ClassLoader.getSystemResource("com/evdevel/ui/images/search-engine.png"));
	public static final ImageIcon REP_OVERVIEW_ICON = new ImageIcon(
			ClassLoader.getSystemResource("com/evdevel/ui/images/rep-overview.png"));
	public static final ImageIcon VIEW_RANKINGS_ICON = new ImageIcon(
			ClassLoader.getSystemResource("com/evdevel/ui/images/view_rankings.png"));
	public static final ImageIcon COMPETITION_RANKINGS_ICON = new ImageIcon(
			ClassLoader.getSystemResource("com/evdevel/ui/images/competition_rankings.png"));
	public static final ImageIcon TOP_ICON = new ImageIcon(
			ClassLoader.getSystemResource("com/evdevel/ui/images/top.png"));
	public static final ImageIcon PREFS_ICON = UserInterface
			.GetImageIcon("com/evdevel/ui/images/prefs16.png");
}
