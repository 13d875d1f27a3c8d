/*
 * Shared base for WHOIS lookups. Static helpers open a TCP connection to a WHOIS server, on port
 * 43 by default, and send one query line. They return the reply as trimmed, non-blank lines joined
 * by newlines, or null on failure. Instance helpers then pull values out of that text by line
 * prefix or regex, parse dates in the English locale, and pair extracted names with e-mail tokens
 * into de-duplicated {first, last, email} triples. The protected fields are what the getters
 * expose; nothing in this class assigns them. Errors go through one static Logger that stays
 * silent until SetLogger is called.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractWhois implements IWhois {

	/**
	 * Returned unchanged by GetContacts; it stays null until something assigns it.
	 */
	protected Vector mContacts;

	protected String mUpdateDate, mRegistrationDate, mExpirationDate;

	protected String mWhoisInfo;

	/**
	 * The three date getters return these as stored, so each is null unless assigned.
	 */
	protected Date mUpdateDateInteger, mRegistrationDateInteger, mExpirationDateInteger;

	protected final static String kSpace = " ", kComma = ",";

	/**
	 * Selectors for ParseValues: group 1 of a regex, the rest of a trimmed line after a prefix, or
	 * the whole line when it contains the text anywhere.
	 */
	protected final static int kRegEx = 0, kLineStart = 1, kLineContains = 2;

	/**
	 * Group 1 captures one run of non-whitespace containing '@'. Whitespace is required on both
	 * sides, so a token at the very start or end of the text does not match.
	 */
	protected final static String kExtractEmailRegEx = "\\s+(\\S+@\\S+)\\s+";

	public Date GetExpirationDate() {
		return mExpirationDateInteger;
	}

	public Date GetRegistrationDate() {
		return mRegistrationDateInteger;
	}

	public Date GetUpdateDate() {
		return mUpdateDateInteger;
	}

	public Vector GetContacts() {
		return mContacts;
	}

	public String GetWhoisInfo() {
		return mWhoisInfo;
	}

	/**
	 * DOTALL lets '.' span the newline-joined lines of a reply, and CASE_INSENSITIVE makes every
	 * pattern used by ParseValue and ParseValues ignore case.
	 */
	protected static Pattern GetPattern(String pattern) {
		return Pattern.compile(pattern, Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Asks a server which WHOIS server holds the full record. It scans the reply for the first
	 * line that, after trimming, starts with "Whois Server:" (case-sensitive) and returns the
	 * trimmed remainder. It returns null if no such line exists or the connection fails.
	 */
	protected static String GetWhoisServer(String whoisServer, String dom) {
		int port = 43;
		Socket sock = null;
		PrintStream out = null;
		BufferedReader in = null;

		try {
			sock = new Socket(whoisServer, port);
			// A 10-second read timeout stops a silent server from blocking the caller
			// indefinitely; the timeout arrives as an IOException and yields null.
			sock.setSoTimeout(1000 * 10);
			out = new PrintStream(sock.getOutputStream());
			in = new BufferedReader(new InputStreamReader(sock.getInputStream()));

			String key = "";

			String line = null;
			out.println(dom);

			String realWhois = null;
			String whoisServer2 = "Whois Server:";

			while ((line = in.readLine()) != null) {

				if (line.trim().startsWith(whoisServer2)) {

					realWhois = line.trim().substring(whoisServer2.length());

					// Reading stops at the first referral line; the rest of the reply is dropped
					// when the socket closes.
					break;
				}
			}

			if (realWhois != null)
				return realWhois.trim();
			else
				return null;
		} catch (UnknownHostException e) {
			Log("Whois: unknown host: " + whoisServer, e);
			return null;
		} catch (IOException e) {
			Log("Whois: could not connect to whois server: ", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}

			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The convenience overloads all lead into the five-argument GetWhois; this one uses port 43
	 * with a line-terminated query.
	 */
	protected static String GetWhois(String whoisServer, String searchValue) {
		return GetWhois(whoisServer, searchValue, 43);
	}

	protected static String GetWhois(String whoisServer, String search, String s) {
		return GetWhois(whoisServer, search, s, 1);
	}

	protected static String GetWhois(String whoisServer, String search,
			String s, int dots) {
		return GetWhois(whoisServer, s + GetDomain(search, dots), 43);
	}

	protected static String GetWhois(String whoisServer, String searchValue,
			int port) {
		return GetWhois(whoisServer, searchValue, port, true, null);
	}

	/**
	 * Sends searchValue, then reads until the server closes the connection, keeping each non-blank
	 * line trimmed and followed by '\n'. encoding chooses the reply charset; null means the
	 * platform default. Returns null on an unknown host or when the attempt with rn false fails.
	 */
	protected static String GetWhois(String whoisServer, String searchValue,
			int port, boolean rn, String encoding) {
		int whoisPort = port;
		Socket sock = null;
		PrintStream out = null;
		BufferedReader in = null;

		try {

			sock = new Socket(whoisServer, whoisPort);
			sock.setSoTimeout(1000 * 10);
			out = new PrintStream(sock.getOutputStream());

			if (encoding == null)
				in = new BufferedReader(new InputStreamReader(sock
						.getInputStream()));
			else
				in = new BufferedReader(new InputStreamReader(sock
						.getInputStream(), encoding));

			String key = "";

			// println adds the platform line separator after the value; print sends the bare value
			// with no terminator.
			if (rn)
				out.println(searchValue);
			else
				out.print(searchValue);

			StringBuffer whois = new StringBuffer();
			String line = null;

			while ((line = in.readLine()) != null) {

				if (line.trim().length() > 0)
					whois.append(line.trim() + '\n');
			}

			return whois.toString();
		} catch (UnknownHostException e) {
			Log("Whois: unknown host: " + whoisServer, e);
			return null;
		} catch (IOException e) {
			// retry once without the line terminator before giving up
			if (!rn)
				Log("Whois: could not connect to whois server: ", e);
			else
				return GetWhois(whoisServer, searchValue, port, false, encoding);

			// Reached only on the attempt with rn false. A read timeout is an IOException too, so
			// a stalled server can cost two 10-second waits before null.
			return null;
		} finally {
			// These closes run only after any retry started in the catch has returned, so the
			// first connection stays open during the retry.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}

			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Removes every trailing '.', then at most one leading '(' and one trailing ')'. For example,
	 * "(Example Inc.)." becomes "(Example Inc.)" and then "Example Inc.". The inner dot survives
	 * because dots are stripped before the parentheses.
	 */
	protected static String StripDotsAndParanthesis(String s) {
		if (s == null)
			return null;

		try {
			while (s.length() > 0 && s.charAt(s.length() - 1) == '.')
				s = s.substring(0, s.length() - 1);

			if (s.startsWith("("))
				s = s.substring(1);

			if (s.endsWith(")"))
				s = s.substring(0, s.length() - 1);
		} catch (Exception ex) {
		}

		return s;
	}

	/**
	 * Returns the first value found in toSearch, or null when toSearch is null or nothing matches.
	 * Without bRegEx, toParse is a label compared case-insensitively with the start of each
	 * trimmed line, and the cleaned text after it is returned. For example, "Registrar: Foo." with
	 * label "registrar:" gives "Foo". With bRegEx, toParse needs a capture group, and group 1 of
	 * the first match is returned.
	 */
	protected String ParseValue(String toParse, boolean bRegEx, String toSearch) {
		if (toSearch == null)
			return null;

		String s = null;
		if (!bRegEx) {
			String lines[] = toSearch.split("\n");

			if (lines == null)
				return null;

			for (int index = 0; index < lines.length; index++) {
				String line = lines[index].trim();

				if (line.toLowerCase().startsWith(toParse.toLowerCase())) {
					return StripDotsAndParanthesis(line.substring(
							toParse.length()).trim());
				}
			}

		} else {
			Pattern pattern = GetPattern(toParse);
			Matcher matcher = pattern.matcher(toSearch);

			if (matcher.find())
				s = StripDotsAndParanthesis(matcher.group(1));
		}

		return s;
	}

	/**
	 * Works like ParseValue but collects every hit in document order, duplicates included. An
	 * exprType other than the three constants returns an empty Vector. kLineContains adds the
	 * whole trimmed line, not the part after the match.
	 */
	protected Vector ParseValues(String toParse, int exprType, String toSearch) {
		Vector found = new Vector();

		if (exprType == kRegEx) {
			Pattern p = GetPattern(toParse);
			Matcher m = p.matcher(toSearch);

			while (m.find()) {
				String s = StripDotsAndParanthesis(m.group(1));
				found.add(s);
			}
		} else if (exprType == kLineStart) {
			String lines[] = toSearch.split("\n");

			if (lines == null)
				return null;

			for (int index = 0; index < lines.length; index++) {
				String line = lines[index].trim();

				if (line.toLowerCase().startsWith(toParse.toLowerCase()))
					found.add(StripDotsAndParanthesis(line.substring(
							toParse.length()).trim()));
			}

		} else if (exprType == kLineContains) {
			String lines[] = toSearch.split("\n");

			if (lines == null)
				return null;

			for (int index = 0; index < lines.length; index++) {
				String line = lines[index].trim();

				// toParse must be lower case to match, since only the line is lowercased.
				if (line.toLowerCase().indexOf(toParse) != -1)
					found.add(StripDotsAndParanthesis(line.trim()));
			}
		}

		return found;
	}

	/**
	 * The English locale lets English month and day names in the pattern parse whatever the
	 * default locale is. Any failure, including null input, is swallowed and gives null.
	 */
	protected Date ParseDate(String format, String toConvert) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format,
				Locale.ENGLISH);
		Date date = null;

		try {
			date = simpleDateFormat.parse(toConvert);
		} catch (Exception e) {
		}

		return date;
	}

	/**
	 * Parses the long English style, which writes the month name, then the day, a comma and the
	 * year. Text that does not parse gives null instead of an exception.
	 */
	protected Date ParseIntegerDate(String str) {
		Date date = null;

		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,
					Locale.ENGLISH);

			date = df.parse(str);
		} catch (Exception e) {
		}

		return date;
	}

	/**
	 * Pairs names[i] with emails[i]. When e-mails outnumber names, the extra e-mails get empty
	 * names; when names outnumber e-mails, the extra names are dropped. Each name is split by
	 * BreakName and normalized by EmailContactObject, so entries equal after capitalization are
	 * kept once. For example, names {"john smith"} and emails {e1, e2} with " " and firstLast give
	 * {"John","Smith",e1} and {"","",e2}.
	 */
	protected static Vector GetContactObjects(Vector names, Vector emails,
			String separator, boolean firstLast) {
		Vector contacts = new Vector();

		// if the contacts don't match,
		// do the best to associate names with email adresses
		if (emails.size() > names.size()) {
			for (int contactsIndex = 0; contactsIndex < emails.size(); contactsIndex++) {
				if (contactsIndex < names.size()) {
					String n = (String) names.get(contactsIndex);
					String e = (String) emails.get(contactsIndex);
					String[] name = BreakName(n, firstLast, separator);

					EmailContactObject contactObject = new EmailContactObject(
							name[0], name[1], e);

					if (!contacts.contains(contactObject))
						contacts.add(contactObject);
				} else {
					String e = (String) emails.get(contactsIndex);
					EmailContactObject contactObject = new EmailContactObject(
							"", "", e);

					if (!contacts.contains(contactObject))
						contacts.add(contactObject);
				}
			}
		} else
			for (int contactsIndex = 0; contactsIndex < emails.size(); contactsIndex++) {
				String n = (String) names.get(contactsIndex);
				String e = (String) emails.get(contactsIndex);
				String[] name = BreakName(n, firstLast, separator);
				EmailContactObject contactObject = new EmailContactObject(
						name[0], name[1], e);

				if (!contacts.contains(contactObject))
					contacts.add(contactObject);
			}

		// Flattens each contact to String[3] {first, last, email} in insertion order, so callers
		// never receive EmailContactObject instances.
		Vector vectorEmails = new Vector();

		for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {
			EmailContactObject emailCO = (EmailContactObject) contacts
					.get(contactIndex);

			String[] emailData = { emailCO.GetFirstName(),
					emailCO.GetLastName(), emailCO.GetEmail() };

			vectorEmails.add(emailData);
		}

		return vectorEmails;
	}

	/**
	 * Same pairing and de-duplication as the single-separator version, except each name is split
	 * by the first separator in the array that occurs in it.
	 */
	protected static Vector GetContactObjects(Vector names, Vector emails,
			String separators[], boolean firstLast) {
		Vector contacts = new Vector();

		// if the contacts don't match,
		// do the best to associate names with email adresses
		if (emails.size() > names.size()) {
			for (int contactsIndex = 0; contactsIndex < emails.size(); contactsIndex++) {
				if (contactsIndex < names.size()) {
					String n = (String) names.get(contactsIndex);
					String e = (String) emails.get(contactsIndex);
					String[] name = BreakName(n, firstLast, separators);

					EmailContactObject contactObject = new EmailContactObject(
							name[0], name[1], e);

					if (!contacts.contains(contactObject))
						contacts.add(contactObject);
				} else {
					String e = (String) emails.get(contactsIndex);
					EmailContactObject contactObject = new EmailContactObject(
							"", "", e);

					if (!contacts.contains(contactObject))
						contacts.add(contactObject);
				}
			}
		} else
			for (int contactsIndex = 0; contactsIndex < emails.size(); contactsIndex++) {
				String n = (String) names.get(contactsIndex);
				String e = (String) emails.get(contactsIndex);
				String[] name = BreakName(n, firstLast, separators);
				EmailContactObject contactObject = new EmailContactObject(
						name[0], name[1], e);

				if (!contacts.contains(contactObject))
					contacts.add(contactObject);
			}

		Vector vectorEmails = new Vector();

		for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {
			EmailContactObject emailCO = (EmailContactObject) contacts
					.get(contactIndex);

			String[] emailData = { emailCO.GetFirstName(),
					emailCO.GetLastName(), emailCO.GetEmail() };

			vectorEmails.add(emailData);
		}

		return vectorEmails;
	}

	/**
	 * Breaks a full user name into first and last names - there is a separator
	 * between them
	 * 
	 * @param firstLast
	 *            - mode of process - if separator is found, search first or
	 *            last
	 */
	protected static String[] BreakName(String name, boolean firstLast,
			String sep) {
		// With firstLast true the name is split at the first sep, so "john smith" gives
		// {"john","smith"}. With false it is split at the last sep and the part before becomes the
		// last name, so "van dyke john" gives first "john" and last "van dyke". Exactly one
		// character after the separator's start is skipped, and a name without sep gives {name,
		// ""}. name must be non-null.
		name = name.trim();
		String res[] = new String[2];

		if (firstLast) // apply firstnameLastname logic
		{
			int index = name.indexOf(sep);

			if (index == -1) {
				res[0] = name;
				res[1] = "";
			} else {
				res[0] = name.substring(0, index).trim();
				res[1] = name.substring(index + 1).trim();
			}
		} else {
			int index = name.lastIndexOf(sep);

			if (index == -1) {
				res[0] = name;
				res[1] = "";
			} else {
				res[1] = name.substring(0, index).trim();
				res[0] = name.substring(index + 1).trim();
			}
		}

		return res;
	}

	/**
	 * Breaks a full user name into first and last names - there is a separator
	 * between them
	 * 
	 * @param firstLast
	 *            - mode of process - if separator is found, search first or
	 *            last
	 */
	protected static String[] BreakName(String name, boolean firstLast,
			String sep[]) {
		// Separators are tried in array order and the first one present wins, located with indexOf
		// in both modes; len skips its full length. With firstLast false the text before it
		// becomes the last name, so "Smith, John" with {", "} gives first "John" and last "Smith".
		name = name.trim();
		String res[] = new String[2];
		int index;
		int len = 1;

		if (firstLast) // apply firstnameLastname logic
		{
			index = -1;

			for (int sepIndex = 0; sepIndex < sep.length; sepIndex++) {
				index = name.indexOf(sep[sepIndex]);

				if (index != -1) {
					len = sep[sepIndex].length();
					break;
				}
			}

			if (index == -1) {
				res[0] = name;
				res[1] = "";
			} else {
				res[0] = name.substring(0, index).trim();
				res[1] = name.substring(index + len).trim();
			}
		} else {
			index = -1;

			for (int sepIndex = 0; sepIndex < sep.length; sepIndex++) {
				index = name.indexOf(sep[sepIndex]);

				if (index != -1) {
					len = sep[sepIndex].length();
					break;
				}
			}

			if (index == -1) {
				res[0] = name;
				res[1] = "";
			} else {
				res[1] = name.substring(0, index).trim();
				res[0] = name.substring(index + len).trim();
			}
		}

		return res;
	}

	/**
	 * Both Log overloads log at INFO, and both drop the message when text is null or no logger has
	 * been set.
	 */
	protected static void Log(String text, Exception exception) {
		if (text == null)
			return;

		if (mLogger != null)
			mLogger.log(Level.INFO, text, exception);
	}

	protected static void Log(String text) {
		if (text == null)
			return;

		if (mLogger != null)
			mLogger.log(Level.INFO, text);
	}

	/**
	 * This is an instance method but sets the static mLogger, so one call changes logging for
	 * every instance and subclass.
	 */
	public void SetLogger(Logger logger) {
		mLogger = logger;
	}

	public static Logger mLogger;

	protected static String GetDomain(String dom, int level) {
		// while we have the '.'

		boolean needStrip = CountDots(dom) > level;

		while (needStrip) {
			dom = dom.substring(dom.indexOf(".") + 1);
			needStrip = CountDots(dom) > level;
		}

		return dom;
	}

	/**
	 * Counts dots searching from index 1, so a dot at position 0 is not counted: ".com" gives 0
	 * and "a.b.c" gives 2.
	 */
	protected static int CountDots(String dom) {
		int index = 0;
		int count = 0;

		while (index != -1) {
			index = dom.indexOf('.', index + 1);

			if (index != -1)
				count++;
		}

		return count;
	}

	// a contact
	protected static class EmailContactObject {

		private String mFirstName, mLastName, mEmail;

		/**
		 * Capitalizes the first letter and lowercases the rest of each non-empty name, so
		 * "mCDONALD" becomes "Mcdonald". Both names must be non-null; the e-mail is kept as given.
		 */
		public EmailContactObject(String firstName, String lastName, String email) {
			if (firstName.length() > 0)
				mFirstName = Character.toString(Character.toUpperCase(firstName
						.charAt(0)))
						+ firstName.substring(1).toLowerCase();
			else
				mFirstName = firstName;

			if (lastName.length() > 0)
				mLastName = Character.toString(Character.toUpperCase(lastName
						.charAt(0)))
						+ lastName.substring(1).toLowerCase();
			else
				mLastName = lastName;

			mEmail = email;
		}

		public String GetFirstName() {
			return mFirstName;
		}

		public String GetLastName() {
			return mLastName;
		}

		public String GetEmail() {
			return mEmail;
		}

		/**
		 * Derived from toString, which joins the same three fields that equals compares, so
		 * hashCode stays consistent with equals.
		 */
		public int hashCode() {
			return toString().hashCode();
		}

		public String toString() {
			return mFirstName + " " + mLastName + " <" + mEmail + ">";
		}

		/**
		 * Names were already normalized by the constructor, so "JOHN" and "john" match, while the
		 * e-mail must match exactly, case included.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof EmailContactObject))
				return false;

			EmailContactObject e = (EmailContactObject) o;

			return e.GetFirstName().equals(GetFirstName())
					&& e.GetLastName().equals(GetLastName())
					&& e.GetEmail().equals(GetEmail());
		}
	}
}
