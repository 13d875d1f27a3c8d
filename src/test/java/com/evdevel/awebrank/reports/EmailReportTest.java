package com.evdevel.awebrank.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Mailer;
import com.evdevel.util.mail.Recipient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.Message;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report template set to e-mail its report goes out through ReportUtils.sendReport (as after a
 * report run) to the SMTP server named in the application's e-mail preferences: here a small SMTP
 * responder of the test on a free local port, which keeps what it was sent.
 */
class EmailReportTest
{
	@TempDir
	File dataFolder;

	@Test
	void reportIsMailedToTheTemplateRecipient() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ArrayList domains = new ArrayList();
		DomainValue site = new DomainValue("http://example.com");
		site.AddPage(new DomainPage("", false, -1));
		domains.add(site);
		ServerEmailAccount projectSmtp = new ServerEmailAccount();
		projectSmtp.setLeaveOnServer(true); // the project's SMTP tab as it opens: use the global settings
		// what Application.SetNewProject does for a new project, without building the main window
		Project project = Project.GetInstance("Mailed");
		Application.GetApplicationStorage().grantProjectAccess("Mailed");
		project.Setup("Mailed", new ArrayList(), new ArrayList(), keywords, new ArrayList(), domains,
			new ArrayList(), new HashMap(), false, false, projectSmtp, new Vector(),
			new Hashtable(), null, true, null);

		// Port 0 lets the system pick a free port, and loopback keeps the server local. The
		// responder accepts one connection only, so the whole mail must come over one session.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The responder thread writes this and the test reads it after join. StringBuffer's
		// methods are synchronized.
		final StringBuffer received = new StringBuffer();
		Thread responder = new Thread() {
			public void run() {
				try {
					converse(server.accept(), received);
				} catch (Exception e) {
					// A failure goes into the transcript, so the assertions below print it along
					// with whatever arrived before it.
					received.append("responder failed: ").append(e);
				}
			}
		};
		responder.start();

		// what the e-mail preferences page stores
		Application.GetStorage().setString("SMTPServer", server.getInetAddress().getHostAddress());
		Application.GetStorage().setInt("SMTPPort", server.getLocalPort());
		Application.GetStorage().setString("SMTPSender", "Rank reports <reports@localhost>");

		ReportTemplate template = new ReportTemplate();
		template.load(Application.GetApplicationStorage().getStorage(), project.GetProjectStorage().getDatabase(),
			project.getProjectName(), project.GetID());
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(new File(dataFolder, "reports").getAbsolutePath());
		template.setType(0);
		template.setExtension(3);
		template.setEmail(true);
		template.setEmailText("Ranks of this week");
		template.setUseDefaultEmailSubject(false);
		template.setEmailSubjectText("Weekly ranks");
		MailAddress client = new MailAddress();
		client.setEmail("client@example.com");
		ArrayList recipients = new ArrayList();
		recipients.add(new Recipient(client, Message.RecipientType.TO.toString()));
		template.setClientFiles(recipients);
		// The attachment is named after this output file (checked below), so the file is written
		// before sending. Its content does not matter.
		File report = new File(template.getOutputFilePath());
		Files.write(report.toPath(), "rank tracker,3\n".getBytes(StandardCharsets.UTF_8));

		ReportUtils.sendReport(project, template, true);
		// Waits at most 10 seconds for the conversation to end. On timeout the assertions still
		// run and show what did arrive.
		responder.join(10000);
		// Closing also makes an accept that is still waiting throw, which ends the responder.
		server.close();

		String mail = received.toString();
		assertTrue(mail.contains("RCPT TO:<client@example.com>"), mail);
		assertTrue(mail.contains("Subject: Weekly ranks"), mail);
		assertTrue(mail.contains("Ranks of this week"), mail);
		assertTrue(mail.contains("filename=\"" + report.getName() + "\""), mail);
		assertTrue(mail.contains("Content-Type: text/html"), mail);
	}

	@Test
	void mailWithAuthenticationGoesOutOverOneConnection() throws Exception
	{
		// A backlog of 5 and a thread per connection let a second connection through, so the count
		// below would see it.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// A one-element array, because a captured local must be effectively final.
		final int[] connections = {0};
		final StringBuffer received = new StringBuffer();
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						connections[0]++;
						new Thread() { public void run() { converse(s, received); } }.start();
					}
				} catch (Exception closed) {
				}
			}
		}.start();

		Mailer mailer = new Mailer(server.getInetAddress().getHostAddress(), server.getLocalPort(),
			"reports@localhost", true, Mailer.SECURITY_NONE);
		mailer.setUseAuth(true);
		mailer.setUsername("reports");
		mailer.setPassword("secret");
		ArrayList to = new ArrayList();
		to.add("client@example.com");
		mailer.setRecipients(to);
		mailer.setSubject("Weekly ranks");
		mailer.setHtmlBody("Ranks of this week");
		mailer.send();
		// Closing makes the accept loop throw and stop. That exception is swallowed silently.
		server.close();

		assertTrue(received.toString().contains("Ranks of this week"), received.toString());
		// Exactly one accept means the login and the mail shared one SMTP session.
		assertEquals(1, connections[0]);
	}

	/** An SMTP server that offers a login (AUTH PLAIN) and keeps the commands and mail it was sent. */
	private static void converse(Socket s, StringBuffer received)
	{
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
			OutputStream out = s.getOutputStream();
			// The client waits for this 220 greeting before it sends EHLO.
			out.write("220 test\r\n".getBytes("US-ASCII"));
			String line;
			while ((line = in.readLine()) != null) {
				received.append(line).append('\n');
				String reply = "250 ok";
				// "250-" marks a continuation line. The last line advertises AUTH PLAIN, which
				// leads the client to log in.
				if (line.startsWith("EHLO"))
					reply = "250-test\r\n250 AUTH PLAIN";
				else if (line.equals("AUTH PLAIN")) {
					out.write("334 \r\n".getBytes("US-ASCII"));
					in.readLine();
					reply = "235 ok";
				} else if (line.startsWith("AUTH"))
					reply = "235 ok";
				else if (line.startsWith("DATA")) {
					out.write("354 go on\r\n".getBytes("US-ASCII"));
					while ((line = in.readLine()) != null && !line.equals("."))
						received.append(line).append('\n');
				} else if (line.startsWith("QUIT")) {
					out.write("221 bye\r\n".getBytes("US-ASCII"));
					break;
				}
				// Every other command gets 250, MAIL FROM and RCPT TO included.
				out.write((reply + "\r\n").getBytes("US-ASCII"));
			}
			s.close();
		} catch (Exception e) {
			received.append("responder failed: ").append(e);
		}
	}
}
