/*
 * Ends the application with status 0 through AbstractApplication.Exit, either when a window it
 * listens to starts closing or when a component it listens to fires an action.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ExitListener extends WindowAdapter implements ActionListener {

  @Override
  public void windowClosing(WindowEvent e) {
    AbstractApplication.Exit(0);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    AbstractApplication.Exit(0);
  }
}
