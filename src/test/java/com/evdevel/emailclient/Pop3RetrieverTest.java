/*
 * Runs Pop3Retriever and GetMailServerPanel against a scripted POP3 server on a loopback socket.
 * Before each test a daemon thread accepts connections one after another and answers each command
 * line from the two fixed MESSAGES. Every received command is recorded in commands so the tests
 * can check what the client sent. After each test the server socket is closed, which ends the
 * accept loop, and the thread is joined. The last test clicks the panel's selected radio button on
 * the Swing event thread and checks the typed port.
 */
package com.evdevel.emailclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The e-mail client reads an account's inbox over POP3 (job "e-mail partners"): here against a
 * small POP3 server on the loopback interface that holds two messages.
 */
class Pop3RetrieverTest {

	/**
	 * Lines end in CRLF. The second message has a folded Subject and a body line starting with a
	 * dot, which tests dot-stuffing. The string lengths are reported as octet counts, which match
	 * the byte counts because every character is ASCII.
	 */
	private static final String[] MESSAGES = {
		"From: Ann <ann@example.org>\r\nTo: bob@example.org\r\nSubject: First\r\nMessage-ID: <one@example.org>\r\n\r\nhello\r\n",
		"From: Carl <carl@example.org>\r\nTo: bob@example.org\r\nSubject: Link\r\n exchange\r\n\r\nline one\r\n.dotted line\r\n",
	};

