package com.evdevel.ui;

/**
 * The context a report view is opened in; the project prepares the view for it when the view is
 * activated (Project.prepareView).
 */
public interface ViewContext
{
}
