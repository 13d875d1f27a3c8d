package com.evdevel.util.whois;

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

/**
 * This POJO can handle the details of querying a whois server and extracting the correct attributes.
 */
public abstract class WhoisBase implements WhoisQuery {

  protected String createdRaw;
  protected String updatedRaw;
  protected String expiresRaw;
  protected String whoisText;
  protected Date createdDate;
  protected Date updatedDate;
  protected Date expiresDate;

  protected Vector contacts;

  protected static final String SEPARATOR_SPACE = " ";
  protected static final String SEPARATOR_COMMA = ",";

  protected static final int MODE_START = 0;
  protected static final int MODE_EXACT = 1;
  protected static final int MODE_ANY = 2;

  protected static final String EMAIL_PATTERN = "\\s+(\\S+@\\S+)\\s+";

  public static Logger logger;

  public Date getCreatedDate() {
    return createdDate;
  }

  public Date getUpdatedDate() {
    return updatedDate;
  }

  public Date getExpiryDate() {
    return expiresDate;
  }

  public String getCreatedRaw() {
    return createdRaw;
  }

  public String getUpdatedRaw() {
    return updatedRaw;
  }

  public Vector getContacts() {
    return contacts;
  }

  public String getUrl() {
    return whoisText;
  }



  /**
   * Retrieves the referral server for a particular lookup.
   * @param server The server to query
   * @param query The lookup to perform
   * @return Null if there is not direct referral.
   */
  protected static String query(String server, String query) {
    int serverPort = 43;
    Socket socket = null;
    PrintStream out = null;
    BufferedReader rd = null;

    try {
      socket = new Socket(server, serverPort);

      // The read timeout is 10000 ms. An expired read throws an IOException, which ends in the
      // catch below.
      socket.setSoTimeout(10000);                           // give slow servers a bit more chance

      out = new PrintStream(socket.getOutputStream());
      rd = new BufferedReader(
        new InputStreamReader(socket.getInputStream()));
      String line = "";
      String result = "";

      out.println(query);

      String redirect = null;

      String splitter = "Whois Server:";

      // Reads only until the first line whose trimmed form starts with "Whois Server:". The text
      // after that label is trimmed and returned, so "  Whois Server: x " gives "x".
      while ((line = rd.readLine()) != null) {              // look for a referral pointer from the given server
        if (line.trim().startsWith(splitter)) {
          redirect = line.trim().substring(splitter.length());
          break;
        }
      }

      if (redirect != null) {
        return redirect.trim();
      }
      else {
        return null;
      }
    }
    catch (UnknownHostException e) {
      handleError("Whois: unknown host: " + server, e);
      return null;
    }
    catch (IOException e) {
      handleError("Whois: could not connect to whois server: ", e);
      return null;
    }
    finally {
      // Each close has its own try, so a failure closing one stream does not stop the socket from
      // being closed.
      try {
        if (rd != null) rd.close();
      }
      catch (Exception x) {
      }
      try {
        if (out != null) out.close();
      }
      catch (Exception x) {
      }
      try {
        if (socket != null) socket.close();
      }
      catch (Exception x) {
      }
    }
  }

 /**
   * Connects to a whois server on port 43 and retrieves the data for a single domain.
   * The query is cut down to its last two labels before it is sent.
   *
   * @param server The whois server to query.
   * @param query The domain or name to query for
   * @param suffix The text put in front of the query before sending it to the server.
   * @return The raw data of a successful query or null if a severe error occurred.
   */
  protected static String query(String server, String query, String suffix) {

    // With dropHead 1 at most one dot is kept, so "news.bbc.co.uk" is sent as suffix + "co.uk".
    String response = query(server, query, suffix, 1);

    return response;
  }

  protected static String query(String server, String query, String suffix, int dropHead) {

    // The suffix is prepended after the query has been trimmed, so the suffix itself is never cut.
    return queryWhois(server, suffix + trimToLevels(query, dropHead), 43);
  }

  protected static String queryWhois(String server, String query, int serverPort) {
    return queryWhoisFull(server, query, serverPort, true, null);
  }

