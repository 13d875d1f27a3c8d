package com.evdevel.userlogger;

/**
 * This is part of the UserLogger.
 * The Event Logger can be in different states, defined by the following values.
 */

public interface LoggerState
{ 
  /**
   * The negative values are special states and 0 means idle. Disabled is only set explicitly
   * through setStateDisabled.
   */
  static final int STATE_DISABLED = -3;
  static final int STATE_STOPPING = -2;

  static final int STATE_NONE = -1;
  static final int STATE_IDLE = 0;
  
  void setState (int state);
  int  getState ();

  void reset ();

  void setSubState (int state);
  int  getSubState ();
  
  void setStateDisabled ();
  boolean isDisabled ();

  void resetState ();
}
