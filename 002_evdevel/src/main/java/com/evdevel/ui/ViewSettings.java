package com.evdevel.ui;

/**
 * The settings a report view is created with (handed by the report that opens the view).
 */
public interface ViewSettings
{
}
