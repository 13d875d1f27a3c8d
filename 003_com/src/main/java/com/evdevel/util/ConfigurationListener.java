/*
 * Callback contract reporting configuration errors and text messages to listeners.
 */
package com.evdevel.util;

import com.evdevel.ConfigurationException;

public interface ConfigurationListener {
	public void onConfigurationError(ConfigurationException e);
	
	public void onMessage(String msg);	
}
