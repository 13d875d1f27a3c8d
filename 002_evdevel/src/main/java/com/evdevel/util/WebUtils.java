/*
 * Static helpers for downloaded web pages and URLs. They split and join URL parts, strip tags,
 * scripts and entities from HTML, escape text for XML or HTML, percent-encode non-ASCII
 * characters, and match URLs against a domain and its wildcard login patterns. URLMatchesDomain
 * hands each login pattern to matchUrlPattern, which turns wildcards into regexes through
 * compilePattern and wildcardToRegex, and URLMatchesDomainPage passes that result on to
 * PageFromURLMatchesPageFromDomain. Two static fields are built on first use and then shared by
 * every caller: the named-entity table and the HTTP connection pool behind createHttpClient. The
 * remaining methods post keyword queries and scrape the replies, send a test email on a background
 * thread, and convert colors for Swing.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.BaseThread;
import com.evdevel.resultset.ResultSetLookup;
import com.evdevel.ui.WindowUtils;
import com.evdevel.util.content.MailContent;
import com.evdevel.util.mail.MailSender;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Utility class for various operations related to IP pages downloading and parsing
 */
public class WebUtils {

  /**
   * Sent as the User-Agent header on every POST that GetOverturePostMethod builds.
   */
  public static final String USER_AGENT =
      "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1";

  /**
   * Charset name that GetCharsetFromPage falls back to when a page declares none.
   */
  public static final String CHARSET_UTF8 = "UTF-8";

  /**
   * Finds a meta tag in which the text "content" comes before "charset=", then lazily captures the
   * value up to the first double quote, semicolon, apostrophe, whitespace or closing bracket. For
   * content="text/html; charset=utf-8" the group is utf-8. The [^>] parts keep the whole match
   * inside one tag, so a meta tag that carries charset but no content text is not found.
   */
  private static final String CHARSET_META_REGEX =
      "<meta(?:[^>]*?)content(?:[^>]*?)charset\\s*=\\s*(.*?)(?:\"|;|'|\\s+|>)";

  /**
   * Case-insensitive, so CHARSET= and Content= are found as well; DOTALL lets a tag spread over
   * several lines.
   */
  private static final Pattern CHARSET_PATTERN = Pattern.compile(CHARSET_META_REGEX, Pattern.CASE_INSENSITIVE
      | Pattern.DOTALL);

  /**
   * Lazy, so "<!--a--> x <!--b-->" loses each comment separately and keeps " x " between them.
   */
  private static final Pattern COMMENT_PATTERN = Pattern.compile("<!--(.*?)-->", Pattern.CASE_INSENSITIVE
      | Pattern.DOTALL);

