/*
 * Checked exception that carries only a message and no other state.
 */
package com.evdevel.project;

class ReportGenerateException extends Exception
{
   ReportGenerateException(String msg)
   {
      super(msg);
   }

}
