/*
 * Controls a Windows service through the sc command, run under the system shell, and reads back
 * its state from the text sc prints. start, stop and setAutoStart each issue one sc call. start
 * and stop then parse the reported STATE and throw ServerServiceException unless it shows the
 * change under way or done. isRunning and isStopped re-run sc query until the wanted state appears
 * or the retries run out. Launch errors, error output and unparsable output surface as
 * ServerServiceException with a code, and off Windows the state checks report false.
 */
package com.evdevel.awrserver.ui;

import com.evdevel.awrserver.server.ServerServiceException;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

public class ServiceController {

	private static final int MAX_RETRIES = 30;
	private static final int RETRY_DELAY_MILLIS = 1000;

	private static final int CMD_START = 1;
	private static final int CMD_STOP = 2;
	private static final int CMD_CONFIG = 3;
	private static final int CMD_QUERY = 4;

	private static final String scCommand = "sc";
	private static final String startArg = "start";
	private static final String stopArg = "stop";
	private static final String configArg = "config";
	private static final String queryArg = "query";
	private static final String autoStartArg = "start= auto";
	private static final String demandStartArg = "start= demand";

	private static final String awrServiceName = "AWRServer";
	private static final String almServiceName = "ALMServer";

	private static final String STATE_STOPPED = "STOPPED";
	private static final String STATE_RUNNING = "RUNNING";
	private static final String STATE_STOP_PENDING = "STOP_PENDING";
	private static final String STATE_START_PENDING = "START_PENDING";

	/**
	 * Label that parseState searches for in sc output. It ends in a colon and a space, and the
	 * offset arithmetic there depends on that.
	 */
	private static final String statePrefix = "STATE              : ";
	private static final char SPACE = ' ';

	/**
	 * One shared instance. getInstance builds it on the first call and ignores the service type
	 * and bundle passed on later calls.
	 */
	private static ServiceController instance = null;
	private boolean autoStart;
	private int serviceType;
	private ResourceBundle messages;

	public static ServiceController getInstance(int serviceType, final ResourceBundle messages) {
		if (instance == null) {
			instance = new ServiceController(serviceType, messages);
		}
		return instance;
	}

	private ServiceController(int serviceType, final ResourceBundle messages) {
		this.serviceType = serviceType;
		this.messages = messages;
	}

	/**
	 * START_PENDING counts as success, so the service may not be fully running when this returns.
	 * isRunning is what waits for RUNNING.
	 */
	public void start() throws ServerServiceException {
		String output = runScCommand(CMD_START, true);
		String state = parseState(output);
		if (state == null
				|| !(state.equals(STATE_START_PENDING) || state
						.equals(STATE_RUNNING))) {
			throw new ServerServiceException(output, ServerServiceException.kCannotStartService);
		}
	}

	/**
	 * Checks the current state once without waiting. If the service is already STOPPED, no stop
	 * command is sent.
	 */
	public void stop() throws ServerServiceException {
		if (!checkStopped(false)) {
			String output = runScCommand(CMD_STOP, true);
			String state = parseState(output);
			if (state == null
					|| !(state.equals(STATE_STOP_PENDING) || state
							.equals(STATE_STOPPED))) {
				throw new ServerServiceException(output, ServerServiceException.kCannotStopService);
			}
		}
	}

	/**
	 * runScCommand reads this flag when it builds the config arguments, so it is set before the
	 * call. With wait false, the command's output is never read or checked.
	 */
	public void setAutoStart(boolean b) throws ServerServiceException {
		autoStart = b;
		runScCommand(CMD_CONFIG, false);
	}

	/**
	 * Finds the label past index 0, skips the label plus two more characters, and takes the text
	 * up to the next space followed by CRLF, trimmed. For example, if the label is followed by "4
	 * RUNNING " and CRLF, reading starts after the "4" and its space and trims to RUNNING. Null
	 * text, a missing label or a platform other than Windows all throw.
	 */
	private String parseState(String text) throws ServerServiceException {
		if (text == null) { // no output (error?)
			throw new ServerServiceException(LocalizedStrings.getString(messages, "svc.ctrl.cannot.get.status"), ServerServiceException.kCannotGetServiceStatus);
		}

		if (OsDetector.isWindows()) {
			String ln = getStateLabel();
			if (ln == null) {
				throw new ServerServiceException(text, ServerServiceException.kCannotGetServiceStatus);
			}
			int pos = -1, p1 = -1;

			pos = text.indexOf(ln);
			if (pos > 0) {
				p1 = pos + (ln.length() + 1); // ln + :
				return (text.substring(p1 + 1, text.indexOf(" \r\n", p1))).trim();
			}
		}
		throw new ServerServiceException(text, ServerServiceException.kCannotGetServiceStatus);
	}

	private String getStateLabel() {
		if (OsDetector.isWindows()) {
			return statePrefix;
		}
		return null;
	}

	public boolean isStopped() throws ServerServiceException {
		return checkStopped(true);
	}

	private boolean checkStopped(boolean wait) throws ServerServiceException {
		if (OsDetector.isWindows()) {
			return waitForState(STATE_STOPPED, wait);
		}
		return false;
	}

	public boolean isRunning() throws ServerServiceException {
		return isRunning(true);
	}

	public boolean isRunning(boolean wait) throws ServerServiceException {
		if (OsDetector.isWindows()) {
			return waitForState(STATE_RUNNING, wait);
		}
		return false;
	}

