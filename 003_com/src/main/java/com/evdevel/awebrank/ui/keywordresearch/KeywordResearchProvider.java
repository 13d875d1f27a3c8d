/*
 * Supplies a menu title, a display panel and an unsaved-changes flag.
 */
package com.evdevel.awebrank.ui.keywordresearch;

import javax.swing.JPanel;

public interface KeywordResearchProvider
{
    String getTitle();
    JPanel getPanel();
    boolean hasUnsavedChanges();
}
