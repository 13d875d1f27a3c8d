package com.evdevel.awrserver.ui;

/**
 * Receives server messages for display.
 */

public interface LogMessageSink {

   /**
    * Prints a message.
    *
    * @param message the message to print
    */

   public void Print(String message);

   /**
    * Clears the messages if a clear is pending.
    */

   public void Clear();
   public boolean NeedsClear();
}
