/*
 * Holds one HTML attribute as a name, an optional value and an optional alternate value, and
 * renders it as text or onto a PrintWriter using the same rules. The caller chooses the alternate
 * rendering on each call. When no alternate is set, the main value is used instead.
 */
package com.evdevel.htmlgenerator;

import com.evdevel.util.TextEscaper;

import java.io.PrintWriter;

public class HtmlAttribute
{
   private String name;
   private String value;
   private String alternateValue;
   
   public HtmlAttribute()
   {}
   
   public HtmlAttribute(String pName)
   {
      this(pName, null, null);
   }
   
   public HtmlAttribute(String pName, String pValue)
   {
      this(pName, pValue, null);
   }
   
   /**
    * Both values pass through TextEscaper.escapeHtml here, while the name is stored exactly as
    * given.
    */
   public HtmlAttribute(String pName, String pValue, String pAlternateValue)
   {
      name = pName;
      value = TextEscaper.escapeHtml(pValue);
      alternateValue = TextEscaper.escapeHtml(pAlternateValue);
   }
   
   public String getName()
   {
      return name;
   }
   
   public void setName(String pName)
   {
      name = TextEscaper.escapeHtml(pName);
   }
   
   public String getValue()
   {
      return value;
   }
   
   public void setValue(String pValue)
   {
      value = pValue;
   }
   
   public void setAlternateValue(String pValue)
   {
      alternateValue = TextEscaper.escapeHtml(pValue);
   }
   
   public String toString()
   {
      return format(false);
   }
   
   /**
    * Returns "" when there is no name, and the bare lower-cased name when both values are null;
    * for example, CHECKED with no values gives checked.
    */
   public String format(boolean writeAlternate)
   {
      if (name == null)
      {
         return "";
      }
      else
      {
         if (value == null && alternateValue == null)
         {
            return name.toLowerCase();
         }
         else
         {
            // This reduces to writeAlternate && alternateValue != null. For example, value a, no
            // alternate and writeAlternate true give name="a".
            boolean generateAlternate = writeAlternate && !(writeAlternate && alternateValue == null);
            return name.toLowerCase() + "=\"" + (generateAlternate ? alternateValue : value) + "\"";
         }
      }
   }
   
   public void writeTo(PrintWriter pFile, boolean writeAlternate)
   {
      if (name == null)
      {
         return;
      }
      else
      {
         if (value == null && alternateValue == null)
         {
            pFile.print(name.toLowerCase());
            return;
         }
         else
         {
            boolean generateAlternate = writeAlternate 
               && !(writeAlternate && alternateValue == null);
            pFile.print(name.toLowerCase() + "=\"" 
               + (generateAlternate ? alternateValue : value) + "\"");
         }
      }
   }   
}
