/*
 * Declares typed key/value settings access. Getters take a fallback value as their second
 * argument, and setters return a boolean result. It covers string, int, boolean, float and double
 * values, and long values only for writing.
 */
package com.evdevel.settings;

public interface Settings
{
  public String getString(String theKey, String defaultValue);

  public boolean setString(String theKey, String theValue); 

  public int getInt(String theKey, int defaultValue);

  public boolean setInt(String theKey, int theValue);

  public boolean getBoolean(String theKey, boolean defaultValue);

  public boolean setBoolean(String theKey, boolean theValue);

  public float getFloat(String theKey, float defaultValue);

  public boolean setFloat(String theKey, float theValue);

  public boolean setLong(String theKey, long theValue);

  public double getDouble(String theKey, double defaultValue);

  public boolean setDouble(String theKey, double theValue);
}
