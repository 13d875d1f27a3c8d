package com.evdevel.util;

/**
 * Callbacks that the application implements for the Mac OS X application menu actions.
 */
public interface IMacOSXHandlersImpl
{
  /**
   * Implements this method to create the new preferences
   * from one page
   *
   * @param pageIndex to be display first
   */
  public void DisplayNewPreferences(int pageIndex);
  
  /**
   * Implements this method to quit the application
   */
  public void QuitApplication();
  
  /**
   * Implements this method to display the about screen
   */
  public void DisplayAboutBox();
}