	/**
	 * Queries once, and with wait false that result is returned as is. Otherwise it re-queries
	 * once per second until the state matches, so with wait true it either returns true or throws.
	 * An interrupt during the delay becomes an exception.
	 */
	private boolean waitForState(String sname, boolean wait)
			throws ServerServiceException {
		int maxRetry = MAX_RETRIES;
		int retry = 1;
		boolean reached = false;

		reached = matchesState(sname);

		if (!wait) {
			return reached;
		}

		// retry counts the queries made so far. The loop allows at most 30 in all: the first one
		// plus 29 retries.
		while (!reached && (retry < maxRetry)) { // 1000 x 30
			try {
				Thread.sleep(RETRY_DELAY_MILLIS);
			} catch (InterruptedException ex) {
				throw new ServerServiceException(ex.getMessage(), ServerServiceException.kCannotCheckServiceStatus);
			}

			reached = matchesState(sname);
			retry++;
		}
		// retry equals maxRetry only when the loop ran out, that is, when the 30th query still did
		// not match.
		if (!reached && (retry == maxRetry)) {
			throw new ServerServiceException(LocalizedStrings.getString(messages, "svc.ctrl.max.retry.reached"), ServerServiceException.kCannotCheckServiceStatus);
		}

		return reached;
	}

	private boolean matchesState(String sname) throws ServerServiceException {
		String output = runScCommand(CMD_QUERY, true);

		String state = parseState(output);
		return (state != null) && state.equals(sname);
	}

	/**
	 * Builds a shell call. For example, a config call with autoStart true and serviceType 0 gives
	 * cmd /c "sc config AWRServer start= auto". OS names starting with Windows 9 or Windows M use
	 * command.com instead of cmd.
	 */
	private String runScCommand(int cmd, boolean wait)
			throws ServerServiceException {
		String scCmdLine[] = null;
		if (OsDetector.isWindows()) {
			scCmdLine = new String[3];
			
			boolean win9x = OsDetector.getOsName().startsWith("Windows 9")
					|| OsDetector.getOsName().startsWith("Windows M");
			if (win9x) {
				scCmdLine[0] = "command.com";
			} else {
				scCmdLine[0] = "cmd";
			}

			scCmdLine[1] = "/c";
			StringBuffer sc = new StringBuffer();
			sc.append(scCommand).append(SPACE);
			switch (cmd) {
			case CMD_START:
				sc.append(startArg);
				break;
			case CMD_STOP:
				sc.append(stopArg);
				break;
			case CMD_CONFIG:
				sc.append(configArg);
				break;
			case CMD_QUERY:
				sc.append(queryArg);
				break;
			default:
				throw new ServerServiceException(LocalizedStrings.getString(messages, "svc.ctrl.unknown.cmd"), ServerServiceException.kCannotRunServiceControl);
			}
			sc.append(SPACE);

			// Any serviceType other than 0 selects the ALMServer service.
			if (serviceType == 0) {
				sc.append(awrServiceName);
			} else {
				sc.append(almServiceName);
			}
			if (cmd == CMD_CONFIG) {
				sc.append(SPACE);
				if (autoStart) {
					sc.append(autoStartArg);
				} else {
					sc.append(demandStartArg);
				}
			}
			scCmdLine[2] = sc.toString();
		}
		return execute(scCmdLine, wait);
	}

	/**
	 * Reads the whole error stream before standard output, and any error text aborts with the
	 * command line appended. With wait false, standard output is not read and null is returned.
	 * Otherwise the output gets the command line appended for context, or stays empty if sc
	 * printed nothing, which parseState then rejects because the label is missing.
	 */
	private String execute(String[] scCmdLine, boolean wait)
			throws ServerServiceException {
		Process process = null;

		try {
			process = Runtime.getRuntime().exec(scCmdLine, null);
		} catch (IOException ex) {
			throw new ServerServiceException(ex.getMessage(), ServerServiceException.kCannotRunServiceControl);
		}

		StringBuffer errMsg = readOutput(process, true);
		if (errMsg.length() != 0) {
			errMsg.append("\r\n");
			for (int i = 0; i < scCmdLine.length; i++) {
				errMsg.append(scCmdLine[i] + " ");
			}
			throw new ServerServiceException(errMsg.toString(), ServerServiceException.kCannotRunServiceControl);
		}

		if (wait) {
			StringBuffer output = readOutput(process, false);
			if (output.length() != 0) {
				output.append("\r\n");
				for (int i = 0; i < scCmdLine.length; i++) {
					output.append(scCmdLine[i] + " ");
				}
			}
			return output.toString();
		} else {
			return null;
		}
	}

	/**
	 * Each line is re-terminated with CRLF whatever the platform's line ending. parseState's
	 * search for a trailing space and CRLF relies on this.
	 */
	private StringBuffer readOutput(Process process, boolean isError)
			throws ServerServiceException {
		StringBuffer msg = new StringBuffer();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(isError ? process
					.getErrorStream() : process.getInputStream()));
			String input = null;
			while ((input = reader.readLine()) != null) {
				msg.append(input + "\r\n");
			}
		} catch (IOException e) {
			throw new ServerServiceException(e.getMessage(), ServerServiceException.kCannotRunServiceControl);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return msg;
	}
}
