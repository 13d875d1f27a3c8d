/*
 * Sends one SMTP message whose single MIME part is a file attachment, addressed to a list of
 * recipients. A caller builds a Mailer with host, port, sender and keep flag, then sets
 * recipients, subject and attachment, and can turn on authentication with a user and password
 * before calling send. send copies the system properties as defaults and points them at the host
 * and port. When authentication is on, it connects a transport itself with the stored credentials,
 * and the nested authenticator reads the same credentials from the Mailer when the session asks
 * for them. After a successful send, the attachment file is deleted unless it is to be kept.
 */
package com.evdevel.util.mail;

import com.evdevel.util.Ipv6Address;
import com.evdevel.util.IpAddressParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mailer {

  private final String host;
  private final int port;
  private final String from;
  /**
   * Each entry is a String holding either a bare address or "Name <address>"; the list must be set
   * before send.
   */
  private ArrayList recipients;
  private String subject;
  private String fromName;
  private File attachment;
  /**
   * When false, send deletes the attachment file after the message goes out; if sending throws,
   * the file stays.
   */
  private boolean keepAttachment;
  private boolean auth = false;
  private String user;
  private String password;

  public Mailer(String host, int port, String from, boolean keepAttachment) {
    this.host = host;
    this.port = port;
    this.from = from;
    this.keepAttachment = keepAttachment;
  }

  public String getHost() {
    return host;
  }

  public void setRecipients(ArrayList recv) {
    recipients = recv;
  }

  public void setSubject(String subj) {
    subject = subj;
  }

  public void setFromName(String name) {
    fromName = name;
  }

  public void setAttachment(File file) {
    attachment = file;
  }

  public void setAuth(boolean a) {
    auth = a;
  }

  public void setUser(String u) {
    user = u;
  }

  public void setPassword(String p) {
    password = p;
  }

  public void send() throws MessagingException, UnsupportedEncodingException {

    Properties props;

    //Set the host smtp address
    props = new Properties(System.getProperties());
    // This local Authenticator shadows the boolean field, which is read here as this.auth.
    Authenticator auth = null;
    if (this.auth) {
      auth = new SmtpAuthenticator(this);
    }
    props.put("mail.smtp.host", host);
    props.put("mail.smtp.port", Integer.toString(port));

    // create the session
    Session session = Session.getInstance(props, auth);

    // create a message
    MimeMessage message = new MimeMessage(session);

    // set the from and to address
    InternetAddress addressFrom = new InternetAddress(from, "");
    message.setFrom(addressFrom);
    for (Iterator i = recipients.iterator(); i.hasNext();) {
      String item = (String)i.next();
      // "Name <address>" entries keep only the part between the angle brackets
      int idx = item.indexOf("<");
      String r;
      if (idx != -1) {
        r = item.substring(idx + 1, item.length() - 1);
      } else {
        r = item;
      }
      InternetAddress addressTo = new InternetAddress(r, "");
      message.addRecipient(Message.RecipientType.TO, addressTo);
    }

    // Set the subject
    message.setSubject(subject);

    // Create the message part
    MimeMultipart multipart = new MimeMultipart();
    MimeBodyPart messageBodyPart = new MimeBodyPart();

    // The only part is the attachment
    FileDataSource source = new FileDataSource(attachment.getPath());
    messageBodyPart.setDataHandler(new DataHandler(source));
    messageBodyPart.setFileName(source.getName());
    multipart.addBodyPart(messageBodyPart);

    // Put parts in message
    message.setContent(multipart);
    message.setSentDate(new Date());

    // connect to the smtp server and send the mail
    Transport tran;
    // With auth on, a transport is connected with the stored credentials and sends the message.
    if (this.auth) {
      tran = session.getTransport("smtp");
      tran.connect(host, user, password);
      try {
        tran.sendMessage(message, message.getAllRecipients());
      } finally {
        tran.close();
      }
    } else {
      Transport.send(message);
    }
    if (!keepAttachment) {
      attachment.delete();
    }
  }

  private void writeLine(BufferedWriter bw, String msg) {
    try {
      bw.write(msg + "\n");
      bw.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private InetAddress resolveAddress(String host) throws UnknownHostException {
    byte[] bytes = IpAddressParser.parseIpAddress(host);
    if (bytes == null) {
      bytes = Ipv6Address.parse(host);
    }
    if (bytes != null) {
      return InetAddress.getByAddress(bytes);
    } else {
      return InetAddress.getByName(host);
    }
  }

  /**
   * Supplies the owning Mailer's user and password when the session asks, so it sees the values as
   * they are at that moment rather than when it was created.
   */
  private static class SmtpAuthenticator extends Authenticator
  {
    private final Mailer mailer;

    private SmtpAuthenticator(Mailer mailer) {
      this.mailer = mailer;
    }

    public PasswordAuthentication getPasswordAuthentication()
    {
      return new PasswordAuthentication(mailer.user, mailer.password);
    }
  }

}
