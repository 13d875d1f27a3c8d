package com.evdevel.awebrank.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.export.TopSitesReport2;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.JulianDay;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Mailer;
import com.evdevel.util.mail.Recipient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
public class EmailReportTest
{
	@TempDir
	File dataFolder;

	@Test
	void reportIsMailedToTheTemplateRecipient() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Project project = newProject("Mailed", new ArrayList(), new String[] { "rank tracker" }, "http://example.com");
		StringBuffer received = new StringBuffer();
		Thread responder = smtpResponder(received);

		ReportTemplate template = mailedTemplate(project, 0, 3);
		template.setEmailText("Ranks of this week");
		template.setUseDefaultEmailSubject(false);
		template.setEmailSubjectText("Weekly ranks");
		File report = new File(template.getOutputFilePath());
		Files.write(report.toPath(), "rank tracker,3\n".getBytes(StandardCharsets.UTF_8));

		ReportUtils.sendReport(project, template, true);
		responder.join(10000);

		String mail = received.toString();
		assertTrue(mail.contains("RCPT TO:<client@example.com>"), mail);
		assertTrue(mail.contains("Subject: Weekly ranks"), mail);
		assertTrue(mail.contains("Ranks of this week"), mail);
		assertTrue(mail.contains("filename=\"" + report.getName() + "\""), mail);
		assertTrue(mail.contains("Content-Type: text/html"), mail);
	}

	/**
	 * A top-sites report in HTML (always its XML through the transform) of two days of rank checks,
	 * generated and mailed: the mail holds the transformed report, with its images by content id,
	 * and the saved report stays the one that refers to the images beside it.
	 */
	@Test
	void topSitesHtmlReportIsMailedAndStaysSaved() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ArrayList engines = new ArrayList(Arrays.asList(Integer.valueOf("AOL".hashCode()), Integer.valueOf("Askjeeves".hashCode())));
		Project project = newProject("Shop", engines, new String[] { "blue widgets", "rank tracker" },
			"http://example.com", "http://example.org");
		int today = new JulianDay().GetJulianDay();
		for (int day = today - 1; day <= today; day++)
			for (Object engine : engines)
				CurrentRankReportTest.storeTopSites(project, (Integer) engine, day, "http://example.org/", "http://top.test/");
		StringBuffer received = new StringBuffer();
		Thread responder = smtpResponder(received);
		ReportTemplate template = mailedTemplate(project, 1, 2);
		template.setAllSes(true);
		template.setAllQueries(true);
		template.setAllUrls(true);
		template.setDateId(today);

		// the program's transforms beside its classes, the styles a first start copies, and the
		// report's and engines' images a jar run extracts beside the report
		CurrentRankReportTest.useProgramTransforms(dataFolder);
		Field folder = com.evdevel.ApplicationBase.class.getDeclaredField("workingDirectory");
		folder.setAccessible(true);
		File classes = new File(ReportUtils.class.getResource("/transforms").toURI()).getParentFile();
		new File(dataFolder, "reports/images").mkdirs();
		for (String dir : new String[] { "com/evdevel/ui/images", "com/evdevel/awebrank/searchengine" })
			for (File file : new File(classes, dir).listFiles())
				Files.copy(file.toPath(), new File(dataFolder, "reports/images/" + file.getName()).toPath());
		try {
			project.generateReport(new TopSitesReport2(project, template, true));
		} finally {
			folder.set(null, null);
		}
		responder.join(10000);

		String saved = new String(Files.readAllBytes(new File(template.getOutputFilePath()).toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("http://top.test/") && !saved.contains("cid:"), saved);
		String mail = received.toString();
		int at = mail.indexOf("\n\n", mail.indexOf("Content-type: text/html"));
		String body = new String(Base64.getMimeDecoder().decode(mail.substring(at + 2, mail.indexOf("\n------=", at))), StandardCharsets.UTF_8);
		assertTrue(body.contains("http://top.test/") && body.contains("cid:com/evdevel/ui/images/to-top.png"), mail);
		assertTrue(mail.contains("Content-ID: com/evdevel/ui/images/to-top.png"), mail);
	}

	/** What Application.SetNewProject does for a new project, without building the main window. */
	public static Project newProject(String name, ArrayList engines, String[] keywords, String... sites) throws Exception
	{
		ArrayList queries = new ArrayList();
		for (String keyword : keywords)
			queries.add(new Query(keyword));
		ArrayList domains = new ArrayList();
		for (String url : sites) {
			DomainValue site = new DomainValue(url);
			site.AddPage(new DomainPage("", false, -1));
			domains.add(site);
		}
		ServerEmailAccount projectSmtp = new ServerEmailAccount();
		projectSmtp.setLeaveOnServer(true); // the project's SMTP tab as it opens: use the global settings
		Project project = Project.GetInstance(name);
		Application.GetApplicationStorage().grantProjectAccess(name);
		project.Setup(name, engines, new ArrayList(), queries, new ArrayList(), domains,
			new ArrayList(), new HashMap(), false, false, projectSmtp, new Vector(),
			new Hashtable(), null, true, null);
		return project;
	}

	/** The SMTP responder on a free local port, named as the e-mail preferences page stores it; it ends after one mail. */
	private static Thread smtpResponder(final StringBuffer received) throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread responder = new Thread() {
			public void run() {
				try {
					converse(server.accept(), received);
					server.close();
				} catch (Exception e) {
					received.append("responder failed: ").append(e);
				}
			}
		};
		responder.setDaemon(true);
		responder.start();
		Application.GetStorage().setString("SMTPServer", server.getInetAddress().getHostAddress());
		Application.GetStorage().setInt("SMTPPort", server.getLocalPort());
		Application.GetStorage().setString("SMTPSender", "Rank reports <reports@localhost>");
		return responder;
	}

	/** A report template of the type and format, to be saved in the reports folder and mailed to a client. */
	private ReportTemplate mailedTemplate(Project project, int type, int extension)
	{
		ReportTemplate template = new ReportTemplate();
		template.load(Application.GetApplicationStorage().getStorage(), project.GetProjectStorage().getDatabase(),
			project.getProjectName(), project.GetID());
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(new File(dataFolder, "reports").getAbsolutePath());
		template.setType(type);
		template.setExtension(extension);
		template.setEmail(true);
		MailAddress client = new MailAddress();
		client.setEmail("client@example.com");
		ArrayList recipients = new ArrayList();
		recipients.add(new Recipient(client, Message.RecipientType.TO.toString()));
		template.setClientFiles(recipients);
		return template;
	}

	@Test
	void mailWithAuthenticationGoesOutOverOneConnection() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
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
		server.close();

		assertTrue(received.toString().contains("Ranks of this week"), received.toString());
		assertEquals(1, connections[0]);
	}

	/** An SMTP server that offers a login (AUTH PLAIN) and keeps the commands and mail it was sent. */
	private static void converse(Socket s, StringBuffer received)
	{
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
			OutputStream out = s.getOutputStream();
			out.write("220 test\r\n".getBytes("US-ASCII"));
			String line;
			while ((line = in.readLine()) != null) {
				received.append(line).append('\n');
				String reply = "250 ok";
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
				out.write((reply + "\r\n").getBytes("US-ASCII"));
			}
			s.close();
		} catch (Exception e) {
			received.append("responder failed: ").append(e);
		}
	}
}
