/*
 * Looks up localized strings in a ResourceBundle and fills in MessageFormat arguments. Every
 * overload ends in the three-argument form, which falls back to returning the key itself.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Message {

  /**
   * Returns the key when the bundle is null or when the lookup or formatting throws, for example
   * on a missing key. With no arguments the raw value is returned unformatted, so its apostrophes
   * stay as written.
   */
  public static String Arg(ResourceBundle bundle, String key, Object[] objects) {

    if (bundle == null) {
      return key;
    }

    try {
      String value = bundle.getString(key);
      if (objects == null || objects.length == 0) {
        return value;
      }
      // Doubling each apostrophe makes MessageFormat print it as is instead of starting a quoted
      // section. Example: "Can't open {0}" with "a.txt" gives "Can't open a.txt".
      value = value.replaceAll("'", "''"); // see MessageFormat javadoc

      MessageFormat mf = new MessageFormat(value);
      return mf.format(objects);
    } catch (Exception e) {
      return key;
    }
  }

  public static String Arg(ResourceBundle bundle, String key) {
    return Message.Arg(bundle, key, new Object[0]);
  }

  public static String Arg(ResourceBundle bundle, String key, Object arg) {
    return Message.Arg(bundle, key, new Object[] { arg });
  }

  public static String Arg(ResourceBundle bundle, String key, Object arg1, Object arg2) {

    return Message.Arg(bundle, key, new Object[] { arg1, arg2 });
  }

  public static String Arg(ResourceBundle bundle, String key, Object arg1, Object arg2, Object arg3) {

    return Message.Arg(bundle, key, new Object[] { arg1, arg2, arg3 });
  }

  public static String Arg(ResourceBundle bundle, String key, Object arg1, Object arg2, Object arg3, Object arg4,
      Object arg5, Object arg6) {

    return Message.Arg(bundle, key, new Object[] { arg1, arg2, arg3, arg4, arg5, arg6 });
  }

  public static String Arg(String key) {
    return Message.Arg(AbstractApplication.GetResourceBundle(), key);
  }
}