  /**
   * Lazy and DOTALL, so each "<...>" pair is matched on its own, even across lines: "<b>Hi</b>"
   * becomes "Hi". A "<" with no later ">" is left in place.
   */
  private static final Pattern TAG_PATTERN = Pattern.compile("<(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Matches "&name;" and "&#123;" forms with no whitespace inside; used only for removal.
   */
  private static final Pattern ENTITY_PATTERN = Pattern.compile("\\&\\#*(\\S+?);", Pattern.CASE_INSENSITIVE
      | Pattern.DOTALL);

  /**
   * Only the double quote is matched; apostrophes stay.
   */
  private static final Pattern QUOTE_PATTERN = Pattern.compile("\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Matches single characters: round, curly and square brackets and the vertical bar.
   */
  private static final Pattern PARENTHESIS_PATTERN = Pattern.compile("[\\(\\)\\{\\}\\|\\[\\]]",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Covers a whole style element from its opening tag to its closing tag. Lazy matching means two
   * style blocks with text between them keep that text.
   */
  private static final Pattern STYLE_PATTERN = Pattern.compile("<style(.*?)</style>", Pattern.CASE_INSENSITIVE
      | Pattern.DOTALL);

  /**
   * Same shape as the style pattern, used for script elements by RemoveCommentsAndScripts.
   */
  private static final Pattern SCRIPT_PATTERN = Pattern.compile("<script(.*?)</script>", Pattern.CASE_INSENSITIVE
      | Pattern.DOTALL);

  public static final String GOOGLE_SOAP_SEARCH_URL = "http://code.google.com/apis/soapsearch/";

  public static final String YAHOO_SEARCH_URL = "http://developer.yahoo.com/search/web/";

  /**
   * Captures the shortest run that holds no other ampersand and ends at a semicolon. In "&amp;lt;"
   * only "&amp;" is found. In "a & b &lt;" the lone "&" cannot reach past the second ampersand, so
   * "&lt;" is still found on its own.
   */
  private static final Pattern AMP_ENTITY_PATTERN = Pattern.compile("&([^&]*?);", Pattern.CASE_INSENSITIVE
      | Pattern.DOTALL);

  /**
   * Searched inside an entity that has already been captured. It needs decimal digits directly
   * after "#", so "&#65;" yields 65, while a hexadecimal form such as "&#x41;" has no match here.
   */
  private static final Pattern NUMERIC_ENTITY_PATTERN = Pattern.compile("#(\\d+)", Pattern.CASE_INSENSITIVE
      | Pattern.DOTALL);

  /**
   * Filled once by getEntityMap and reused after that. Keys are the full entity texts, with the
   * ampersand and semicolon.
   */
  private static HashMap htmlEntityMap;

  /**
   * These five entity texts are shared by the encoders, the four-entity decoder and the entity
   * table, so what is written and what is looked up use the same spelling.
   */
  private final static String AMP_ENTITY = "&amp;";

  private final static String APOS_ENTITY = "&apos;";

  private final static String GT_ENTITY = "&gt;";

  private final static String LT_ENTITY = "&lt;";

  private final static String QUOT_ENTITY = "&quot;";

  public static final String OVERTURE_SUGGESTION_URL =
      "http://inventory.overture.com/d/searchinventory/suggestion/";

  public static final String WORDTRACKER_URL =
      "http://www.wordtracker.com/trial/popularitysearchframes.php?trial=true&frames=on"
          + "&sid=SID_PLACEHOLDER&userkeyword=";

  /**
   * One pool shared by every HttpClient that createHttpClient returns; it is created on the first
   * call.
   */
  private static MultiThreadedHttpConnectionManager connectionManager;

  /**
   * Char form of the slash, for indexOf and charAt scans.
   */
  public static final char SLASH_CHAR = '/';

  public static final String SLASH = "/";

  /**
   * Prefixes that CombineURLandDomain checks for.
   */
  private static final String DOT_SLASH = "./";

  private static final String DOT_DOT_SLASH = "../";

  /**
   * Marks the end of the scheme for GetProtocol, GetDomain, stripProtocol and the URL splitters.
   */
  public static final String PROTOCOL_SEPARATOR = "://";

  /**
   * Its length of four characters is what GetDomainAlias and GetTrimmedURLHash skip.
   */
  public static final String WWW_PREFIX = "www.";

  public static final String PROTOCOL_REGEX = "\\S+://";

  /**
   * Tags that end a block of text, applied in this order by ReplaceSentenceEndedTags. The first
   * entry matches any tag that begins with "<p" together with its attributes, so "<p class=x>" is
   * caught as well.
   */
  private static final Pattern[] BLOCK_TAG_PATTERNS = new Pattern[] {
      Pattern.compile("<p.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
      Pattern.compile("</td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
      Pattern.compile("</form>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
      Pattern.compile("</h1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
      Pattern.compile("</h2>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
      Pattern.compile("</h3>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
      Pattern.compile("</p>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
      Pattern.compile("<br\\s*/>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
      Pattern.compile("<br>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),};

  /**
   * Swing renders label or button text that starts with "<html>" as HTML, so text wrapped by
   * GetBoldText shows in bold.
   */
  private static String BOLD_OPEN_TAG = "<html><b>";

  private static String BOLD_CLOSE_TAG = "</b></html>";

  public static final String PR_DOWNLOAD_URL = "http://www.getsiterank.com/download/pr.jar";

  /**
   * HasIllegalExtension lowercases the URL before comparing, so these entries must stay lowercase.
   */
  private static final String[] ILLEGAL_EXTENSIONS = new String[] {".pdf", ".doc", ".exe", ".xls", ".iso"};

  /**
   * Builds the table on the first call and returns the same instance afterwards. Each key is a
   * full, case-sensitive entity text, and each value is the character for the decimal code given.
   * A few keys are alternative spellings that share one value.
   */
  private static HashMap getEntityMap() {
    if (htmlEntityMap == null) {
      htmlEntityMap = new HashMap();
      // The five entities that the encoders emit are in the table, so ReplaceHTMLSpecialEntities
      // inverts both encoder modes.
      htmlEntityMap.put(APOS_ENTITY,        new Character('\''));
      htmlEntityMap.put(QUOT_ENTITY,        new Character('"'));
      htmlEntityMap.put(AMP_ENTITY,         new Character('&'));
      htmlEntityMap.put("&frasl;",          new Character('/'));
      htmlEntityMap.put(LT_ENTITY,          new Character('<'));
      htmlEntityMap.put(GT_ENTITY,          new Character('>'));

      htmlEntityMap.put("&ndash;",          new Character((char)8211));
      htmlEntityMap.put("&mdash;",          new Character((char)8212));

      // &nbsp; maps to a plain space, not a no-break character, so decoded text splits on it like
      // ordinary whitespace.
      htmlEntityMap.put("&nbsp;",           new Character(' '));
      htmlEntityMap.put("&iexcl;",          new Character((char)161));
      htmlEntityMap.put("&cent;",           new Character((char)162));
      htmlEntityMap.put("&pound;",          new Character((char)163));
      htmlEntityMap.put("&curren;",         new Character((char)164));
      htmlEntityMap.put("&yen;",            new Character((char)165));
      htmlEntityMap.put("&brvbar;",         new Character((char)166));
      // Same character as &brvbar;; the &die; and &hibar; entries below are alias pairs of the
      // same kind.
      htmlEntityMap.put("&brkbar;",         new Character((char)166));
      htmlEntityMap.put("&sect;",           new Character((char)167));
      htmlEntityMap.put("&uml;",            new Character((char)168));
      htmlEntityMap.put("&die;",            new Character((char)168));
      htmlEntityMap.put("&copy;",           new Character((char)169));
      htmlEntityMap.put("&ordf;",           new Character((char)170));
      htmlEntityMap.put("&laquo;",          new Character((char)171));
      htmlEntityMap.put("&not;",            new Character((char)172));
      htmlEntityMap.put("&shy;",            new Character((char)173));
      htmlEntityMap.put("&reg;",            new Character((char)174));
      htmlEntityMap.put("&macr;",           new Character((char)175));
      htmlEntityMap.put("&hibar;",          new Character((char)175));
      htmlEntityMap.put("&deg;",            new Character((char)176));
      htmlEntityMap.put("&plusmn;",         new Character((char)177));
      htmlEntityMap.put("&sup2;",           new Character((char)178));
      htmlEntityMap.put("&sup3;",           new Character((char)179));
      htmlEntityMap.put("&acute;",          new Character((char)180));
      htmlEntityMap.put("&micro;",          new Character((char)181));
      htmlEntityMap.put("&para;",           new Character((char)182));
      htmlEntityMap.put("&middot;",         new Character((char)183));
      htmlEntityMap.put("&cedil;",          new Character((char)184));
      htmlEntityMap.put("&sup1;",           new Character((char)185));
      htmlEntityMap.put("&ordm;",           new Character((char)186));
      htmlEntityMap.put("&raquo;",          new Character((char)187));
      htmlEntityMap.put("&frac14;",         new Character((char)188));
      htmlEntityMap.put("&frac12;",         new Character((char)189));
      htmlEntityMap.put("&frac34;",         new Character((char)190));
      htmlEntityMap.put("&iquest;",         new Character((char)191));

      htmlEntityMap.put("&Agrave;",         new Character((char)192));
      htmlEntityMap.put("&Aacute;",         new Character((char)193));
      htmlEntityMap.put("&Acirc;",          new Character((char)194));
      htmlEntityMap.put("&Atilde;",         new Character((char)195));
      htmlEntityMap.put("&Auml;",           new Character((char)196));
      htmlEntityMap.put("&Aring;",          new Character((char)197));
      htmlEntityMap.put("&AElig;",          new Character((char)198));
      htmlEntityMap.put("&Ccedil;",         new Character((char)199));
      htmlEntityMap.put("&Egrave;",         new Character((char)200));
      htmlEntityMap.put("&Eacute;",         new Character((char)201));
      htmlEntityMap.put("&Ecirc;",          new Character((char)202));
      htmlEntityMap.put("&Euml;",           new Character((char)203));
      htmlEntityMap.put("&Igrave;",         new Character((char)204));
      htmlEntityMap.put("&Iacute;",         new Character((char)205));
      htmlEntityMap.put("&Icirc;",          new Character((char)206));
      htmlEntityMap.put("&Iuml;",           new Character((char)207));
      htmlEntityMap.put("&ETH;",            new Character((char)208));
      htmlEntityMap.put("&Ntilde;",         new Character((char)209));
      htmlEntityMap.put("&Ograve;",         new Character((char)210));
      htmlEntityMap.put("&Oacute;",         new Character((char)211));
      htmlEntityMap.put("&Ocirc;",          new Character((char)212));
      htmlEntityMap.put("&Otilde;",         new Character((char)213));
      htmlEntityMap.put("&Ouml;",           new Character((char)214));
      htmlEntityMap.put("&times;",          new Character((char)215));
      htmlEntityMap.put("&Oslash;",         new Character((char)216));
      htmlEntityMap.put("&Ugrave;",         new Character((char)217));
      htmlEntityMap.put("&Uacute;",         new Character((char)218));
      htmlEntityMap.put("&Ucirc;",          new Character((char)219));
      htmlEntityMap.put("&Uuml;",           new Character((char)220));
      htmlEntityMap.put("&Yacute;",         new Character((char)221));
      htmlEntityMap.put("&THORN;",          new Character((char)222));
      htmlEntityMap.put("&szlig;",          new Character((char)223));

      htmlEntityMap.put("&agrave;",         new Character((char)224));
      htmlEntityMap.put("&aacute;",         new Character((char)225));
      htmlEntityMap.put("&acirc;",          new Character((char)226));
      htmlEntityMap.put("&atilde;",         new Character((char)227));
      htmlEntityMap.put("&auml;",           new Character((char)228));
      htmlEntityMap.put("&aring;",          new Character((char)229));
      htmlEntityMap.put("&aelig;",          new Character((char)230));
      htmlEntityMap.put("&ccedil;",         new Character((char)231));
      htmlEntityMap.put("&egrave;",         new Character((char)232));
      htmlEntityMap.put("&eacute;",         new Character((char)233));
      htmlEntityMap.put("&ecirc;",          new Character((char)234));
      htmlEntityMap.put("&euml;",           new Character((char)235));
      htmlEntityMap.put("&igrave;",         new Character((char)236));
      htmlEntityMap.put("&iacute;",         new Character((char)237));
      htmlEntityMap.put("&icirc;",          new Character((char)238));
      htmlEntityMap.put("&iuml;",           new Character((char)239));
      htmlEntityMap.put("&eth;",            new Character((char)240));
      htmlEntityMap.put("&ntilde;",         new Character((char)241));
      htmlEntityMap.put("&ograve;",         new Character((char)242));
      htmlEntityMap.put("&oacute;",         new Character((char)243));
      htmlEntityMap.put("&ocirc;",          new Character((char)244));
      htmlEntityMap.put("&otilde;",         new Character((char)245));
      htmlEntityMap.put("&ouml;",           new Character((char)246));
      htmlEntityMap.put("&divide;",         new Character((char)247));
      htmlEntityMap.put("&oslash;",         new Character((char)248));
      htmlEntityMap.put("&ugrave;",         new Character((char)249));
      htmlEntityMap.put("&uacute;",         new Character((char)250));
      htmlEntityMap.put("&ucirc;",          new Character((char)251));
      htmlEntityMap.put("&uuml;",           new Character((char)252));
      htmlEntityMap.put("&yacute;",         new Character((char)253));
      htmlEntityMap.put("&thorn;",          new Character((char)254));
      htmlEntityMap.put("&yuml;",           new Character((char)255));

      htmlEntityMap.put("&OElig;",          new Character((char)338));
      htmlEntityMap.put("&oelig;",          new Character((char)339));

      htmlEntityMap.put("&Scaron;",         new Character((char)352));
      htmlEntityMap.put("&scaron;",         new Character((char)353));

      htmlEntityMap.put("&Yuml;",           new Character((char)376));

      htmlEntityMap.put("&fnof;",           new Character((char)402));
      htmlEntityMap.put("&circ;",           new Character((char)710));
      htmlEntityMap.put("&tilde;",          new Character((char)732));

      htmlEntityMap.put("&Alpha;",          new Character((char)913));
      htmlEntityMap.put("&Beta;",           new Character((char)914));
      htmlEntityMap.put("&Gamma;",          new Character((char)915));
      htmlEntityMap.put("&Delta;",          new Character((char)916));
      htmlEntityMap.put("&Epsilon;",        new Character((char)917));
      htmlEntityMap.put("&Zeta;",           new Character((char)918));
      htmlEntityMap.put("&Eta;",            new Character((char)919));
      htmlEntityMap.put("&Theta;",          new Character((char)920));
      htmlEntityMap.put("&Iota;",           new Character((char)921));
      htmlEntityMap.put("&Kappa;",          new Character((char)922));
      htmlEntityMap.put("&Lambda;",         new Character((char)923));
      htmlEntityMap.put("&Mu;",             new Character((char)924));
      htmlEntityMap.put("&Nu;",             new Character((char)925));
      htmlEntityMap.put("&Xi;",             new Character((char)926));
      htmlEntityMap.put("&Omicron;",        new Character((char)927));
      htmlEntityMap.put("&Pi;",             new Character((char)928));
      htmlEntityMap.put("&Rho;",            new Character((char)929));
      htmlEntityMap.put("&Sigma;",          new Character((char)931));
      htmlEntityMap.put("&Tau;",            new Character((char)932));
      htmlEntityMap.put("&Upsilon;",        new Character((char)933));
      htmlEntityMap.put("&Phi;",            new Character((char)934));
      htmlEntityMap.put("&Chi;",            new Character((char)935));
      htmlEntityMap.put("&Psi;",            new Character((char)936));
      htmlEntityMap.put("&Omega;",          new Character((char)937));

      htmlEntityMap.put("&alpha;",          new Character((char)945));
      htmlEntityMap.put("&beta;",           new Character((char)946));
      htmlEntityMap.put("&gamma;",          new Character((char)947));
      htmlEntityMap.put("&delta;",          new Character((char)948));
      htmlEntityMap.put("&epsilon;",        new Character((char)949));
      htmlEntityMap.put("&zeta;",           new Character((char)950));
      htmlEntityMap.put("&eta;",            new Character((char)951));
      htmlEntityMap.put("&theta;",          new Character((char)952));
      htmlEntityMap.put("&iota;",           new Character((char)953));
      htmlEntityMap.put("&kappa;",          new Character((char)954));
      htmlEntityMap.put("&lambda;",         new Character((char)955));
      htmlEntityMap.put("&mu;",             new Character((char)956));
      htmlEntityMap.put("&nu;",             new Character((char)957));
      htmlEntityMap.put("&xi;",             new Character((char)958));
      htmlEntityMap.put("&omicron;",        new Character((char)959));
      htmlEntityMap.put("&pi;",             new Character((char)960));
      htmlEntityMap.put("&rho;",            new Character((char)961));
      htmlEntityMap.put("&sigmaf;",         new Character((char)962));
      htmlEntityMap.put("&sigma;",          new Character((char)963));
      htmlEntityMap.put("&tau;",            new Character((char)964));
      htmlEntityMap.put("&upsilon;",        new Character((char)965));
      htmlEntityMap.put("&phi;",            new Character((char)966));
      htmlEntityMap.put("&chi;",            new Character((char)967));
      htmlEntityMap.put("&psi;",            new Character((char)968));
      htmlEntityMap.put("&omega;",          new Character((char)969));
      htmlEntityMap.put("&thetasym;",       new Character((char)977));
      htmlEntityMap.put("&upsih;",          new Character((char)978));
      htmlEntityMap.put("&piv;",            new Character((char)982));

      htmlEntityMap.put("&ensp;",           new Character((char)8194));
      htmlEntityMap.put("&emsp;",           new Character((char)8195));
      htmlEntityMap.put("&thinsp;",         new Character((char)8201));
      htmlEntityMap.put("&zwnj;",           new Character((char)8204));
      htmlEntityMap.put("&zwj;",            new Character((char)8205));
      htmlEntityMap.put("&lrm;",            new Character((char)8206));
      htmlEntityMap.put("&rlm;",            new Character((char)8207));

      htmlEntityMap.put("&lsquo;",          new Character((char)8216));
      htmlEntityMap.put("&rsquo;",          new Character((char)8217));
      htmlEntityMap.put("&sbquo;",          new Character((char)8218));
      htmlEntityMap.put("&ldquo;",          new Character((char)8220));
      htmlEntityMap.put("&rdquo;",          new Character((char)8221));
      htmlEntityMap.put("&bdquo;",          new Character((char)8222));
      htmlEntityMap.put("&dagger;",         new Character((char)8224));
      htmlEntityMap.put("&Dagger;",         new Character((char)8225));
      htmlEntityMap.put("&bull;",           new Character((char)8226));
      htmlEntityMap.put("&hellip;",         new Character((char)8230));
      htmlEntityMap.put("&permil;",         new Character((char)8240));
      htmlEntityMap.put("&prime;",          new Character((char)8242));
      htmlEntityMap.put("&Prime;",          new Character((char)8243));
      htmlEntityMap.put("&lsaquo;",         new Character((char)8249));
      htmlEntityMap.put("&rsaquo;",         new Character((char)8250));
      htmlEntityMap.put("&oline;",          new Character((char)8254));
      htmlEntityMap.put("&euro;",           new Character((char)8364));

      htmlEntityMap.put("&image;",          new Character((char)8465));
      htmlEntityMap.put("&weierp;",         new Character((char)8472));
      htmlEntityMap.put("&real;",           new Character((char)8476));
      htmlEntityMap.put("&trade;",          new Character((char)8482));
      htmlEntityMap.put("&alefsym;",        new Character((char)8501));

      htmlEntityMap.put("&larr;",           new Character((char)8592));
      htmlEntityMap.put("&uarr;",           new Character((char)8593));
      htmlEntityMap.put("&rarr;",           new Character((char)8594));
      htmlEntityMap.put("&darr;",           new Character((char)8595));
      htmlEntityMap.put("&harr;",           new Character((char)8596));
      htmlEntityMap.put("&crarr;",          new Character((char)8629));
      htmlEntityMap.put("&lArr;",           new Character((char)8656));
      htmlEntityMap.put("&uArr;",           new Character((char)8657));
      htmlEntityMap.put("&rArr;",           new Character((char)8658));
      htmlEntityMap.put("&dArr;",           new Character((char)8659));
      htmlEntityMap.put("&hArr;",           new Character((char)8660));

      htmlEntityMap.put("&forall;",         new Character((char)8704));
      htmlEntityMap.put("&part;",           new Character((char)8706));
      htmlEntityMap.put("&exist;",          new Character((char)8707));
      htmlEntityMap.put("&empty;",          new Character((char)8709));
      htmlEntityMap.put("&nabla;",          new Character((char)8711));
      htmlEntityMap.put("&isin;",           new Character((char)8712));
      htmlEntityMap.put("&notin;",          new Character((char)8713));
      htmlEntityMap.put("&ni;",             new Character((char)8715));
      htmlEntityMap.put("&prod;",           new Character((char)8719));
      htmlEntityMap.put("&sum;",            new Character((char)8721));
      htmlEntityMap.put("&minus;",          new Character((char)8722));
      htmlEntityMap.put("&lowast;",         new Character((char)8727));
      htmlEntityMap.put("&radic;",          new Character((char)8730));
      htmlEntityMap.put("&prop;",           new Character((char)8733));
      htmlEntityMap.put("&infin;",          new Character((char)8734));
      htmlEntityMap.put("&ang;",            new Character((char)8736));
      htmlEntityMap.put("&and;",            new Character((char)8743));
      htmlEntityMap.put("&or;",             new Character((char)8744));
      htmlEntityMap.put("&cap;",            new Character((char)8745));
      htmlEntityMap.put("&cup;",            new Character((char)8746));
      htmlEntityMap.put("&int;",            new Character((char)8747));
      htmlEntityMap.put("&there4;",         new Character((char)8756));
      htmlEntityMap.put("&sim;",            new Character((char)8764));
      htmlEntityMap.put("&cong;",           new Character((char)8773));
      htmlEntityMap.put("&asymp;",          new Character((char)8776));
      htmlEntityMap.put("&ne;",             new Character((char)8800));
      htmlEntityMap.put("&equiv;",          new Character((char)8801));
      htmlEntityMap.put("&le;",             new Character((char)8804));
      htmlEntityMap.put("&ge;",             new Character((char)8805));
      htmlEntityMap.put("&sub;",            new Character((char)8834));
      htmlEntityMap.put("&sup;",            new Character((char)8835));
      htmlEntityMap.put("&nsub;",           new Character((char)8836));
      htmlEntityMap.put("&sube;",           new Character((char)8838));
      htmlEntityMap.put("&supe;",           new Character((char)8839));
      htmlEntityMap.put("&oplus;",          new Character((char)8853));
      htmlEntityMap.put("&otimes;",         new Character((char)8855));
      htmlEntityMap.put("&perp;",           new Character((char)8869));
      htmlEntityMap.put("&sdot;",           new Character((char)8901));

      htmlEntityMap.put("&lceil;",          new Character((char)8968));
      htmlEntityMap.put("&rceil;",          new Character((char)8969));
      htmlEntityMap.put("&lfloor;",         new Character((char)8970));
      htmlEntityMap.put("&rfloor;",         new Character((char)8971));

      htmlEntityMap.put("&lang;",           new Character((char)9001));
      htmlEntityMap.put("&rang;",           new Character((char)9002));

      htmlEntityMap.put("&loz;",            new Character((char)9674));

      htmlEntityMap.put("&spades;",         new Character((char)9824));
      htmlEntityMap.put("&clubs;",          new Character((char)9827));
      htmlEntityMap.put("&hearts;",         new Character((char)9829));
      htmlEntityMap.put("&diams;",          new Character((char)9830));
    }
    return htmlEntityMap;
  }

  /**
   * This method returns the URL path of a url. If we have url assume that we
   * have a URL: http://www.domain.com/path1/page.html we will get
   * http://www.domain.com/path1/ Use this method to get the URL path provided
   * that we have the http://www.domain.com/ already
   * 
   * @param url input url
   * @return url path
   */
  public static String GetURLPath(String url) {
    if (url == null) {
      return null;
    }
    // The query is cut off first, so a dot or slash inside the parameters cannot move the indexes
    // taken below.
    int idx = url.indexOf("?");
    if (idx != -1) {
      url = url.substring(0, idx);
    }
    int dotidx = url.lastIndexOf(".");
    int lastSlashIdx = url.lastIndexOf("/");

    /**
     * if we have found a new "/" and if it is after the protocol://domain/ then
     * use it
     */
    if (lastSlashIdx > url.indexOf("://") + PROTOCOL_SEPARATOR.length() && lastSlashIdx <= dotidx) {
      url = url.substring(0, lastSlashIdx);
    }
    // Add a slash but only to the URLs that does not end with it ;)
    if (!url.endsWith(SLASH)) {
      url += SLASH;
    }
    return url;
  }

  /**
   * This method combines an URL with a domainURL and returns a full url if
   * possible If we have domainURL assume that we have a URL:
   * http://www.domain.com/path1/path2 we will get
   * url : /path5/index.html ==> http://www.domain.com/path1/path2/path5/index.html or url :
   * ../path0/index.html ==> http://www.domain.com/path1/path0/index.html or
   * url: ./index.html ==> http://www.domain.com/path1/path2/index.html or url:
   * index.html ==> http://www.domain.com/path1/path2/index.html
   * 
   * @param url input url
   * @param domainURL base url
   * @return A path formed of domain and url
   */
  public static String CombineURLandDomain(String url, String domainURL) {
    // Every branch starts from GetURLPath(domainURL), so a leading "/" or "./" is simply dropped
    // and the rest continues the base directory, not the site root. Only a "../" prefix goes
    // through resolveRelativePath.
    StringBuffer buff = new StringBuffer();
    String pathURL = GetURLPath(domainURL);
    // A null url counts as empty, so the result is just the base directory with its trailing
    // slash.
    if (url == null) {
      url = "";
    }
    if (url.startsWith(SLASH)) {
      buff.append(pathURL);
      buff.append(url.substring(1));
    } else if (url.startsWith(DOT_SLASH)) {
      buff.append(pathURL);
      buff.append(url.substring(2));
    } else if (url.startsWith(DOT_DOT_SLASH)) {
      // The buffer is replaced, not appended to; resolveRelativePath relies on the trailing slash
      // that GetURLPath adds to pathURL.
      buff = resolveRelativePath(pathURL, url);
    } else {
      buff.append(pathURL);
      buff.append(url);
    }
    return buff.toString();
  }

  /**
   * Sends one test message on a new thread, so the calling thread does not wait on the mail
   * server, and reports the outcome in a dialog. The same email value passed to MailSender is also
   * the only recipient. The port string must hold a decimal int, because it is parsed inside run.
   */
  public static void CheckEmailSettings(final String host, final String port, final String email,
      final boolean useAuth, final String username, final String password, final int timeout, final String subject) {
    Thread t = new BaseThread() {
      public void run() {
        MailSender mailSender = new MailSender(host, Integer.parseInt(port), email, false, timeout);
        // Credentials are set only when useAuth is true; otherwise username and password are
        // ignored.
        if (useAuth) {
          mailSender.setAuthEnabled(useAuth);
          mailSender.setUsername(username);
          mailSender.setPassword(password);
        }

        // The recipient is built from a MailContent that holds the address text, tagged with the
        // string form of the TO recipient type.
        MailContent mailContent = new MailContent();
        mailContent.setContent(email);
        com.evdevel.util.mail.MailAddress to = new com.evdevel.util.mail.MailAddress(
            mailContent, javax.mail.Message.RecipientType.TO.toString());

        ArrayList recipients = new ArrayList();
        recipients.add(to);
        mailSender.setRecipients(recipients);
        mailSender.setSubject(subject);
        // The body text is looked up in the application resource bundle under "test.email.body".
        mailSender.setBody(Message.Arg(AbstractApplication.GetResourceBundle(),"test.email.body"));
        // Any exception from send is logged at INFO and switches the outcome to the failure
        // dialog.
        boolean success = true;
        try {
          mailSender.send(true);
        } catch (Exception e) {
          AbstractApplication.log(Level.INFO, "Failed to send test email", e);
          success = false;
        }
        if (success) {
          // Swing components must be used on the event dispatch thread, so each dialog is queued
          // with invokeLater instead of being shown from this worker thread.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              JOptionPane.showMessageDialog(WindowUtils.GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(),"test.email"));            
            }
          });
        } else {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              JOptionPane.showMessageDialog(WindowUtils.GetFrame(), Message.Arg(
                  AbstractApplication.GetResourceBundle(),"fail.email"), Message.Arg(
                  AbstractApplication.GetResourceBundle(),"error"), JOptionPane.ERROR_MESSAGE);
            }
          });
        }
      }
    };
    // The method returns as soon as the thread starts; the result reaches the user only through
    // the dialog.
    t.start();
  }

  private static StringBuffer resolveRelativePath(String url, String rel) {
    // Returns null for anything else; CombineURLandDomain only calls it after checking for the
    // "../" prefix.
    if (!rel.startsWith(DOT_DOT_SLASH)) {
      return null;
    }
    String url2 = rel;
    int steps = 0;
    boolean sw = true;
    while (sw) {
      if (url2.startsWith(DOT_DOT_SLASH)) {
        // A bare "../" with nothing after it is not consumed, so it stays in the output text as it
        // is.
        if (url2.length() > 3) {
          url2 = url2.substring(3);
          steps++;
        } else {
          sw = false;
        }
      } else {
        sw = false;
      }
    }
    StringBuffer url3 = new StringBuffer(url).reverse();
    // Drops the base path's trailing slash, which comes first after the reversal.
    String pathNoFname = url3.toString().substring(1);
    for (int i = 0; i < steps; i++) {
      // Stops once nothing is left, so more "../" segments than directories cannot index past the
      // start.
      if (pathNoFname.length() == 0) {
        break;
      }
      // When no slash is left, indexOf returns -1 and substring(0) leaves the text unchanged.
      pathNoFname = pathNoFname.substring(pathNoFname.indexOf('/') + 1);
    }
    StringBuffer res = new StringBuffer(pathNoFname).reverse();
    res.append("/");
    res.append(url2);
    return res;
  }

  /**
   * This method removes html tags with a defined replacement
   * 
   * @param source content
   * @param replacement for the tag
   * @return content without tags
   */
  public static String RemoveTags(String source, String replacement) {
    String tmp = source;
    if (source == null) {
      return null;
    }
    // The replacement goes through Matcher.replaceAll, so a "$" or a backslash in it is read as a
    // group reference or an escape.
    Matcher m = TAG_PATTERN.matcher(source);
    tmp = m.replaceAll(replacement);
    return tmp;
  }

  /**
   * This method removes html tags with a defined replacement - an empty String
   * 
   * @param source content
   * @return a content without tags
   */
  public static String RemoveTags(String source) {
    // Tags are deleted with nothing in their place, so "a<br>b" becomes "ab"; the two-argument
    // overload can insert a separator instead.
    return RemoveTags(source, "");
  }

  /**
   * This methods removes special entities from the string. "&...;" for instance
   * 
   * @param source content
   * @return content no espcape entities
   */
  public static String RemoveEntities(String source) {
    if (source == null) {
      return null;
    }
    // Any number of "#" may follow the ampersand. "AT&T; rest" loses "&T;" and becomes "AT rest".
    // Whitespace right after the ampersand prevents a match, so "a & b;" is kept.
    Matcher m = ENTITY_PATTERN.matcher(source);
    return m.replaceAll("");
  }

  /**
   * This method removes quotes
   */
  public static String RemoveQuotes(String source) {
    if (source == null) {
      return null;
    }
    Matcher m = QUOTE_PATTERN.matcher(source);
    return m.replaceAll("");
  }

  /**
   * This methods removes parenthesis
   */
  public static String RemoveParanthesis(String source) {
    if (source == null) {
      return null;
    }
    Matcher m = PARENTHESIS_PATTERN.matcher(source);
    return m.replaceAll("");
  }

  /**
   * Only style elements are removed; style attributes inside other tags remain until RemoveTags
   * drops those tags.
   */
  public static String RemoveStyles(String source) {
    if (source == null) {
      return null;
    }
    Matcher m = STYLE_PATTERN.matcher(source);
    return m.replaceAll("");
  }

  /**
   * Turns each block end into ". " so that stripped text keeps its sentence breaks:
   * "Title</h1>Body" becomes "Title. Body".
   */
  public static String ReplaceSentenceEndedTagsWithDots(String source) {
    return ReplaceSentenceEndedTags(source, ". ");
  }

  public static String ReplaceSentenceEndedTags(String source, String replacement) {
    String res = source;
    // Each pattern runs over the output of the previous one. The source must not be null, because
    // the first matcher call needs a string.
    for (int i = 0; i < BLOCK_TAG_PATTERNS.length; i++) {
      res = BLOCK_TAG_PATTERNS[i].matcher(res).replaceAll(replacement);
    }
    return res;
  }

  /**
   * This methods removes scripts and comments
   */
  public static String RemoveCommentsAndScripts(String source) {
    if (source == null) {
      return null;
    }
    // Scripts go before comments, so a "<!--" written inside a script body cannot pair with a
    // "-->" after the script and delete the page text between them.
    String tmp = SCRIPT_PATTERN.matcher(source).replaceAll("");
    return COMMENT_PATTERN.matcher(tmp).replaceAll("");
  }

  /**
   * This method returns the protocol of an url
   */
  public static String GetProtocol(String url) {
    if (url == null) {
      return null;
    }
    String protocol = null;
    int idx = url.indexOf(PROTOCOL_SEPARATOR);
    if (idx != -1) {
      protocol = url.substring(0, idx);
    }
    return protocol;
  }

  /**
   * This method returns true if the url contains the protocol
   */
  public static boolean HaveProtocol(String url) {
    if (url == null) {
      return false;
    }
    return (url.indexOf(PROTOCOL_SEPARATOR) != -1);
  }

  /**
   * This methods return the domain part of url, in lower case.
   */
  public static String GetDomain(String url) {
    return GetDomain(url, true);
  }

  /**
   * This methods return the domain part of url.
   */
  public static String GetDomain(String url, boolean lowerCase) {
    if (url == null) {
      return null;
    }

    int idx = url.indexOf(PROTOCOL_SEPARATOR);
    if (idx != -1) {
      url = url.substring(idx + PROTOCOL_SEPARATOR.length());
    }
    idx = url.indexOf(SLASH_CHAR);
    if (idx != -1) {
      url = url.substring(0, idx);
    }
    return lowerCase ? url.toLowerCase() : url;
  }

  public static String GetURLWithoutProtocolLowerCase(String url) {
    return stripProtocol(url, true);
  }

  public static String GetURLWithoutProtocol(String url) {
    return stripProtocol(url, false);
  }

  private static String stripProtocol(String url, boolean lowerCase) {
    if (url == null) {
      return null;
    }

    int idx = url.indexOf(PROTOCOL_SEPARATOR);
    if (idx != -1) {
      url = url.substring(idx + PROTOCOL_SEPARATOR.length());
    }
    return lowerCase ? url.toLowerCase() : url;
  }

  /**
   * Returns the literal text "NULL", not null, when either argument is null. The search for the
   * domain starts at the separator, and String.indexOf treats a start of -1 as 0, so URLs without
   * a scheme are handled the same way.
   */
  public static String GetLinkWithoutDomain(String url, String domain) {
    if (url == null || domain == null) {
      return "NULL";
    }
    String domainAlias = domain;
    int idx = url.indexOf(PROTOCOL_SEPARATOR);
    // The path begins right after the first occurrence of domain; that occurrence must match the
    // url's case exactly.
    int idxPath = url.indexOf(domainAlias, idx) + domainAlias.length();

    String path = url.substring(idxPath);
    if (path.length() == 0) {
      return path;
    }
    int i = 0;
    while (i <= path.length() - 1) {
      if (path.charAt(i) == SLASH_CHAR) {
        i++;
      } else {
        break;
      }
    }
    if (i > 0) {
      path = path.substring(i);
    }
    return path;
  }

  public static String GetURLWithoutDomain(String url) {
    if (url == null) {
      return null;
    }
    // The domain is matched in its original case, exactly as it appears in the url.
    String domain = GetDomain(url, false);
    int idx = url.indexOf(PROTOCOL_SEPARATOR);
    String path = "";
    if (domain != null) {
      int idxPath = url.indexOf(domain, idx) + domain.length();
      path = url.substring(idxPath);
    }
    if (path.length() == 0) {
      return path;
    }
    int i = 0;
    while (i <= path.length() - 1) {
      if (path.charAt(i) == SLASH_CHAR) {
        i++;
      } else {
        break;
      }
    }
    if (i > 0) {
      path = path.substring(i);
    }
    return path;
  }

  public static String GetDomainAlias(String domain) {
    if (domain == null) {
      return null;
    }
    String domainAlias;
    if (domain.startsWith(WWW_PREFIX)) {
      // indexOf is 0 at this point, so adding 4 skips exactly the prefix.
      domainAlias = domain.substring(domain.indexOf(WWW_PREFIX) + 4);
    } else {
      domainAlias = WWW_PREFIX + domain;
    }
    return domainAlias;
  }

  /**
   * This method searches the charset and returns it if found, otherwise UTF-8
   */
  public static String GetCharsetFromPage(StringBuffer buff) {
    // Only the first matching meta tag counts; a page without one is taken to be UTF-8.
    if (buff == null) {
      return null;
    }
    String charset = null;
    charset = GetCharsetFromPageWithoutDefault(buff.toString());
    if (charset == null) {
      charset = CHARSET_UTF8;
    }
    return charset;
  }

  /**
   * This method searches the charset and returns it if found If not found
   * returns null
   */
  public static String GetCharsetFromPageWithoutDefault(String buff) {
    if (buff == null) {
      return null;
    }

    String charset = null;
    // find() scans the whole text, not just the head section, and the first match wins.
    Matcher m = CHARSET_PATTERN.matcher(buff);
    boolean found = m.find();
    if (found) {
      charset = m.group(1);
    }
    return charset;
  }

  /**
   * This method replaces the special html entities.
   */
  public static String ReplaceHTMLSpecialEntities(String source) {
    // Works in two passes. First, each distinct entity text found is decoded once into a map, so
    // repeats such as three "&amp;" cost a single lookup. Then each key is replaced throughout the
    // string. "&lt;b&gt;" becomes "<b>".
    if (source == null) {
      return null;
    }
    HashMap entries = null;
    Matcher m = AMP_ENTITY_PATTERN.matcher(source);
    while (m.find()) {
      // Group 1 is the name without the ampersand and semicolon, so the full entity text is
      // rebuilt as the lookup key.
      String amp = m.group(1);
      StringBuffer entity = new StringBuffer("&");
      entity.append(amp);
      entity.append(";");

      // Named entities are looked up with their ampersand and semicolon, exactly as they are keyed
      // in the entity map. Case matters, so "&Auml;" and "&auml;" give different characters.
      Character c = (Character) getEntityMap().get(entity.toString());

      // try to decode numeric xml entities as "&#321;"
      if (c == null) {
        // Numeric entities such as "&#321;" yield the decimal code cast to char, so 321 becomes
        // U+0141. A code that fails to parse skips that entity and leaves it in the text.
        Matcher mNumeric = NUMERIC_ENTITY_PATTERN.matcher(entity.toString());
        if (mNumeric.find()) {
          String charCode = mNumeric.group(1);
          try {
            int value = NumberParser.parse(charCode);
            c = new Character((char) value);
          } catch (Exception e) {
            // ignore
            continue;
          }
        }
      }
      // Only decoded entities are kept; an unknown "&foo;" never enters entries and stays in the
      // text.
      if (c != null) {
        if (entries == null) {
          entries = new HashMap();
        }
        entries.put(entity.toString(), c);
      }
    }
    if (entries != null && entries.size() != 0) {
      Set set = entries.entrySet();
      Iterator it = set.iterator();
      while (it.hasNext()) {
        Map.Entry me = (Map.Entry) it.next();
        String entity = (String) me.getKey();
        Character c = (Character) me.getValue();
        String replaceString = null;

        // String.replaceAll reads its replacement as a template, so a decoded backslash or dollar
        // sign must be escaped. Decoded line feeds and carriage returns become empty, keeping the
        // text on one line.
        switch (c.charValue()) {
          case '\\':
            replaceString = "\\\\";
            break;
          case '$':
            replaceString = "\\$";
            break;
          case '\n':
            replaceString = "";
            break;
          case '\r':
            replaceString = "";
            break;
          default:
            replaceString = c.toString();
            break;
        }
        try {
          // The entity text itself serves as the regex; ampersands, letters, "#", digits and
          // semicolons are all literal in regex syntax. A failure leaves that one entity
          // unreplaced.
          source = source.replaceAll(entity, replaceString);
        } catch (Exception e) {
          // ignore
        }
      }
      return source;
    }
    return source;
  }

  /**
   * Repeats until the last character is not a slash: "a//" gives "a", and a string made only of
   * slashes becomes empty.
   */
  public static String StripLastSlashes(String source) {
    if (source == null) {
      return null;
    }
    try {
      while (source.length() > 0 && source.charAt(source.length() - 1) == SLASH_CHAR) {
        source = source.substring(0, source.length() - 1);
      }
    } catch (Exception e) {
      AbstractApplication.log(Level.INFO, "Failed to strip slashes", e);
    }
    return source;
  }

  /**
   * Only trailing double quotes are removed; leading ones stay. A null source throws inside the
   * try, is logged at INFO, and null is returned.
   */
  public static String StripQuotes(String source) {
    try {
      while (source.length() > 0 && source.charAt(source.length() - 1) == '\"') {
        source = source.substring(0, source.length() - 1);
      }
    } catch (Exception e) {
      AbstractApplication.log(Level.INFO, "Failed to strip quotes", e);
    }
    return source;
  }

  /**
   * This method removes all parameters from the URLs.
   * @param url
   * @return the url with no params
   */
  public static String RemoveParameters(String url) {
    // url must not be null. Everything from the first "?" on is dropped, including any fragment
    // after it.
    int idx = url.indexOf('?');
    if (idx != -1) {
      url = url.substring(0, idx);
    }
    return url;
  }

  /**
   * EncodeURL leaves ASCII as it is, so the XML pass afterwards still sees "&" and "<": "a&é"
   * gives "a&amp;%c3%a9".
   */
  public static String XmlURLEncodeSpecialCharacters(String s) {
    if (s == null) {
      return s;
    }
    s = s.trim();
    if (s.length() == 0) {
      return s;
    }
    return XmlEncodeSpecialCharacters(EncodeURL(s));
  }

  /**
   * This method "encodes" some special caracter in a string in order to be app
   * to be used in XML files.
   * 
   * Invalid XML characters are encoded as %hex.
   * 
   * @param s string to encode
   * @return A new string with all chars encoded. If s param has special
   *         characters they will be encoded like %03 and so on ...
   */
  public static String XmlEncodeSpecialCharacters(String s) {
    return encodeSpecialCharacters(s, true);
  }

  /**
   * This method "encodes" some special caracter in a string in order to be app
   * to be used in XHTML files.
   * 
   * @param s string to encode
   * @return A new string with all chars encoded. If s param has special
   *         characters they will be replaced with entities like "&amp;"
   */
  public static String HtmlEncodeSpecialCharacters(String s) {
    // In this mode apostrophes and characters outside the XML ranges are copied unchanged.
    return encodeSpecialCharacters(s, false);
  }

  /**
   * start marks the first character not yet copied and end the scan position. Untouched runs are
   * copied in one substring when a special character is met. Example: "a&b" gives "a" + "&amp;" +
   * "b".
   */
  private static String encodeSpecialCharacters(String s, boolean xmlMode) {
    if (s == null) {
      return s;
    }
    // Surrounding whitespace is dropped first, so the result can be shorter than the input even
    // when nothing needs escaping.
    s = s.trim();
    if (s.length() == 0) {
      return s;
    }
    StringBuffer sb = new StringBuffer();
    int len = s.length();
    int start = 0;
    int end = 0;
    char ch;
    // At the top of every pass end equals i, because each branch advances end exactly once.
    for (int i = 0; i < len; i++) {
      ch = s.charAt(i);
      switch (ch) {
        case '&':
          sb.append(s.substring(start, end));
          sb.append(AMP_ENTITY);
          start = ++end;
          break;
        case '<':
          sb.append(s.substring(start, end));
          sb.append(LT_ENTITY);
          start = ++end;
          break;
        case '>':
          sb.append(s.substring(start, end));
          sb.append(GT_ENTITY);
          start = ++end;
          break;
        case '\"':
          sb.append(s.substring(start, end));
          sb.append(QUOT_ENTITY);
          start = ++end;
          break;
        case '\'':
          // Outside XML mode the apostrophe falls through to the default branch and is copied like
          // plain text.
          if (xmlMode) {
            sb.append(s.substring(start, end));
            sb.append(APOS_ENTITY);
            start = ++end;
            break;
          }
          //$FALL-THROUGH$
        default:
          // A character outside the XML Char ranges becomes "%" followed by unpadded lowercase
          // hex: 0x1B gives "%1b".
          if ((xmlMode) && (!isValidXmlChar(ch))) {
            String hexCode = Integer.toHexString(ch);
            String encoded = "%" + hexCode;
            sb.append(s.substring(start, end));
            sb.append(encoded);
            start = ++end;
          } else {
            end++;
          }
      }// end switch
    }// end for each character

    // start changes only when something is encoded, and then it becomes at least 1, so 0 means the
    // trimmed input can be returned without copying.
    if (start == 0) {
      return s;
    }
    // Copies the untouched run after the last encoded character.
    if (start != end) {
      sb.append(s.substring(start, end));
    }
    return sb.toString();
  }

  /**
   * This method "dencodes" some special caracter in a string that is from an
   * XML file.
   * 
   * @param s string to decode
   * @return s value replacing special entities
   */
  public static String DecodeHTMLSpecialCharacters(String s) {
    // Only four entities are decoded; "&apos;" and numeric forms stay as they are, unlike in
    // ReplaceHTMLSpecialEntities. The input is trimmed first.
    if (s == null) {
      return s;
    }
    s = s.trim();
    if (s.length() == 0) {
      return s;
    }
    Hashtable hTable = new Hashtable();
    hTable.put(AMP_ENTITY, "&");
    hTable.put(GT_ENTITY, ">");
    hTable.put(LT_ENTITY, "<");
    hTable.put(QUOT_ENTITY, "\"");
    return replaceAllEntries(s, hTable);
  }

  /**
   * For each entity, every occurrence is replaced by rebuilding the string around it. Hashtable
   * iteration order is unspecified, so the entries are applied in no fixed order.
   */
  private static String replaceAllEntries(String s, Hashtable hTable) {
    String resultString = s;
    Set set = hTable.entrySet();
    Iterator it = set.iterator();
    while (it.hasNext()) {
      Map.Entry me = (Map.Entry) it.next();
      String entity = (String) me.getKey();
      String entityValue = (String) me.getValue();
      int lastIdx = 0;
      int idx;
      String before = "";
      String after = "";
      while ((idx = resultString.indexOf(entity, lastIdx)) != -1) {
        before = resultString.substring(0, idx);
        after = resultString.substring(idx + entity.length());
        resultString = before + entityValue + after;
        lastIdx += entityValue.length();
      }
    }
    return resultString;
  }

  /**
   * <code>true</code> if and only if the XML definition
   * for character data includes the given character.
   */
  private static boolean isValidXmlChar(char c) {
    // A char holds a value from 0 to 0xFFFF. Examples: 0x09 and 0x41 are valid, while 0x1B and
    // 0xFFFE are not.
    char ch = c;
    /*-------------------------------------------------------------
    | Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD]
    |          | [#x10000-#x10FFFF]
    | /* any Unicode character, excluding the surrogate blocks,
    |    FFFE, and FFFF. */
    return ((((ch) == 0x9) || ((ch) == 0xA) || ((ch) == 0xD) || (((ch) >= 0x20) && ((ch) <= 0xD7FF))
        || (((ch) >= 0xE000) && ((ch) <= 0xFFFD)) || (((ch) >= 0x10000) && ((ch) <= 0x10FFFF))));
  }

  /**
   * Only characters from 0x80 upward change. The whitelist branch and the ASCII branch both copy
   * the character as it is, so spaces, quotes and "#" pass through. Each other character is
   * written as its UTF-8 bytes in lowercase hex: "é" (0xE9) gives "%c3%a9".
   */
  public static String EncodeURL(String url) {
    if (url == null)
      return null;

    StringBuffer encodedURL = new StringBuffer();
    for (int i = 0; i < url.length(); i++) {
      int ch = url.charAt(i);
      if ((ch >= 'a') && (ch <= 'z') || (ch >= 'A') && (ch <= 'Z') || (ch >= '0') && (ch <= '9')
          || (ch == '.') || (ch == ':') || (ch == '&') || (ch == '@') || (ch == '/') || (ch == '?') || (ch == '+')
          || (ch == '=') || (ch == '-') || (ch == '$') || (ch == ';') || (ch == '.') || (ch == '_') || (ch == '!')
          || (ch == '*') || (ch == '(') || (ch == ')') || (ch == ',') || (ch == '%')) {
        encodedURL.append((char) ch);
      } else if (ch < 0x80) {
        encodedURL.append((char) ch);
      } else if (ch < 0x800) {
        encodedURL.append('%');
        // Shifts bind tighter than "&" and "|", so this is 0xC0 | (ch >> 6); for 0xE9 that is
        // 0xC3, and the next byte is 0x80 | 0x29 = 0xA9.
        encodedURL.append(Integer.toHexString(0xC0 | ch >> 6)); // first
        // few
        // bits
        encodedURL.append('%');
        encodedURL.append(Integer.toHexString(0x80 | ch & 0x3f));
      } else if (ch < 0x10000) {
        encodedURL.append('%');
        // Three-byte form: for 0x20AC the bytes are 0xE2, then 0x80 | ((0x20AC >> 6) & 0x3F) =
        // 0x82, then 0xAC, giving "%e2%82%ac".
        encodedURL.append(Integer.toHexString(0xE0 | ch >> 12));
        encodedURL.append('%');
        encodedURL.append(Integer.toHexString(0x80 | ch >> 6 & 0x3F));
        encodedURL.append('%');
        encodedURL.append(Integer.toHexString(0x80 | ch & 0x3F));
      } else {
        encodedURL.append('%');
        encodedURL.append(Integer.toHexString(0xF0 | ch >> 18));
        encodedURL.append('%');
        encodedURL.append(Integer.toHexString(0x80 | ch >> 12 & 0x3F));
        encodedURL.append('%');
        encodedURL.append(Integer.toHexString(0x80 | ch >> 6 & 0x3F));
        encodedURL.append('%');
        encodedURL.append(Integer.toHexString(0x80 | ch & 0x3F));
      }
    }
    return encodedURL.toString();
  }

  /**
   * This method check if an url that it takes like a parameters matches the
   * domain. All the login patterns that are enabled for domain should be
   * cached in a ResultSetLookup instance and should be provided as a parameter
   * 
   * @param url
   * @param domain
   * @param loginPatterns
   * @return a substring of URL path
   */
  public static String URLMatchesDomain(String url, String domain, ResultSetLookup loginPatterns) {
    if (url == null) {
      return null;
    }
    String domainWithoutProtocol = GetURLWithoutProtocolLowerCase(domain);
    if (domainWithoutProtocol == null) {
      return null;
    }
    boolean domainNoPath = domainWithoutProtocol.indexOf(SLASH_CHAR) == -1;
    boolean urlHasPath = url.indexOf(SLASH_CHAR) != -1;
    // A domain with no path accepts only a url equal to it. A domain with a path needs url as a
    // prefix, ending at a slash when url has none, so "site.co" does not match "site.com/blog".
    if (domainNoPath) {
      if (domainWithoutProtocol.equals(url) == true) {
        return "";
      }
    } else {
      if (urlHasPath == false) {
        if (domainWithoutProtocol.startsWith(url + SLASH) == true) {
          return domainWithoutProtocol.substring(url.length());
        }
      } else {
        if (domainWithoutProtocol.startsWith(url) == true) {
          return domainWithoutProtocol.substring(url.length());
        }
      }
    }
    // The fallback looks up login patterns keyed by url; loginPatterns must not be null once
    // direct matching has failed. The lookup result is treated either as a Collection of pattern
    // strings, tried in iteration order with the first match winning, or as a single pattern
    // string.
    Object obj = loginPatterns.find(url);
    if (obj == null)
      return null;
    if (obj instanceof Collection) {
      Collection patterns = (Collection) obj;
      Iterator it = patterns.iterator();
      String matchValue;
      while (it.hasNext()) {
        String pattern = (String) it.next();
        // The domain text goes in as matchUrlPattern's url argument, and domainNoPath selects its
        // exact-match mode.
        matchValue = matchUrlPattern(domainNoPath, domainWithoutProtocol, pattern);
        if (matchValue != null) {
          return matchValue;
        }
      }
    } else {
      String pattern = (String) obj;
      String matchValue = matchUrlPattern(domainNoPath, domainWithoutProtocol, pattern);
      if (matchValue != null) {
        return matchValue;
      }
    }
    return null;
  }

  /**
   * urlPage is the rest left by URLMatchesDomain. An empty domainPage accepts any non-null page.
   * "/" accepts an empty page, "/" itself, or "/" plus an index name held in indexPatternNoSlash,
   * such as "/index.html" when the set holds "index.html". Any other domainPage must be a
   * case-insensitive prefix, so "/Blog" accepts "/blog/x".
   */
  public static boolean PageFromURLMatchesPageFromDomain(String domainPage, String urlPage, HashSet indexPatternNoSlash) {
    if (urlPage == null || domainPage == null) {
      return false;
    }
    if (domainPage.equals("")) {
      return true;
    }
    if (domainPage.equals(SLASH)) {
      // The length test comes first, so substring(1) never runs on an empty page.
      if ((urlPage.length() == 0) || (urlPage.equals(SLASH))
          || (indexPatternNoSlash != null && indexPatternNoSlash.contains(urlPage.substring(1)))) {
        return true;
      }
    } else {
      // the comparison is done case insensitive
      if (urlPage.toLowerCase().startsWith(domainPage.toLowerCase()) == true) {
        return true;
      }
    }
    return false;
  }

  public static boolean URLMatchesDomainPage(String url, ResultSetLookup loginPatterns, HashSet indexPatternNoSlash,
      String domainPage, String domain) {
    // A null result from URLMatchesDomain makes the page check return false.
    String matchValue = URLMatchesDomain(url, domain, loginPatterns);
    return PageFromURLMatchesPageFromDomain(domainPage, matchValue, indexPatternNoSlash);
  }

  /**
   * All clients share one pool that allows a single connection per host. A method whose connection
   * is not released makes the next request to that host wait, up to the manager timeout, which is
   * why the callers below release in finally. Stale checking tests a pooled connection before it
   * is reused.
   */
  private static HttpClient createHttpClient() {

    if (connectionManager == null) {
      connectionManager = new MultiThreadedHttpConnectionManager();
      connectionManager.getParams().setStaleCheckingEnabled(true);
      connectionManager.getParams().setDefaultMaxConnectionsPerHost(1);
    }

    HttpClient client = new HttpClient(connectionManager);

    // Both values are in milliseconds: 30 000 ms without data ends a read, and waiting for a
    // pooled connection gives up after the same time.
    client.getParams().setSoTimeout(30 * 1000);
    client.getParams().setConnectionManagerTimeout(30 * 1000);

    return client;
  }

  /**
   * Returns a PostMethod that we can use for testing the Overture suggestion
   * for a query
   * 
   * @param query
   * @return the PostMethod or null
   */
  public static PostMethod GetOverturePostMethod(String query) {
    // Returns null for a null or blank query. Otherwise the trimmed query is sent as the "term"
    // form field, next to fixed market and language fields.
    if (query == null) {
      return null;
    }
    query = query.trim();
    if (query.length() == 0) {
      return null;
    }
    PostMethod post = null;
    post = new PostMethod(OVERTURE_SUGGESTION_URL);
    post.addParameter("mkt", "us");
    post.addParameter("lang", "en_US");
    post.addParameter("term", query);
    post.setRequestHeader(new Header("User-Agent", USER_AGENT));
    // Encodes the form body as UTF-8, so non-ASCII terms are sent as UTF-8 bytes.
    post.getParams().setParameter("http.protocol.content-charset", "UTF-8");
    return post;
  }

  /**
   * Posts the query, retries while the status is not 200, reads the body and scrapes
   * "queryPart:termPart" strings. The header row adds the first entry, then each suggestion row
   * adds one, in page order; terms are URL-decoded as UTF-8. Any exception is logged, and the
   * entries collected so far are returned; a blank query yields an empty Vector.
   */
  public static Vector GetOvertureQuerySugestions(HttpClientConfigurator awutil, String query) {
    Vector suggestions = new Vector();
    HttpMethod post = null;
    InputStream in = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    String suggestion = null;
    post = GetOverturePostMethod(query);
    try {
      HttpClient httpClient = createHttpClient();
      if (post == null) {
        return suggestions;
      }
      // awutil.configure receives the client and the method before the first execute.
      awutil.configure(httpClient, post);
      int res = httpClient.executeMethod(post);
      int tries = 0;
      // tries++ < 3 lets tries 0, 1 and 2 through, so at most three retries follow the first
      // attempt. Each retry comes after a 3 second pause, releases the old connection and uses a
      // new method. The body is read whatever the last status was.
      while (res != HttpStatus.SC_OK && tries++ < 3) {
        try {
        	Thread.sleep(3000);
        } catch (Exception ffe) {
        } 
        post.releaseConnection();
        post = GetOverturePostMethod(query);
        res = createHttpClient().executeMethod(post);
      }
      in = post.getResponseBodyAsStream();
      // Lines are joined without separators, so the patterns below never have to match across a
      // line break.
      isr = new InputStreamReader(in, "utf-8");
      br = new BufferedReader(isr);
      String line = null;
      StringBuffer sb = new StringBuffer();

      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
      suggestion = null;
      String patternString = "<tr\\s+bgcolor=#333333>.*?&nbsp;((.*?)</td>"
          + "<td><font\\s+face=\"verdana,sans-serif\"\\s+size=2\\s+color=E8E8E8>&nbsp;" + "(.*?))</a></td>";
      Pattern pattern = Pattern.compile(patternString);
      Matcher matcher = pattern.matcher(sb.toString());
      // In the header row, group 2 is the cell text before "</td>" and group 3 the term text
      // before "</a>".
      if (matcher.find()) {
        String queryPart = matcher.group(2);
        String encodedTermPart = matcher.group(3);
        String termPart = URLDecoder.decode(encodedTermPart, "utf-8");
        suggestion = queryPart + ":" + termPart;
        suggestions.add(suggestion);
      }

      patternString = "<td><font\\s+face=\"verdana,sans-serif\"\\s+size=1>&nbsp;"
          + "((.*?)</td><td>&nbsp;<a\\s+href=\"/d/searchinventory/suggestion/[?]term=(.*?))&mkt=";
      pattern = Pattern.compile(patternString);
      matcher = pattern.matcher(sb.toString());
      // Each suggestion row yields its term from the link's "term=" value, up to "&mkt=".
      while (matcher.find()) {
        String queryPart = matcher.group(2);
        String encodedTermPart = matcher.group(3);
        String termPart = URLDecoder.decode(encodedTermPart, "utf-8");
        suggestion = queryPart + ":" + termPart;
        suggestions.add(suggestion);
      }
    } catch (Exception ex) {
      AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
    } finally {
      // Returns the connection to the one-per-host pool, on success and on failure.
      if (post != null) {
    	  post.releaseConnection();
      }
      if (br != null) {
        try {
          br.close();
        } catch (IOException ioe) {
        }
      }
    }
    return suggestions;
  }

  /**
   * Like GetOvertureQuerySugestions, but reads one number: the header cell after "&nbsp;", parsed
   * in base 10. A post passed in by the caller is used for the first attempt and is released at
   * the end; retries build new methods after 5 second pauses. Text such as "1,234" makes the parse
   * throw, which is logged, and 0 is returned. 0 is also the result for a blank query or a missing
   * header row.
   */
  public static int GetOvertureQueryPopularity(HttpClientConfigurator awutil, String query, HttpMethod post) {
    InputStream in = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    String popularity = null;
    int popularityInt = 0;
    try {
      HttpClient httpClient = createHttpClient();
      if (post == null) {
        post = GetOverturePostMethod(query);
      }
      if (post == null) {
        return 0;
      }
      awutil.configure(httpClient, post);
      int res = httpClient.executeMethod(post);
      int tries = 0;
      while ((res != HttpStatus.SC_OK) && (tries++ < 3)) {
        try {
          Thread.sleep(5000);
        } catch (Exception ffe) {
        } 
        post.releaseConnection();
        post = GetOverturePostMethod(query);
        res = createHttpClient().executeMethod(post);
      }
      in = post.getResponseBodyAsStream();
      isr = new InputStreamReader(in, "utf-8");
      br = new BufferedReader(isr);
      String line = null;
      StringBuffer sb = new StringBuffer();

      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      String patternString = "<tr\\s+bgcolor=#333333>.*?&nbsp;(.*?)</td>";
      Pattern pattern = Pattern.compile(patternString);
      Matcher matcher = pattern.matcher(sb.toString());
      if (matcher.find()) {
        popularity = matcher.group(1);
        popularityInt = Integer.parseInt(popularity, 10);
      }
      return popularityInt;
    } catch (Exception ex) {
      LogUtils.log(Level.INFO, ex.getMessage(), null, ex);
    } finally {
      if (post != null) {
    	  post.releaseConnection();
      }
      if (br != null) {
        try {
          br.close();
        } catch (IOException ioe) {
        }
      }
    }
    return popularityInt;
  }

  /**
   * When a "?" is present, the extension must sit directly before it: "x.PDF?id=1" is true,
   * "x.pdf/view?id=1" is false. Without one, the url must end with the extension: "a.exe" is true,
   * "a.exe/" is false.
   */
  public static boolean HasIllegalExtension(String url) {
    if (url == null) {
      return false;
    }
    url = url.toLowerCase();
    boolean question = (url.indexOf('?') != -1) ? true : false;
    for (int i = 0; i < ILLEGAL_EXTENSIONS.length; i++) {
      if (question) {
        if (url.indexOf(ILLEGAL_EXTENSIONS[i] + "?") != -1) {
          return true;
        }
      } else {
        if (url.endsWith(ILLEGAL_EXTENSIONS[i])) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Packs the channels as 0xRRGGBB and drops alpha. Red 255, green 128, blue 0 gives 0xFF8000,
   * which is 16744448. A null color gives 0, the same value as black.
   */
  public static int GetRGBFromColor(Color color) {
    if (color == null){
      return 0;
    }
    return ((color.getRed() & 0xFF) << 16) | ((color.getGreen() & 0xFF) << 8) | ((color.getBlue() & 0xFF) << 0);
  }
  
  /**
   * Six lowercase hex digits without "#": the same color gives "ff8000".
   */
  public static String GetHexStringFromColor( Color color ) {
    if (color == null){
      return null;
    }
    return toPaddedHex(color.getRed()) + toPaddedHex(color.getGreen()) + toPaddedHex(color.getBlue());
  }
  
  /**
   * Channel values from 0 to 255 need at most two digits; a single digit gets a leading zero, so 8
   * becomes "08".
   */
  private static String toPaddedHex(int value){
    String rez = Integer.toHexString(value);
    if (rez.length()==1){
      return '0'+rez;
    }else {
      return rez;
    }
  }
  
  /**
   * 765 in all; halved with integer division in GetInvertedColor, that gives 382.
   */
  public static final int WHITE_RGB_SUM = 255 + 255 + 255;
  public static final int MAX_COLOR_VALUE = 255;
  
  /**
   * originalColor must not be null. Pure white gives null. Otherwise a color whose channel sum is
   * below 382 gets white and any other gets black: (100,100,100) sums to 300 and gets white, while
   * (200,100,100) sums to 400 and gets black.
   */
  public static Color GetInvertedColor(Color originalColor) {
    
    int rgbBytesSum = originalColor.getRed() + originalColor.getGreen() + 
                         originalColor.getBlue();
    
    if (originalColor.getRed() == WebUtils.MAX_COLOR_VALUE && 
        originalColor.getGreen() == WebUtils.MAX_COLOR_VALUE && 
        originalColor.getBlue() == WebUtils.MAX_COLOR_VALUE){
      return null;
    }
    
    if (rgbBytesSum < WebUtils.WHITE_RGB_SUM/2){
      return Color.WHITE;
    }else {
      return Color.BLACK;
    }
  }
  
  /**
   * A null st is appended as the text "null" by StringBuffer.
   */
  public static String GetBoldText(String st){
    StringBuffer sb = new StringBuffer();
    sb.append(BOLD_OPEN_TAG);
    sb.append(st);
    sb.append(BOLD_CLOSE_TAG);
    return sb.toString();
  }
  
  /**
   * Removes the port number from the given domain;
   */
  public static String GetDomainWithoutPort(String domain){
    // Cuts at the first colon, so the input must be a bare host: "a.com:8080" gives "a.com", and a
    // string that still has its scheme would be cut at the scheme's colon instead.
    int column = domain.indexOf(':');
    if (column == -1){
      return domain;
    }
    return domain.substring(0, column);
  }
  
  /**
   * Trims again after each removed slash, so " a.com/ / " becomes "a.com".
   */
  public static String TrimStringSlashes(String st){
    if (st == null){
      return null;
    }
    String rez = st.trim();
    while (rez.endsWith("/")){
      rez = rez.substring(0, rez.length() -1).trim();
    }
    return rez;
  }
  
  /**
   * The url parameter receives the domain text from URLMatchesDomain, and useExactMatch is set
   * when that domain has no path. Exact mode returns "" or null. Prefix mode returns the rest of
   * the url from its path onward: pattern "*.site.com" against "blog.site.com/a/b" gives "/a/b".
   */
  private static String matchUrlPattern(boolean useExactMatch, String url, String pattern) {
    if (pattern == null) {
      return null;
    }
    String matchValue = null;
    boolean patternHasPath = pattern.indexOf(SLASH_CHAR) != -1;
    if (useExactMatch) { //match the whole url
      if (pattern.indexOf('*') == -1) {
        //no wildcard, do a string comparison
        if (url.equals(pattern) == true) {
          matchValue = "";
        }
      } else {
        Pattern domainPattern = compilePattern(pattern);
        if (domainPattern != null) { //will be null on invalid patterns
          if (domainPattern.matcher(url).matches()) {
            matchValue = "";
          }
        }
      }
    } else { //find the url in the content => don't require a complete match
      if (pattern.indexOf('*') == -1) {
        if (patternHasPath == false) {
          // A pattern without a path must be followed by a slash in the url, so "site.co" does not
          // match "site.com/a".
          if (url.startsWith(pattern + SLASH) == true) {
            matchValue = url.substring(pattern.length());
          }
        } else {
          if (url.startsWith(pattern) == true) {
            matchValue = url.substring(pattern.length());
          }
        }
      } else {
        if (patternHasPath == false) {
          // The slash makes the wildcard end at the host boundary, and the closing "(?:.*?)" from
          // wildcardToRegex lets matches() accept the rest of the path.
          Pattern domainPattern = compilePattern(pattern + SLASH);
          if (domainPattern != null) {
            if (domainPattern.matcher(url).matches()) {
              // A '*' never spans a slash, so the url's first slash is the end of the matched
              // host.
              matchValue = url.substring(url.indexOf(SLASH_CHAR));
            }
          }
        } else {
          Pattern domainPattern = compilePattern(pattern);
          if (domainPattern != null) {
            if (domainPattern.matcher(url).matches()) {
              matchValue = url.substring(url.indexOf(SLASH_CHAR));
            }
          }
        }
      }
    }
    return matchValue;
  }
  
  /**
   * An invalid regex is logged and gives null, which the callers treat as no match.
   */
  private static Pattern compilePattern(String wildcard) {
    if (wildcard == null) {
      return null;
    }
    Pattern p = null;
    String regex = null;
    try {
      regex = wildcardToRegex(wildcard);
      p = Pattern.compile(regex);
    } catch (Exception pe) {
      AbstractApplication.log(Level.INFO, "Invalid pattern " + regex, pe);
    }
    return p;
  }
  
  /**
   * '*' becomes a lazy run of non-slash characters, so it never crosses a directory, and
   * consecutive stars give one group. '/' and '.' are bracketed to make them literal; every other
   * character is copied as regex syntax. A final "(?:.*?)" lets matches() accept any tail.
   * "*.site.com/" becomes "(?:[^/]*?)[.]site[.]com[/](?:.*?)".
   */
  private static String wildcardToRegex(String wildcard) {
    if (wildcard == null) {
      return null;
    }
    StringBuffer regex = new StringBuffer();
    boolean lastWasAnyString = false;
    int idx = 0;
    int length = wildcard.length();
    while (idx < length) {
      char ch = wildcard.charAt(idx++);
      switch (ch) {
        case '*':
          if (lastWasAnyString == false) {
            regex.append("(?:[^/]*?)");
            lastWasAnyString = true;
          }
          break;
        case '/':
          regex.append("[/]");
          break;
        case '.':
          lastWasAnyString = false;
          regex.append("[.]");
          break;
        default:
          lastWasAnyString = false;
          regex.append(ch);
      }
    }
    regex.append("(?:.*?)");
    return regex.toString();
  }
  
  /**
   * metaName is inserted into the regex without escaping, so it is read as regex syntax. The name
   * attribute must come before content, and both must be in double quotes: <meta
   * name="description" content="x"> returns "x". content must not be null, and only the first
   * match is used.
   */
  public static String GetMeta(String metaName,String content){
    StringBuilder patternBuilder = new StringBuilder();
    patternBuilder.append("<meta\\s+name\\s*=\\s*\"");
    patternBuilder.append(metaName);
    patternBuilder.append("\"\\s+content\\s*=\\s*\"(.*?)\"");
    
    Pattern pattern = Pattern.compile(patternBuilder.toString(),Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    Matcher m = pattern.matcher(content);
    boolean found = m.find();
    if (found) {
      return m.group(1);
    }
    return null;
  }

  public static String GetCblock(String url) {
    if (url == null){
      return null;
    }
    
    int idx = url.lastIndexOf('.');
    if (idx == -1){
      return null;
    }
    return url.substring(0,idx);
  }
  
  public static String GetTrimmedURLHash(String trimmedURL){
    if (!trimmedURL.endsWith("/")){
      trimmedURL = trimmedURL + "/";
    }
    int idx = trimmedURL.indexOf(PROTOCOL_SEPARATOR);
    if (idx != -1) {
      trimmedURL = trimmedURL.substring(idx + PROTOCOL_SEPARATOR.length());
    }
    
    trimmedURL = trimmedURL.toLowerCase();
    if (trimmedURL.startsWith(WWW_PREFIX)){
      trimmedURL = trimmedURL.substring(WWW_PREFIX.length());
    }
    return UrlHasher.hash(trimmedURL);
  }
  
  /**
   * Adds a slash only when the string has no dot, no "?" and no trailing slash: "folder" gives
   * "folder/", "page.html" and "a?b" stay as they are, and an empty string gives "/".
   */
  public static final String GetConnectURL(String preparedURL){
    if ((preparedURL.indexOf('.') == -1) && (preparedURL.indexOf('?') == -1)
        && (!preparedURL.endsWith("/"))) {
      return (preparedURL + "/");
    }
    return preparedURL;
  }
  
  public static final String GetConnectURLWithDomain(String URL){
    String prot = GetProtocol(URL);
    String domain = GetDomain(URL);
    if (domain == null){
      return GetConnectURL(URL);
    }
    
    String preparedURL = GetConnectURL(GetURLWithoutDomain(URL));
    if (prot != null){
      // A path that comes back as "/" means the url had none, so it is dropped to avoid a double
      // slash after the domain.
      return prot+PROTOCOL_SEPARATOR+domain+"/"+(preparedURL.equals("/") ? "" : preparedURL);
    }else {
      return domain+"/"+(preparedURL.equals("/") ? "" : preparedURL);
    }
  }

}
