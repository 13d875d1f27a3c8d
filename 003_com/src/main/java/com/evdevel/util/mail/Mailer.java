/*
 * Builds and sends e-mail through JavaMail in two ways. A caller constructs the object with
 * server, port, sender and security mode, then sets recipients, subject, body, attachments and
 * credentials through setters before calling send, sendMessage or sendWithEmbeddedImages. Each
 * send builds a fresh Session in createSession from the current fields, so setters called between
 * sends take effect on the next one. sendMessage produces a single HTML part or a mixed message
 * with file attachments. sendWithEmbeddedImages reads image lists cached in ReportHtmlHelper and
 * builds a multipart/related message around an HTML file, optionally inlining a stylesheet through
 * inlineStyleSheet and insertAfterMarker, and clears those caches after sending.
 */
package com.evdevel.util.mail;

import com.evdevel.AbstractApplication;
import com.evdevel.util.FileUtils;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.ReportHtmlHelper;
import com.sun.mail.smtp.SMTPTransport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Class used for sending mails
 */
public class Mailer
{
    private final String host;
    private final int port;
    private final String fromAddress;
    /**
     * Raw list holding either plain address strings or Recipient objects; sendMessage accepts
     * both, sendWithEmbeddedImages only Recipient entries. It stays null until setRecipients is
     * called, and both send paths iterate it without a null check.
     */
    private ArrayList recipients;
    private String subject;
    private String htmlBody;
    /**
     * Stored as given, not copied, so later changes to the caller's array reach the next send;
     * null elements are skipped when parts are built.
     */
    private File[] attachments;
    /**
     * When false, sendMessage marks every attached file for deletion at JVM exit after a
     * successful send; the files are not removed immediately.
     */
    private boolean keepAttachments;

    private boolean useAuth = false;
    private String username;
    private String password;

    /**
     * Folder that the file names from ReportHtmlHelper.getEmbeddedImages are resolved against.
     */
    private String imageFolder;
    
    /**
     * One of the SECURITY_ constants; any other value matches neither the SSL nor the TLS branches
     * and so behaves like SECURITY_NONE.
     */
    private int securityMode;
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_SSL  = 1;
    public static final int SECURITY_TLS  = 2;

    public Mailer(String host, int port, String fromAddress, boolean keepAttachments, int securityMode) 
    {
		this.host = host; 
		this.port = port;
		this.fromAddress = fromAddress;
		this.keepAttachments = keepAttachments;
		this.securityMode = securityMode;
    }

    public static boolean isBlank(final String str)
    {
		return TextEscaper.isBlank(str);
    }

	public String getHost()
	{
		return host;
	}

