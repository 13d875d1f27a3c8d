/*
 * Sends one prepared Mailer message on a GroupThread: started in the background when the
 * application shows a UI, otherwise run inline. A failed send is logged at INFO, and a successful
 * one is followed by a five-second sleep.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.util.mail.Mailer;

import java.util.logging.Level;

public class AsyncMailSender
{
  private Mailer mailer;

  public AsyncMailSender (Mailer mailer)
  {
    this.mailer = mailer;
  }
  
  public void sendInBackground ()
  {
    Thread t = new GroupThread ()
    {

      @Override
      public void run ()
      {
        boolean mustDelay = false;
        try
        {
          mailer.sendMessage (true);
          mustDelay = true;
        }
        catch (Exception e)
        {
          AbstractApplication.log (Level.INFO,  "Failed to send notification email: " + e.getMessage (), e);
        }
        if (mustDelay)
        {
          try
          {
            // With no UI this sleep blocks the caller of sendInBackground.
            sleep (5000);
          }
          catch (InterruptedException ex ) {}
        }
      }
    };

    if (AbstractApplication.ShowUI ())
      t.start ();
    else
      t.run ();
  }
}
