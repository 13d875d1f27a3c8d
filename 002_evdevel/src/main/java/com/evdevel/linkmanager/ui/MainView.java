package com.evdevel.linkmanager.ui;

import com.evdevel.ui.ViewHost;

import javax.swing.JPanel;

/**
 * The main window as the link views see it: it keeps the link type chosen in the views (0 all,
 * 1 text, 2 image, 3 nofollow links), decorates printed headers and opens the drill-down of a
 * link text.
 */
public interface MainView extends ViewHost
{
  /**
   * One value for all link views: 0 all, 1 text, 2 image, 3 nofollow links.
   */
  int getLinkType();

  void setLinkType( int linkType );

  /** Adds the project's title to a header that is printed. */
  void decorateHeader( JPanel header );

  /**
   * Opens the links with this link text; mode 0 all, 1 unchanged, 2 added, 3 removed links.
   */
  void drillDown( String linkText, int mode );
}