    /**
     * Copies the entries into this object's own list, reusing that list when present, so later
     * changes to the argument do not affect it. A null argument leaves an empty list.
     */
    @SuppressWarnings("unchecked")
	public void setRecipients(ArrayList recipients)
    {
        if (this.recipients != null)
            this.recipients.clear();
        else
            this.recipients = new ArrayList();

        if (recipients != null)
            this.recipients.addAll(recipients);
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

	public void setHtmlBody(String htmlBody)
	{
        this.htmlBody = htmlBody;
    }

    public void setAttachments(File[] attachments)
    {
        this.attachments = attachments;
    }

    public void setUseAuth(boolean use)
    {
        useAuth = use;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getUsername()
    {
    	return username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

	public String getPassword()
	{
		return password;
	}

    public void setImageFolder(String folder)
    {
        imageFolder = folder;
    }

    /**
     * Sends with attachments included, the same as sendMessage(false).
     */
    public void send() throws MessagingException, UnsupportedEncodingException
    {
        sendMessage(false);
    }

    /**
     * Properties depend on the security mode: SSL switches the protocol to smtps, mirrors host,
     * port and auth under the smtps keys and forces an SSL socket factory with no plain fallback;
     * TLS only enables STARTTLS; NONE sets neither. The authenticator is attached only when
     * useAuth is set and holds the credentials as they are at this call.
     */
    @SuppressWarnings("unchecked")
	private Session createSession()
    {
    	// Uses a fresh copy backed by the system properties, so settings apply only to this session.
    	Properties props = new Properties(System.getProperties());
    	String mailprotocol = "smtp";

    	SmtpAuthenticator authenticator = null;

    	// 1. check security
    	if (getSecurityMode() == Mailer.SECURITY_SSL) {
    		
    		props.put("mail.smtp.ssl.enable", "true");
        	props.put("mail.smtps.ssl.enable", "true");
    		mailprotocol = "smtps";
    	} else {
    		
    		props.put("mail.smtp.ssl.enable", "false");
        	props.put("mail.smtps.ssl.enable", "false");
    	}

    	// sendMessage and sendWithEmbeddedImages read this key back from the session, so the
    	// transport type depends on it being set here first.
    	props.put("mail.transport.protocol", mailprotocol);

    	// The smtp keys are set in every mode, so in SSL mode both the smtp and the smtps key sets
    	// carry the server and port.
    	props.put("mail.smtp.host", host);
    	props.put("mail.smtp.port", Integer.toString(port));

    	if (getSecurityMode() == Mailer.SECURITY_SSL) {
    		
    		props.put("mail.smtps.host", host);
    		props.put("mail.smtps.port", Integer.toString(port));
    		// The socket factory keys use the smtp prefix, so in SSL mode even an smtp connection
    		// wraps its socket in SSL, with no fallback to an unencrypted socket.
    		props.put("mail.smtp.socketFactory.port", Integer.toString(port));
    		props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
    		props.put("mail.smtp.socketFactory.fallback", "false");
    	}
    	
    	// auth 
    	if (useAuth) {
    		
    		authenticator = new SmtpAuthenticator(username, password);
    		
    		props.put("mail.smtp.auth", "true");
    		
    		if (getSecurityMode() == Mailer.SECURITY_SSL)
        		props.put("mail.smtps.auth", "true");
    		
    	} else {
    		
    		props.put("mail.smtp.auth", "false");
    		
    		if (getSecurityMode() == Mailer.SECURITY_SSL)
    			props.put("mail.smtps.auth", "false");
    	}

    	// check security
    	if (getSecurityMode() == Mailer.SECURITY_TLS || getSecurityMode() == Mailer.SECURITY_SSL) {
    		
    		props.put("mail.smtp.starttls.enable", "true");
    		if (getSecurityMode() == Mailer.SECURITY_SSL)
    			props.put("mail.smtps.starttls.enable", "true");
    	}
    	
    	// create session
    	Session session = Session.getInstance(props, authenticator);

        
        return session;
    }
    
    /**
     * Builds the message from the current fields and sends it. With onlyHtmlBody true the body is
     * a single text/html part and attachments are left out; otherwise a multipart holds the HTML
     * part first, when htmlBody is set, followed by one part per non-null attachment. Without auth
     * the static Transport.send delivers it using the session settings; with auth a transport is
     * opened explicitly with the stored credentials.
     */
    @SuppressWarnings("unchecked")
	public void sendMessage(boolean onlyHtmlBody)
            throws MessagingException, UnsupportedEncodingException
    {
    	Session session = createSession();

        MimeMessage msg = new MimeMessage(session);
        String names[] = parseNameAndAddress(this.fromAddress);
        InternetAddress sender = new InternetAddress(names[0], names[1]);
		msg.setSender(sender);
        msg.addFrom(new Address[]{sender});

        // A String entry is always added as a TO address; a Recipient keeps its own TO, CC or BCC
        // type.
        for(Object o : recipients)
        {
            if(o instanceof String)
            {
                msg.addRecipient(Message.RecipientType.TO,
                                 new InternetAddress((String) o, ""));
            }
            else
            {
            	Recipient recipient = (Recipient)o;
                
            	InternetAddress recipientAddressToAdd = null;
            	String personal = recipient.getAddress().getPersonal();
            	// An empty personal name uses the one-argument constructor, so the header carries
            	// the bare address without an empty display name.
            	if(personal.length() == 0)
                {
            		recipientAddressToAdd = new InternetAddress(recipient.getAddress().getEmail());
                }
                else
                {
                	recipientAddressToAdd = new InternetAddress(recipient.getAddress().getEmail(), personal);
                }
            	
            	msg.addRecipient(recipient.getRecipientType(),
                        recipientAddressToAdd);
            }
        }

        // The subject is encoded as UTF-8 so non-ASCII subjects survive in the header.
        msg.setSubject(subject, "UTF-8");

        if(!onlyHtmlBody)
        {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart attachmentBodyPart;
            FileDataSource ds;

            if(htmlBody != null)
            {
                attachmentBodyPart = new MimeBodyPart();
                attachmentBodyPart.setHeader("Content-type", "text/html;charset=utf-8");
                attachmentBodyPart.setText(htmlBody, "UTF-8", "html");
                multipart.addBodyPart(attachmentBodyPart);
            }

            if(attachments != null)
            {
                for(int i = 0; i < attachments.length; i++)
                {
                    if(attachments[i] != null)
                    {
                        attachmentBodyPart = new MimeBodyPart();
                        ds = new FileDataSource(attachments[i].getPath());
                        attachmentBodyPart.setDataHandler(new DataHandler(ds));
                        attachmentBodyPart.setFileName(
                                MimeUtility.encodeText(attachments[i].getName(), "UTF-8", null));
                        multipart.addBodyPart(attachmentBodyPart);
                    }
                }
            }
            msg.setContent(multipart);

        }
        else
        {
        	msg.setHeader("Content-type", "text/html;charset=utf-8");
            // Only the HTML body goes out here; attachments set on this object are not added, yet
            // they are still marked for deletion below when keepAttachments is false.
            msg.setText(htmlBody, "UTF-8", "html");
        }

        msg.setSentDate(new Date());

        if(useAuth)
        {
        	// The message goes out through this connected transport, which is then closed.
        	SMTPTransport transport = (SMTPTransport)session.
    				getTransport(session.getProperty("mail.transport.protocol"));
        	
	    	// check security
	    	if (getSecurityMode() == Mailer.SECURITY_TLS || getSecurityMode() == Mailer.SECURITY_SSL) {
	    		// Asks the transport to upgrade with STARTTLS on connect, matching the session
	    		// properties set for these modes.
	    		transport.setStartTLS(true);
	    	}
    		// This connect overload takes no port, so the port comes from the session properties
    		// set in createSession.
    		transport.connect(host, username, password);
    		try {
    			transport.sendMessage(msg, msg.getAllRecipients());
    		} finally {
    			transport.close();
    		}
        }
        else
        	Transport.send(msg);

        // Runs only after a successful send, since any exception above leaves the method first.
        if(!keepAttachments && attachments != null)
        {
            for(int i = 0; i < attachments.length; i++)
            {
                if(attachments[i] != null)
                    attachments[i].deleteOnExit();
            }
        }

    }
    
    /**
     * Sends an HTML file as the root of a multipart/related message, with images and an optional
     * stylesheet as further parts the HTML can reference by content ID. Every recipient entry must
     * be a Recipient; a plain String entry fails the cast. Each image file must exist, or
     * FileNotFoundException is thrown before anything is sent. The ReportHtmlHelper caches are
     * read at the start and cleared only after a successful send.
     */
    @SuppressWarnings("unchecked")
	public void sendWithEmbeddedImages(String tempHtmlFile, boolean embedStyleSheet, String cssfile)
    	throws MessagingException, UnsupportedEncodingException, FileNotFoundException
    {
		// Three image sources: file names relative to imageFolder, and two maps from content ID to
		// file path.
		List<String> embeddedImages = ReportHtmlHelper.getEmbeddedImages();
		Map<String, String> imageIds = ReportHtmlHelper.getImageIdMap();
		Map<String, String> urlImages = ReportHtmlHelper.getUrlToImageIdMap();
    	
    	Session session = createSession();

        MimeMessage msg = new MimeMessage(session);
        String names[] = parseNameAndAddress(this.fromAddress);
        msg.setFrom(new InternetAddress(names[0], names[1]));
        
        for(Recipient recipient : (ArrayList<Recipient>) recipients) {
    		InternetAddress recipientAddressToAdd = null;
        	String personal = recipient.getAddress().getPersonal();
        	if(personal.length() == 0)
            {
        		recipientAddressToAdd = new InternetAddress(recipient.getAddress().getEmail());
            } else {
            	recipientAddressToAdd = new InternetAddress(recipient.getAddress().getEmail(), personal);
            }
        	
        	msg.addRecipient(recipient.getRecipientType(), recipientAddressToAdd);
        }

        msg.setSubject(subject, "UTF-8");
       
		msg.setContentID("multipart/related");
		MimeMultipart mp = new MimeMultipart("related");

		// Create body part for the HTML
		MimeBodyPart htmlPart = new MimeBodyPart();
		String fileseparator = "";
		
		// Adds a separator only when imageFolder lacks a trailing one, so on a system using "/"
		// the folder /img and the image a.png give /img/a.png, as does /img/.
		if (imageFolder != null)
			if (!imageFolder.endsWith(File.separator))
				fileseparator = File.separator;
		
		// newFile ends up as either the caller's HTML file or, when the stylesheet is inlined
		// successfully, a copy whose name has "_" appended.
		String newFile = tempHtmlFile;
		if (embedStyleSheet) {
			newFile = inlineStyleSheet(newFile);
		}

		FileDataSource fds = new FileDataSource(newFile);
		htmlPart.setDataHandler(new DataHandler(fds));
		// The HTML part's content ID is its own file path.
		htmlPart.setContentID(newFile);
		htmlPart.setHeader("Content-type", "text/html;charset=utf-8");
		htmlPart.setHeader("Content-Transfer-Encoding", "base64");
		mp.addBodyPart(htmlPart);

		// Create body parts for the images
		if (embeddedImages != null)
			for (int i = 0; i < embeddedImages.size(); i++) {
				MimeBodyPart imagePart = new MimeBodyPart();
				String fileName = imageFolder + fileseparator + embeddedImages.get(i);
				// Check that the image exists.
				File image = new File(fileName);
				if (!image.exists())
					throw new FileNotFoundException(fileName);

				FileDataSource fdi = new FileDataSource(fileName);
				imagePart.setDataHandler(new DataHandler(fdi));
				// Get the type from the extension
				String type = embeddedImages.get(i);
				int index = type.lastIndexOf(".");
				type = type.substring(index + 1);
				// Content IDs follow list order, the first image being AWRGENID0 and the second
				// AWRGENID1, so the HTML must reference them by these IDs in this order.
				imagePart.setContentID("AWRGENID" + Integer.toString(i));
				imagePart.setHeader("Content-type", "image/" + type + ";");
				mp.addBodyPart(imagePart);
			}
		if (imageIds != null) {
			for (Iterator<Map.Entry<String,String>> it = imageIds.entrySet().iterator(); it.hasNext();)
			{
				MimeBodyPart imagePart = new MimeBodyPart();
				Map.Entry<String,String> e = it.next();
				String id = e.getKey();
				String fileName = e.getValue();
				
				// Entries without a path are skipped rather than failing the send.
				if (fileName == null || fileName.length() == 0)
					continue;
				
				// Check that the image exists.
				File image = new File(fileName);
				if (!image.exists())
					throw new FileNotFoundException(fileName);

				FileDataSource fdi = new FileDataSource(fileName);
				imagePart.setDataHandler(new DataHandler(fdi));
				// Get the type from the extension
				String type = fileName.substring(fileName.lastIndexOf(".") + 1);
				imagePart.setContentID(id);
				imagePart.setHeader("Content-type", "image/" + type + ";");
				mp.addBodyPart(imagePart);
			}
		}
		if (urlImages != null) {
			for (Iterator<Map.Entry<String,String>> it = urlImages.entrySet().iterator(); it.hasNext();)
			{
				MimeBodyPart imagePart = new MimeBodyPart();
				Map.Entry<String,String> e = it.next();
				String id = e.getKey();
				String fileName = e.getValue();
				
				if (fileName == null || fileName.length() == 0)
					continue;
				
				// Check that the image exists.
				File image = new File(fileName);
				if (!image.exists())
					throw new FileNotFoundException(fileName);

				FileDataSource fdi = new FileDataSource(fileName);
				imagePart.setDataHandler(new DataHandler(fdi));
				// Get the type from the extension
				String type = fileName.substring(fileName.lastIndexOf(".") + 1);
				imagePart.setContentID(id);
				imagePart.setHeader("Content-type", "image/" + type + ";");
				mp.addBodyPart(imagePart);
			}
		}
		
		//css file
		if (cssfile != null && cssfile.length() != 0)
		{
			// The stylesheet is rewritten only when URL images exist: its url references are
			// replaced by cid references and the result goes to a temp file in the application's
			// temp folder, which then replaces cssfile. If writing that file fails, the original
			// stylesheet is attached unchanged.
			if (urlImages != null && urlImages.size() > 0)
			{
				String s = null;
				try {
					s = FileUtils.readFile(new File(cssfile));
				} catch (IOException e) {
					AbstractApplication.log(Level.INFO, "Cannot read style file "+cssfile+"" , e);
				}
				s = ReportHtmlHelper.replaceUrlsWithCid(s);
				if (s != null)
				{
					File f = null;
					try 
					{
						f = File.createTempFile("css", null, 
								new File(AbstractApplication.GetApplicationFolder()+File.separator+"temp"));
						FileUtils.writeString(f.getAbsolutePath(), s);
						cssfile = f.getAbsolutePath();
					}
					catch (Exception e) {
					}
				}
			}
			MimeBodyPart cssPart = new MimeBodyPart();
			FileDataSource fdi = new FileDataSource(cssfile);
			cssPart.setDataHandler(new DataHandler(fdi));
			// The fixed content ID styleid is what the HTML can use to link the stylesheet part.
			cssPart.setContentID("styleid");
			cssPart.setHeader("Content-type", "text/css;");
			mp.addBodyPart(cssPart);
		}
		
		msg.setContent(mp);
		msg.setSentDate(new Date());
		// saveChanges fixes the MIME headers from the content before the transport sends the
		// message.
		msg.saveChanges();
		
	    SMTPTransport transport = (SMTPTransport)session.
			getTransport(session.getProperty("mail.transport.protocol"));
	    
		// check security
    	if (getSecurityMode() == Mailer.SECURITY_TLS || getSecurityMode() == Mailer.SECURITY_SSL) {
    		transport.setStartTLS(true);
    	}
		
		// Without auth, connect() takes host and port from the session properties.
		if (useAuth) {
			transport.connect(host, port, username, password);
		} else {
			transport.connect();
		}

		// The message goes out through the transport connected just above.
		try {
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();
		}
		// Clearing here gives the next report empty image lists; an exception above skips this and
		// leaves the caches filled.
		ReportHtmlHelper.clearCaches();
		
		File f = new File(newFile);
		// When embedStyleSheet is false, newFile is the caller's own HTML file, so that file is
		// also deleted at JVM exit.
		f.deleteOnExit();
	}
    
    /**
     * Builds a STYLE block from styles.css in the HTML file's folder, its lines trimmed and joined
     * without breaks, adds htmlBody between br tags, and inserts all of it after the first <body>
     * tag through insertAfterMarker. Returns the new file's name, or the trimmed input name when
     * anything fails, including a path with no separator, where the substring call throws.
     */
    private String inlineStyleSheet(String tempHtmlFile) {
    	
		if (tempHtmlFile == null)
			return tempHtmlFile;
		
		tempHtmlFile = tempHtmlFile.trim();
		if (tempHtmlFile.length() == 0)
			return tempHtmlFile;
		
		BufferedReader r = null;
		
		try {
			String path = tempHtmlFile.substring(0, tempHtmlFile.lastIndexOf(File.separator));
			String cssFile = path + File.separator + "styles.css";
			StringBuffer sb = new StringBuffer();
			
			// The CSS sits inside an HTML comment so clients that ignore STYLE do not show it as
			// text.
			sb.append("<STYLE TYPE=\"text/css\"><!--");

			r = new BufferedReader(new FileReader(cssFile));
			String s = null;
			
			while ((s = r.readLine()) != null)
				sb.append(s.trim());

			sb.append("--></STYLE>");
			
			if (htmlBody != null && htmlBody.length() != 0)
				sb.append("<br>" + htmlBody + "<br>");
			
			s = sb.toString();
			
			return insertAfterMarker(s, tempHtmlFile, "<body>");
		}
		catch (Exception e) {
			logError(e);
		}
		finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
		}
		//other cases we return the initial tempHtmlFile
		return tempHtmlFile;
	}
    
    /**
     * Copies the remaining lines, writing a line separator after each one.
     */
    private void copyLines(BufferedReader r, BufferedWriter w) throws IOException {

		String s = null;
		int lines = 0;

		while ((s = r.readLine()) != null) {
			w.write(s);
			w.newLine();
			lines++;
			// Flushes every 1024 lines so buffered output is pushed out in batches.
			if (lines == 1024) {
				lines = 0;
				w.flush();
			}
		}
	}
    
    /**
	 * copy the given file to a new file (<code>filename</code> followed by "_")
	 * and insert html code after a marker
	 * 
	 * @return file that has been created. If something unexpected happen just
	 *         return the original <code>filename</code>.
	 */
	private String insertAfterMarker(String sLines, String filename, String marker) {
		
		if (sLines == null)
			return filename;
		
		sLines = sLines.trim();
		
		if (sLines.length() == 0)
			return filename;
		
		// text must accomodate HTML
		sLines = sLines.replaceAll(System.getProperty("line.separator"), "<br>").trim();

		try {

			File f1 = new File(filename + "_");
			BufferedWriter w = new BufferedWriter(
					new FileWriter(f1), 16 * 1024);

			BufferedReader r = new BufferedReader(new FileReader(new File(
					filename)), 16 * 1024);

			String s = null;
			// number of lines
			int lines = 0;

			// line founded
			boolean found = false;

			if (marker != null) {
				marker = marker.trim();

				int len = marker.length();
				// Because readLine runs before !found is tested, the pass after the match consumes
				// one extra line, which must then be written after the loop.
				while ((s = r.readLine()) != null && !found) {
					int idx = s.indexOf(marker);
					if (idx != -1) {
						// mark is found so include text written
						found = true;
						// write desired line on file
						int idxm = idx + len;
						String sx = s.substring(0, idxm);
						w.write(sx);
						w.write(sLines);
						// now write rest of the text (chars until the end of
						// the
						// desired line)
						if (idxm < s.length()) {
							String sM = s.substring(idxm);
							w.write(sM);
						}
					} else {
						w.write(s);
					}
					w.newLine();

					lines++;

					if (lines == 1024) {
						lines = 0;
						w.flush();
					}
				}

				// If the marker never appears, all lines are copied and the text is appended at
				// the end; the match is case-sensitive, so <BODY> is not found.
				if (found) {
					if (s != null) {
						w.write(s);
						w.newLine();
					}
					copyLines(r, w);
				} else {
					w.write(sLines);
				}

			} else {
				// write text on the first line;
				w.write(sLines);
				// With no marker the text lands in front of the original first line on the same
				// line, since nothing separates them.
				copyLines(r, w);
			}

			w.flush();
			w.close();
			r.close();

			// delete on exit
			// note that we also plan to return newly created file. So we do not
			// need to delete it now.
			return filename + "_";
		}

		catch (Exception e) {
			logError(e);
			// failure
		} finally {
			try {
				File f1 = new File(filename + "_");
				// The "_" copy is marked for deletion at JVM exit on success and failure alike, so
				// the returned file stays usable until then.
				f1.deleteOnExit();
			} catch (Exception e) {
				// no reason to log
			}
		}

		return filename;
	}

  
    
    /**
     * Accepts 0 through 65535 inclusive.
     */
    public static final boolean isValidPort(int port)
	{
		if (port < 0 || port > 0xffff)
			return false;
		
		return true;
	}
    
    /**
     * True for a plain e-mail address ("name@host.domain", no display name).
     */
    public static boolean isValidEmail(String email)
    {
        if (email == null || email.trim().length() == 0)
            return false;
        try
        {
            InternetAddress address = new InternetAddress(email.trim(), true);
            address.validate();
            String value = address.getAddress();
            int at = value.indexOf('@');
            return address.getPersonal() == null && at > 0 && value.indexOf('.', at) > at + 1
                && !value.endsWith(".");
        }
        catch (AddressException e)
        {
            return false;
        }
    }

    /**
     * Logs at INFO level, using the exception's own message as the log text.
     */
    public void logError(Throwable x)
	{
		AbstractApplication.log(Level.INFO, x.getMessage(), x);
	}
    
    /**
     * Returns {address, name}. Without "<" the whole string is the address and the name is empty;
     * the two indexes are swapped when ">" comes before "<", so the substring range stays ordered.
     */
    private String[] parseNameAndAddress(String email) {
		String nameAddress[] = {"", ""};
		nameAddress[0] = email;
		int idx = email.indexOf("<");
		if (idx != -1) {
			int idx1 = email.lastIndexOf(">");
			if (idx1 == -1)
				idx1 = email.length() - 1;
			if (idx > idx1) {
				int aux = idx1; idx1 = idx; idx = aux;
			}
			nameAddress[0] = email.substring(idx + 1, idx1); //mail address
			nameAddress[1] = email.substring(0, idx).trim();
		}
		return nameAddress;
	}

	/**
	 * Hands JavaMail the credentials copied at construction; later setUsername or setPassword
	 * calls reach only sessions created afterwards.
	 */
	private static class SmtpAuthenticator extends Authenticator
    {
        private String username;
        private String password;
        public SmtpAuthenticator(String username, String password)
        {
            this.username = username;
            this.password = password;
        }
        public PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication(username, password);
        }
    }
	
	/**
	 * Read at each session build and each send, so a change applies from the next send on.
	 */
	public int getSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(int securityMode) {
		this.securityMode = securityMode;
	}
	
	/**
	 * Manual demo: sends one plain-string recipient over SSL with auth, printing stack traces on
	 * failure.
	 */
	public static void main(String s[]) {
		
		Mailer m = new Mailer("smtp.gmail.com", 465, "mailtest@mail.example", false, Mailer.SECURITY_SSL);
		m.setSubject("SUBJECT testing my mail");
		m.setHtmlBody("this is the message");
		m.setUseAuth(true);
	    m.setUsername("mailtest@mail.example");
	    m.setPassword("PASSWORD_PLACEHOLDER");
	    ArrayList recipients = new ArrayList();
	    recipients.add("mailtest@mail.example");
	    m.setRecipients(recipients);
	    
	   try {
		m.send();
	} catch (MessagingException e) {
		e.printStackTrace();
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	    
	}
}
