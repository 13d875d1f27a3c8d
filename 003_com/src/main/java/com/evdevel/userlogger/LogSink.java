package com.evdevel.userlogger;

/**
 * This is an interface for the UserLogger.
 */
public interface LogSink
{
  /**
   * A null name is replaced with projectNameNone.
   */
  void setProjectName (String projectName);
  /* message types: 0 info, 1 warning, 2 error, 3 project settings */
  void logMessage (int messageType, String content);
  /* logs the message under the given event source */
  void logEvent (int messageType, int EventType, String content);
}
