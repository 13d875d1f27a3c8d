/*
 * Key names for the email settings (security type, auth flag, user, password, text-in-body flag,
 * SMTP server, port and sender), plus a default false flag.
 */
package com.evdevel.util;

public interface EmailSettings {
  String EMAIL_SECURITY_TYPE = "Email.Security.Type";
  String USE_EMAIL_AUTH = "UseEmailAuth";
  String EMAIL_USER = "EmailUser";
  String EMAIL_PASS = "EmailPass";
  String EMAIL_TEXT_IN_BODY = "EmailTextInBody";

  boolean DEFAULT_EMAIL_FLAG = false;

  String EMAIL_SMTP_SERVER = "Email.SMTPServer";
  String EMAIL_SMTP_PORT = "Email.SMTPPort";
  String EMAIL_SMTP_SENDER = "Email.SMTPSender";
}
