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
  public static String format2(ResourceBundle bundle, String baseString, Object[] params) {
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
   * Wrapper function for format2 that has no arguments.
   *
   * @see #format2
   */
  public static String format7(ResourceBundle bundle, String modifBase) {
    return format2(bundle, modifBase, new Object[0]);
  }

  /**
   * Wrapper function for format2 that has one argument.
   *
   * @see #format2
   */
  public static String format6(ResourceBundle bundle, String base, Object arg1) {
    return format2(bundle, base, new Object[]{arg1});
  }

  /**
   * Wrapper function for format2 that has two arguments.
   *
   * @see #format2
   */
  public static String format5(ResourceBundle bundle, String base, Object arg1, Object arg2) {
    return format2(bundle, base, new Object[]{arg1, arg2});
  }

  /**
   * Wrapper function for format2 that has three arguments.
   *
   * @see #format2
   */
  public static String format4(ResourceBundle bundle, String base, Object arg1, Object arg2, Object arg3) {
    return format2(bundle, base, new Object[]{arg1, arg2, arg3});
  }

  /**
   * Wrapper function for format2 that has six arguments.
   *
   * @see #format2
   */
  public static String format3(ResourceBundle bundle, String base, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
    return format2(bundle, base, new Object[]{arg1, arg2, arg3,arg4,arg5,arg6});
  }

  /**
   * Returns the localized string for the key, or the key itself when the bundle lacks it;
   * formatted with the parameters when there are any.
   *
   * @see #format2
   */
  public static String getString(ResourceBundle bundle, String key, Object... params) {
    return format2(bundle, key, params);
  }

  /** @see #getString */
  public static String get(ResourceBundle bundle, String key, Object... params) {
    return format2(bundle, key, params);
  }

  /** @see #getString */
  public static String getText(ResourceBundle bundle, String key) {
    return getString(bundle, key);
  }

  /** @see #getString */
  public static String getLocalizedString(ResourceBundle bundle, String key) {
    return getString(bundle, key);
  }

  /** @see #getString */
  public static String localize(ResourceBundle bundle, String key) {
    return getString(bundle, key);
  }

  /**
   * Formats a localized message with any number of parameter values.
   *
   * @see #format2
   */
  public static String format(ResourceBundle bundle, String key, Object... params) {
    return format2(bundle, key, params);
  }

  /** @see #format2 */
  public static String formatArray(ResourceBundle bundle, String key, Object[] params) {
    return format2(bundle, key, params);
  }

  /** @see #format2 */
  public static String formatWithArgArray(ResourceBundle bundle, String key, Object[] params) {
    return format2(bundle, key, params);
  }

  /** @see #format6 */
  public static String formatOne(ResourceBundle bundle, String key, Object arg1) {
    return format6(bundle, key, arg1);
  }

  /** @see #format6 */
  public static String formatOneArg(ResourceBundle bundle, String key, Object arg1) {
    return format6(bundle, key, arg1);
  }

  /** @see #format6 */
  public static String formatWithArg(ResourceBundle bundle, String key, Object arg1) {
    return format6(bundle, key, arg1);
  }

  /** @see #format6 */
  public static String localizeWithArg(ResourceBundle bundle, String key, Object arg1) {
    return format6(bundle, key, arg1);
  }

  /** @see #format6 */
  public static String getTextWithArg(ResourceBundle bundle, String key, Object arg1) {
    return format6(bundle, key, arg1);
  }

  /** @see #format5 */
  public static String formatTwo(ResourceBundle bundle, String key, Object arg1, Object arg2) {
    return format5(bundle, key, arg1, arg2);
  }

  /** @see #format5 */
  public static String formatTwoArgs(ResourceBundle bundle, String key, Object arg1, Object arg2) {
    return format5(bundle, key, arg1, arg2);
  }

  /** @see #format5 */
  public static String formatWithTwoArgs(ResourceBundle bundle, String key, Object arg1, Object arg2) {
    return format5(bundle, key, arg1, arg2);
  }

  /** @see #format5 */
  public static String localizeWithArgs(ResourceBundle bundle, String key, Object arg1, Object arg2) {
    return format5(bundle, key, arg1, arg2);
  }

  /** @see #format5 */
  public static String getTextWithArgs(ResourceBundle bundle, String key, Object arg1, Object arg2) {
    return format5(bundle, key, arg1, arg2);
  }

  /** @see #format4 */
  public static String formatThreeArgs(ResourceBundle bundle, String key, Object arg1, Object arg2, Object arg3) {
    return format4(bundle, key, arg1, arg2, arg3);
  }

  /** @see #format4 */
  public static String formatWithThreeArgs(ResourceBundle bundle, String key, Object arg1, Object arg2, Object arg3) {
    return format4(bundle, key, arg1, arg2, arg3);
  }

  /** @see #getString */
  public static String getMessage(ResourceBundle bundle, String key) {
    return getString(bundle, key);
  }

  /** @see #format */
  public static String formatMessage(ResourceBundle bundle, String key, Object... params) {
    return format2(bundle, key, params);
  }

  /** @see #format */
  public static String formatString(ResourceBundle bundle, String key, Object... params) {
    return format2(bundle, key, params);
  }

  /** @see #format */
  public static String getFormatted(ResourceBundle bundle, String key, Object... params) {
    return format2(bundle, key, params);
  }
}
