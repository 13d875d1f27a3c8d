package com.evdevel.db;

import com.evdevel.util.ConfigurationListener;

/**
 * Interface to be used by database instances that want to provide access to the settings.
 */
public interface SettingsHolder extends DatabaseOperations {
    public ConfigurationListener getSettings();
    
    public void setSettings(ConfigurationListener settings);
    
}
