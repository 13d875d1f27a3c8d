package com.evdevel.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Provides utility methods for getting localized strings from resource bundles.
 *
 */
public class LocalizedStrings {
  /**
   * Formats a localized message with specified parameter values
   *
   *
   * @param baseString the localized string to use as key
   * @param params message parameters
   * @return the formated localized message
   * @see MessageFormat
   */
  public static String format(ResourceBundle bundle, String baseString, Object... params) {
    // With no bundle, the key itself is returned unformatted.
    if (bundle == null) {
      return baseString;
    }
    try {
      String localized = bundle.getString(baseString);
      if ((params != null)&&(params.length != 0)) {
        // if there are parameters then...
        // escape all quotes
        localized = localized.replaceAll("'", "''");
        return new MessageFormat(localized).format(params);
      }
      // if there are no parameters then return base string
      return localized;
    } catch (Exception e) {
      // A missing key or bad pattern falls back to the key.
      return baseString; // here, baseString is, evidently, the key of the string
    }
  }

  /**
   * Wrapper function for format that has no arguments.
   *
   * @see #format
   */
  public static String getString(ResourceBundle bundle, String modifBase) {
    return format(bundle, modifBase, new Object[0]);
  }

  /**
   * Wrapper function for format that has one argument.
   *
   * @see #format
   */
  public static String format(ResourceBundle bundle, String base, Object arg1) {
    return format(bundle, base, new Object[]{arg1});
  }

  /**
   * Wrapper function for format that has two arguments.
   *
   * @see #format
   */
  public static String format(ResourceBundle bundle, String base, Object arg1, Object arg2) {
    return format(bundle, base, new Object[]{arg1, arg2});
  }

  /**
   * Wrapper function for format that has three arguments.
   *
   * @see #format
   */
  public static String format(ResourceBundle bundle, String base, Object arg1, Object arg2, Object arg3) {
    return format(bundle, base, new Object[]{arg1, arg2, arg3});
  }

  /**
   * Wrapper function for format that has six arguments.
   *
   * @see #format
   */
  public static String format(ResourceBundle bundle, String base, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
    return format(bundle, base, new Object[]{arg1, arg2, arg3,arg4,arg5,arg6});
  }
}