  protected static String queryWhoisFull(String server, String query, int serverPort, boolean retry, String encoding) {

    Socket socket = null;
    PrintStream out = null;
    BufferedReader rd = null;

    try {
      socket = new Socket(server, serverPort);

      socket.setSoTimeout(10000);                           // give slow servers a bit more chance

      out = new PrintStream(socket.getOutputStream());
      // With a null encoding the reader uses the platform default charset.
      if(encoding == null) {
        rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      }
      else {
        rd = new BufferedReader(new InputStreamReader(socket.getInputStream(), encoding));
      }
      String line = "";
      String result = "";

      // If the first attempt throws an IOException, the query is repeated exactly once with retry
      // false. A second failure is logged and returns null. Any partial response read before the
      // failure is discarded.
      if (retry) {                                          // first attempt ends the query with a line terminator, the retry sends it without one
        out.println(query);
      }
      else {
        out.print(query);
      }

      StringBuffer buffer = new StringBuffer();
      while ((line = rd.readLine()) != null) {
        // Blank lines are dropped and every line is trimmed. A server that answers with nothing
        // yields "" rather than null.
        if (line.trim().length() > 0) buffer.append(line.trim() + "\n");           // store the lines for further processing
      }

      return buffer.toString();
    }
    catch (UnknownHostException e) {
      handleError("Whois: unknown host: " + server, e);
      return null;
    }
    catch (IOException e) {
      if (!retry) {
        handleError("Whois: could not connect to whois server: ", e);
        return null;
      }
      else {
        return queryWhoisFull(server, query, serverPort, false, encoding);           // try again, but without a trailing line terminator
      }
    }
    finally {
      try {
        if (rd != null) rd.close();
      }
      catch (Exception x) {
      }
      try {
        if (out != null) out.close();
      }
      catch (Exception x) {
      }
      try {
        if (socket != null) socket.close();
      }
      catch (Exception x) {
      }
    }
  }

  /**
   * Removes trailing periods and surrounding parentheses.
   */
  protected static String trimPunctuation(String raw) {
    if (raw == null) return null;
    try {
      // Trailing periods are removed before the parentheses. So "(abc)." becomes "abc", but
      // "(abc.)" becomes "abc." because its period sits inside the ')'.
      while (raw.length() > 0 && raw.charAt(raw.length() - 1) == '.') {
        raw = raw.substring(0, raw.length() - 1);
      }

      if (raw.startsWith("(")) {
        raw = raw.substring(1);
      }
      if (raw.endsWith(")")) {
        raw = raw.substring(0, raw.length() - 1);
      }
    }
    catch (Exception x) {

    }
    ;

    return raw;
  }

  /**
   * Returns the text after the first line starting with the label, or the first
   * group of the label used as a pattern when regex is true.
   */
  protected String extractField(String label, boolean regex, String result) {
    if (result == null) return null;
    String value = null;
    if (!regex) {
      String[] lines = result.split("\n");

      if (lines == null) {
        return null;
      }

      for (int i = 0; i < lines.length; i++) {
        String line = lines[i].trim();
        // The prefix match ignores case and the first matching line wins. It returns null when no
        // line matches.
        if (line.toLowerCase().startsWith(label.toLowerCase())) {
          return trimPunctuation(line.substring(label.length()).trim());
        }
      }
    }
    else {
      // In regex mode the label must contain at least one capturing group, because group 1 is
      // read. DOTALL lets ".*" run across lines.
      Pattern pattern = compilePattern(label);
      Matcher matcher = pattern.matcher(result);

      if (matcher.find()) {
        value = trimPunctuation(matcher.group(1));
      }
    }

    return value;
  }

  /**
   * Collects all values for the label: pattern matches for MODE_START, text after
   * lines starting with the label for MODE_EXACT, lines containing it for MODE_ANY.
   */
  protected Vector extractGroup(String label, int mode, String result) {
    Vector lines = new Vector();

    // Unlike extractField, a null result is not accepted here. An unknown mode returns an empty
    // Vector.
    if (mode == MODE_START) {
      Pattern pattern = compilePattern(label);
      Matcher matcher = pattern.matcher(result);

      while (matcher.find()) {
        lines.add(trimPunctuation(matcher.group(1)));
      }
    }
    else if (mode == MODE_EXACT) {
      String[] strings = result.split("\n");

      if (strings == null) {
        return null;
      }

      for (int i = 0; i < strings.length; i++) {
        String line = strings[i].trim();
        if (line.toLowerCase().startsWith(label.toLowerCase())) {
          lines.add(trimPunctuation(line.substring(label.length()).trim()));
        }
      }
    }
    else if (mode == MODE_ANY) {
      String[] strings = result.split("\n");

      if (strings == null) {
        return null;
      }

      for (int i = 0; i < strings.length; i++) {
        String line = strings[i].trim();
        // Only the line is lowercased, so a MODE_ANY label matches only when it is written in
        // lower case.
        if (line.toLowerCase().indexOf(label) != -1) {
          lines.add(trimPunctuation(line.trim()));
        }
      }
    }

    return lines;
  }