	private ServerSocket server;
	private Thread serverThread;
	/**
	 * The server thread adds to this list and the test thread reads it, so a CopyOnWriteArrayList
	 * is used.
	 */
	private final List<String> commands = new CopyOnWriteArrayList<String>();

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which the tests read through getLocalPort.
		// The backlog is 5 and the socket is bound to the loopback address only.
		server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		serverThread = new Thread(new Runnable() {
			public void run() {
				try {
					// accept blocks until a client connects. Closing the socket in stopServer
					// makes it throw IOException, which leaves the loop through the catch below.
					while (!server.isClosed()) {
						Socket client = server.accept();
						serve(client);
					}
				} catch (IOException e) {
					// closed by the test
				}
			}
		});
		// A daemon thread cannot keep the JVM alive if accept is still blocked.
		serverThread.setDaemon(true);
		serverThread.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		server.close();
		// Waits at most 2000 ms for the accept loop to finish.
		serverThread.join(2000);
	}

	private void serve(Socket client) throws IOException {
		try {
			// ISO-8859-1 maps each byte to one char, so lines are read byte for byte.
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = client.getOutputStream();
			send(out, "+OK test POP3 server ready");
			String line;
			while ((line = in.readLine()) != null) {
				commands.add(line);
				// Splits on single spaces: parts[0] is the command and parts[1] the first
				// argument, when there is one.
				String[] parts = line.split(" ");
				String cmd = parts[0].toUpperCase();
				if (cmd.equals("USER")) {
					send(out, "+OK");
				} else if (cmd.equals("PASS")) {
					// Only the password "secret" is accepted. Any other password, or none, gets
					// -ERR, which the refused-login test relies on.
					send(out, parts.length > 1 && parts[1].equals("secret") ? "+OK logged in" : "-ERR wrong password");
				} else if (cmd.equals("STAT")) {
					// STAT answers the message count and the summed length of both messages.
					send(out, "+OK " + MESSAGES.length + " " + (MESSAGES[0].length() + MESSAGES[1].length()));
				} else if (cmd.equals("LIST") && parts.length > 1) {
					int n = Integer.parseInt(parts[1]);
					// Message numbers are 1-based, so n - 1 indexes the array; for example, "LIST
					// 2" reports MESSAGES[1].
					send(out, "+OK " + n + " " + MESSAGES[n - 1].length());
				} else if (cmd.equals("LIST")) {
					send(out, "+OK");
					for (int i = 0; i < MESSAGES.length; i++) {
						send(out, (i + 1) + " " + MESSAGES[i].length());
					}
					send(out, ".");
				} else if (cmd.equals("UIDL") && parts.length > 1) {
					// The unique id is "uid" followed by the message number, e.g. "uid2".
					send(out, "+OK " + parts[1] + " uid" + parts[1]);
				} else if (cmd.equals("UIDL")) {
					send(out, "+OK");
					for (int i = 0; i < MESSAGES.length; i++) {
						send(out, (i + 1) + " uid" + (i + 1));
					}
					send(out, ".");
				} else if (cmd.equals("RETR") || cmd.equals("TOP")) {
					String text = MESSAGES[Integer.parseInt(parts[1]) - 1];
					if (cmd.equals("TOP")) {
						// TOP ignores its line count and returns the headers up to the blank line.
						// indexOf finds the CRLFCRLF, and + 4 keeps both line breaks.
						text = text.substring(0, text.indexOf("\r\n\r\n") + 4);
					}
					send(out, "+OK " + text.length() + " octets");
					// A limit of -1 keeps trailing empty strings. For example, the first message
					// ends in "hello\r\n", so it yields "hello" and then an empty line before the
					// terminating dot.
					for (String l : text.split("\r\n", -1)) {
						// Dot-stuffing: a line that starts with a dot gets one more dot so the
						// client cannot take it for the terminator. ".dotted line" is sent as
						// "..dotted line".
						if (l.startsWith(".")) {
							l = "." + l;
						}
						send(out, l);
					}
					send(out, ".");
				} else if (cmd.equals("DELE") || cmd.equals("NOOP") || cmd.equals("RSET")) {
					send(out, "+OK");
				} else if (cmd.equals("QUIT")) {
					send(out, "+OK bye");
					// Leaves the read loop; the finally block closes the socket and the accept
					// loop waits for the next connection.
					break;
				} else {
					send(out, "-ERR unknown command");
				}
			}
		} finally {
			client.close();
		}
	}

	private static void send(OutputStream out, String line) throws IOException {
		// Each reply is one CRLF-terminated line, flushed at once so the client sees it before the
		// server blocks on its next read.
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * Matches whole command lines exactly as the client sent them.
	 */
	private boolean received(String command) {
		return commands.contains(command);
	}

	@Test
	void readsTheInboxCountAndParsesEachMessage() throws Exception {
		Pop3Retriever retriever = new Pop3Retriever();
		retriever.login("127.0.0.1", "bob", "secret", server.getLocalPort(), false);

		assertEquals(2, retriever.getMessageCount());
		// With true the expected list holds both message numbers; with false it is empty.
		assertEquals(Arrays.asList(Integer.valueOf(1), Integer.valueOf(2)), retriever.getMessageList(true));
		assertEquals(Collections.emptyList(), retriever.getMessageList(false));

		EmailMessage first = retriever.getMessage(1);
		assertEquals("First", first.getSubject());
		assertEquals("Ann <ann@example.org>", first.getFrom());
		assertEquals("one@example.org", first.getId());
		assertEquals(1, first.getIndex());

		// The second message is expected with its folded Subject joined and its index set to 2.
		EmailMessage second = retriever.findMessage(2, 5);
		assertEquals("Link exchange", second.getSubject());
		assertEquals(2, second.getIndex());
		List<String> body = Arrays.asList(second.getBody(null));
		// The server sent "..dotted line"; the body must hold it with a single dot.
		assertTrue(body.contains(".dotted line"), "dot-stuffing is undone: " + body);

		retriever.disconnect();
		assertTrue(received("USER bob"));
		assertTrue(received("PASS secret"));
		assertTrue(received("QUIT"));
		// Reading messages alone must not send any DELE.
		assertFalse(commands.toString().contains("DELE"));
	}

	@Test
	void deletedMessagesAreRemovedWhenTheSessionIsExpunged() throws Exception {
		Pop3Retriever retriever = new Pop3Retriever();
		retriever.login("127.0.0.1", "bob", "secret", server.getLocalPort(), false);

		retriever.deleteMessage(2);
		// After this call the log must show DELE for message 2 only, plus QUIT.
		retriever.expunge();

		assertTrue(received("DELE 2"), commands.toString());
		assertFalse(received("DELE 1"));
		assertTrue(received("QUIT"));
		// after the session ended nothing is read any more
		assertEquals(0, retriever.getMessageCount());
		assertEquals(new Vector(), retriever.getMessageList(true));
	}

	@Test
	void aRefusedLoginIsReportedAsAMailProtocolError() {
		// A -ERR answer to PASS is expected to reach the caller as MailProtocolException.
		assertThrows(MailProtocolException.class, () -> {
			Pop3Retriever retriever = new Pop3Retriever();
			retriever.login("127.0.0.1", "bob", "wrong", server.getLocalPort(), false);
		});
	}

	@Test
	void aTypedPortStaysWhenTheChosenProtocolIsClickedAgain() throws Exception {
		// the incoming server settings of a contact: POP3 on port 1110
		GetMailServerPanel panel = new GetMailServerPanel();
		// The protocol is set first and the port afterwards, so the typed port is in place before
		// the click.
		panel.SetProtocol(0);
		panel.SetPort(1110);
		final JRadioButton pop3 = selectedRadioButton(panel);
		// invokeAndWait runs the click on the event thread and returns only after the click's
		// listeners have run, so the port read below sees their effect.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pop3.doClick();
			}
		});
		assertEquals(1110, panel.GetPort());
	}

	/**
	 * Depth-first search: each child is checked before its own children are searched, and the
	 * first selected JRadioButton is returned, or null if there is none.
	 */
	private static JRadioButton selectedRadioButton(Container in) {
		for (int i = 0; i < in.getComponentCount(); i++) {
			Component c = in.getComponent(i);
			if (c instanceof JRadioButton && ((JRadioButton) c).isSelected())
				return (JRadioButton) c;
			JRadioButton found = c instanceof Container ? selectedRadioButton((Container) c) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
