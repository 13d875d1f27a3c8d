package com.evdevel.emailclient;

/*
 * This is used for exception pertaining to the mail server protocol and its implementation
 */
public class MailProtocolException extends Exception {
    public MailProtocolException(String msg) {
        super(msg);
    }

    /**
     * Only the message and stack trace of the wrapped exception are carried over. The exception
     * type is not kept, and getCause returns null.
     */
    public MailProtocolException(Exception ex) {
        super(ex.getMessage());
        setStackTrace(ex.getStackTrace());
    }
}