  protected Date parseDate(String format, String rawDate) {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.ENGLISH
    // keeps English month names parseable under any default locale. Null or unparseable input
    // returns null.
    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
    Date date = null;

    try {
      date = dateFormat.parse(rawDate);
    }
    catch (Exception x) {
      date = null;
    }

    return date;
  }

  protected Date parseDateDefault(String rawDate) {

    try {
      return DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH).parse(rawDate);
    }
    catch (Exception x) {
      return null;
    }
  }

  /**
   * Pairs names with addresses into distinct rows of {first, second, address}.
   */
  protected static Vector joinValues(Vector firsts, Vector thirds, String separator, boolean direction) {

    Vector finals = new Vector();

    // With more addresses than names, the extra addresses get empty names. Otherwise names are
    // read only up to the number of addresses, and surplus names are ignored.
    if (thirds.size() > firsts.size()) {
      for (int i = 0; i < thirds.size(); i++) {
        if (i < firsts.size()) {
          String first = (String)(firsts.get(i));
          String third = (String)(thirds.get(i));
          String[] parts = splitAtDelimiter(first, direction, separator);

          Contact contact = new Contact(parts[0], parts[1], third);
          // Duplicates are judged after Contact has normalized the capitalization, so "JOHN" and
          // "john" with the same address collapse into one row.
          if (!finals.contains(contact)) {
            finals.add(contact);
          }
        }
        else {
          String third = (String)(thirds.get(i));
          Contact contact = new Contact("", "", third);
          if (!finals.contains(contact)) {
            finals.add(contact);
          }
        }
      }
    }
    else {
      for (int i = 0; i < thirds.size(); i++) {
        String first = (String)(firsts.get(i));
        String third = (String)(thirds.get(i));
        String[] parts = splitAtDelimiter(first, direction, separator);

        Contact contact = new Contact(parts[0], parts[1], third);
        if (!finals.contains(contact)) {
          finals.add(contact);
        }
      }
    }

    Vector contacts = new Vector();
    for (int i = 0; i < finals.size(); i++) {
      Contact contact = (Contact)(finals.get(i));
      String[] result = new String[3];
      result[0] = contact.getFirst();
      result[1] = contact.getSecond();
      result[2] = contact.getThird();

      contacts.add(result);
    }

    return contacts;
  }

  /**
   * Like the other joinValues, but names are split at the first of several separators found.
   */
  protected static Vector joinValues(Vector firsts, Vector thirds, String[] separators, boolean direction) {

    Vector finals = new Vector();

    if (thirds.size() > firsts.size()) {
      for (int i = 0; i < thirds.size(); i++) {
        if (i < firsts.size()) {
          String first = (String)(firsts.get(i));
          String third = (String)(thirds.get(i));
          String[] parts = splitAtAny(first, direction, separators);

          Contact contact = new Contact(parts[0], parts[1], third);
          if (!finals.contains(contact)) {
            finals.add(contact);
          }
        }
        else {
          String third = (String)(thirds.get(i));
          Contact contact = new Contact("", "", third);
          if (!finals.contains(contact)) {
            finals.add(contact);
          }
        }
      }
    }
    else {
      for (int i = 0; i < thirds.size(); i++) {
        String first = (String)(firsts.get(i));
        String third = (String)(thirds.get(i));
        String[] parts = splitAtAny(first, direction, separators);

        Contact contact = new Contact(parts[0], parts[1], third);
        if (!finals.contains(contact)) {
          finals.add(contact);
        }
      }
    }

    Vector contacts = new Vector();
    for (int i = 0; i < finals.size(); i++) {
      Contact contact = (Contact)(finals.get(i));
      String[] result = new String[3];
      result[0] = contact.getFirst();
      result[1] = contact.getSecond();
      result[2] = contact.getThird();

      contacts.add(result);
    }

    return contacts;
  }

  /**
   * Splits the value in two at the first (direction true) or last occurrence of the
   * delimiter; in the latter case the part after the delimiter comes first.
   */
  protected static String[] splitAtDelimiter(String value, boolean direction, String delimiter) {
    value = value.trim();
    String[] result = new String[2];

    if (direction) {
      int pos = value.indexOf(delimiter);
      if (pos == -1) {
        result[0] = value;
        result[1] = "";
      }
      else {
        result[0] = value.substring(0, pos).trim();
        // Only one character is skipped after the match, so the delimiter must be a single
        // character, as SEPARATOR_SPACE and SEPARATOR_COMMA are.
        result[1] = value.substring(pos + 1).trim();
      }
    }
    else {
      int pos = value.lastIndexOf(delimiter);
      if (pos == -1) {
        result[0] = value;
        result[1] = "";
      }
      else {
        // Using "," with direction false, "Smith, John" gives {"John", "Smith"}.
        result[1] = value.substring(0, pos).trim();
        result[0] = value.substring(pos + 1).trim();
      }
    }

    return result;
  }

  /**
   * Splits the value in two at the first delimiter of the list that occurs in it;
   * with direction false the part after the delimiter comes first.
   */
  protected static String[] splitAtAny(String value, boolean direction, String[] delimiters) {
    value = value.trim();
    String[] result = new String[2];
    int pos = -1;
    int delim = 1;

    if (direction) {
      // Delimiters are tried in list order and the first one present wins, not the earliest
      // position. With {" ", ","}, "Smith, John" splits at the space, leaving "Smith," as the
      // second part.
      for (int i = 0; i < delimiters.length; i++) {
        pos = value.indexOf(delimiters[i]);
        if (pos != -1) {
          delim = delimiters[i].length();
          break;
        }
      }

      if (pos == -1) {
        result[0] = value;
        result[1] = "";
      }
      else {
        result[0] = value.substring(0, pos).trim();
        result[1] = value.substring(pos + delim).trim();
      }
    }
    else {
      // This branch also uses indexOf, so it splits at the first occurrence and only swaps the two
      // parts.
      for (int i = 0; i < delimiters.length; i++) {
        pos = value.indexOf(delimiters[i]);
        if (pos != -1) {
          delim = delimiters[i].length();
          break;
        }
      }

      if (pos == -1) {
        result[0] = value;
        result[1] = "";
      }
      else {
        result[1] = value.substring(0, pos).trim();
        result[0] = value.substring(pos + delim).trim();
      }
    }

    return result;
  }

  /**
   * Returns a compiled pattern that ignores case and lets '.' match line terminators.
   * @param regex The pattern to compile
   * @return The compiled pattern
   */
  protected static Pattern compilePattern(String regex) {
    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  }

  protected static void handleError(String msg, Exception x) {

    // The logger is static and shared by every instance. All messages, errors included, go out at
    // INFO, and a null logger silences them.
    if (msg == null || logger == null) return;
    logger.log(Level.INFO, msg, x);
  }

  protected static void reportUnsupported(String msg) {
    if (msg == null || logger == null) return;
    logger.log(Level.INFO, msg);
  }

  /**
   * This sets the static logger, which changes it for every WhoisBase instance.
   */
  public void setLogger(Logger log) {
    logger = log;
  }

  // drops leading labels until at most the given number of dots remain
  protected static String trimToLevels(String query, int levels) {

    // Example: "news.bbc.co.uk" with 1 level gives "bbc.co.uk" and then "co.uk". A query with no
    // dots is returned unchanged.
    while (countDots(query) > levels) {
      query = query.substring(query.indexOf(".") + 1);
    }
    return query;
  }

  protected static int countDots(String query) {
    int count = 0;
    int i = 0;
    while (i != -1) {
      // The search starts at index 1, so a dot at index 0 is not counted: ".co.uk" counts 1.
      i = query.indexOf('.', i + 1);
      if (i != -1) {
        ++count;
      }
    }
    return count;
  }

  protected static class Contact {
    private String first;
    private String second;
    private String third;

    public Contact(String first, String second, String third) {
      // The first two fields become initial capital plus lower case, so "JOHN" becomes "John". The
      // third field is kept as given. Null names throw NullPointerException.
      if (first.length() > 0) {
        this.first =
          Character.toString(Character.toUpperCase(first.charAt(0)))
          + first.substring(1).toLowerCase();
      }
      else {
        this.first = first;
      }
      if (second.length() > 0) {
        this.second =
          Character.toString(Character.toUpperCase(second.charAt(0)))
          + second.substring(1).toLowerCase();
      }
      else {
        this.second = second;
      }
      this.third = third;
    }

    public String getFirst() {
      return first;
    }

    public String getSecond() {
      return second;
    }

    public String getThird() {
      return third;
    }

    @Override
    public int hashCode() {
      // The hash is built from the same three fields that equals compares, so equal contacts hash
      // alike.
      return toString().hashCode();
    }

    @Override
    public String toString() {
      return first + " " + second + " <" + third + ">";
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Contact)) return false;
      Contact c = (Contact)o;

      return c.getFirst().equals(getFirst()) && c.getSecond().equals(getSecond()) && c.getThird().equals(getThird());
    }
  }
}
