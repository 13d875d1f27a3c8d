package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.HttpUtil;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.UrlNormalizer;

import java.io.BufferedReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects keywords from a web site: it reads the start page and the pages of the same host it
 * links to, down to the given depth and up to the page limit, and takes the page titles, the
 * meta keywords (split at commas) or both.
 */
public class KeywordAnalyzer {

	public static final int SOURCE_ALL = 0;
	public static final int SOURCE_TITLE = 1;
	public static final int SOURCE_META_KEYWORDS = 2;

	/**
	 * 30 seconds, in milliseconds.
	 */
	private static final int TIMEOUT = 30 * 1000;
	private static final int RETRIES = 1;

	/**
	 * The link ends at a quote, blank or '>', so unquoted href values are taken too.
	 */
	private static final Pattern HREF_PATTERN = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']?([^\"'\\s>]+)",
		Pattern.CASE_INSENSITIVE);

	private final KeywordAnalyzerListener listener;
	private final ResourceBundle bundle;
	private final Logger logger;
	private final boolean pause;
	private final int sleepSeconds;
	private final ProxySettings proxySettings;
	private final int pageLimit;

	/**
	 * Keeps each keyword once, case included. Never cleared here, so a second analyze adds to the
	 * first run's keywords.
	 */
	private HashSet keywords = new HashSet();
	private ArrayList errors = new ArrayList();

	/**
	 * @param pause whether to wait between two pages
	 * @param sleepSeconds how long to wait
	 * @param pageLimit the most pages read
	 */
	public KeywordAnalyzer(KeywordAnalyzerListener listener, ResourceBundle bundle, Logger logger, boolean pause,
			int sleepSeconds, ProxySettings proxySettings, int pageLimit) {
		this.listener = listener;
		this.bundle = bundle;
		this.logger = logger;
		this.pause = pause;
		this.sleepSeconds = sleepSeconds;
		this.proxySettings = proxySettings;
		this.pageLimit = pageLimit;
	}

	/**
	 * Reads the site from the start page; the keywords and the pages that failed are kept.
	 *
	 * @param depth how many links away from the start page pages are read (0: the start page only)
	 * @param source SOURCE_ALL, SOURCE_TITLE or SOURCE_META_KEYWORDS
	 */
	public void analyze(String startUrl, int depth, int source) {
		String start = TextEscaper.toBrowsableUrl(startUrl);
		// Links are followed only when their host equals this one exactly.
		String host = UrlNormalizer.getDomain(start);
		HashSet seen = new HashSet();
		LinkedList queue = new LinkedList();
		// Queue entries are {url, level}. Taking them from the front reads shallow pages before
		// deeper ones.
		queue.add(new Object[] { start, Integer.valueOf(0) });
		// Pages are marked seen when queued, in normalized form, so a page linked many times is
		// queued once.
		seen.add(UrlNormalizer.normalizeUrl(start));
		int read = 0;
		// pageLimit counts only pages read without an error. The stop request is checked before
		// each page.
		while (!queue.isEmpty() && read < pageLimit && !listener.isStopRequested()) {
			Object[] next = (Object[]) queue.removeFirst();
			String url = (String) next[0];
			int level = ((Integer) next[1]).intValue();
			// No wait before the first page read.
			if (read > 0 && pause && sleepSeconds > 0) {
				try {
					Thread.sleep(sleepSeconds * 1000L);
				} catch (InterruptedException e) {
					// An interrupt ends the run; keywords and errors found so far are kept.
					return;
				}
			}
			listener.setProgressMessage(LocalizedStrings.format(bundle, "keyimport.reading", url));
			listener.setProgressNote(LocalizedStrings.format(bundle, "keyimport.found", Integer.valueOf(keywords.size())));
			String html;
			try {
				html = fetch(url);
			} catch (Exception e) {
				logger.log(Level.INFO, "Keyword import could not read " + url, e);
				errors.add(url + ": " + e.getMessage());
				// A failed page is not counted, and its links are not followed.
				continue;
			}
			read++;
			collect(html, source);
			// Depth 0 reads the start page only.
			if (level < depth) {
				Matcher m = HREF_PATTERN.matcher(html);
				while (m.find()) {
					// Entities such as "&amp;" in the href are decoded before the link is
					// resolved.
					String link = resolve(url, TextEscaper.unescape(m.group(1)));
					if (link == null || !host.equals(UrlNormalizer.getDomain(link))) {
						continue;
					}
					if (seen.add(UrlNormalizer.normalizeUrl(link))) {
						queue.add(new Object[] { link, Integer.valueOf(level + 1) });
					}
				}
			}
		}
	}

	private String fetch(String url) throws Exception {
		BufferedReader reader = HttpUtil.fetchReaderWithAgent(new URL(url), TIMEOUT, RETRIES, "UTF-8", proxySettings,
			TextEscaper.defaultUserAgent());
		if (reader == null) {
			// A null reader counts as an empty page that was read.
			return "";
		}
		try {
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with '\n' so the patterns still see the line breaks.
				sb.append(line).append('\n');
			}
			return sb.toString();
		} finally {
			// Closed even when reading fails.
			reader.close();
		}
	}

	private void collect(String html, int source) {
		if (source == SOURCE_ALL || source == SOURCE_TITLE) {
			Matcher m = PageAnalyzer.TITLE_PATTERN.matcher(html);
			if (m.find()) {
				// Only the first title of the page is taken.
				add(UrlNormalizer.clean(TextEscaper.stripTags(m.group(1))));
			}
		}
		if (source == SOURCE_ALL || source == SOURCE_META_KEYWORDS) {
			String meta = UrlNormalizer.getMetaContent("keywords", html);
			if (meta != null) {
				// Example: "seo, web  tools,," gives "seo" and "web tools"; empty parts are
				// dropped in add.
				String[] parts = UrlNormalizer.clean(meta).split(",");
				for (int i = 0; i < parts.length; i++) {
					add(parts[i]);
				}
			}
		}
	}

	private void add(String keyword) {
		keyword = keyword.replaceAll("\\s+", " ").trim();
		if (keyword.length() > 0) {
			keywords.add(keyword);
		}
	}

	/** The link as an absolute http(s) URL without its fragment, or null. */
	private static String resolve(String base, String link) {
		try {
			// Relative links are resolved against the page URL. A malformed link, or one
			// java.net.URL cannot parse, gives null.
			URL url = new URL(new URL(base), link.trim());
			String protocol = url.getProtocol();
			if (!protocol.equals("http") && !protocol.equals("https")) {
				return null;
			}
			String s = url.toString();
			int hash = s.indexOf('#');
			// The fragment is cut so "page#top" and "page" count as one page.
			return hash == -1 ? s : s.substring(0, hash);
		} catch (Exception e) {
			return null;
		}
	}

	/** The keywords found, each once. */
	public HashSet getKeywords() {
		return keywords;
	}

	/** One line for each page that could not be read. */
	public ArrayList getErrors() {
		// The live list; it grows with each run until clearErrors.
		return errors;
	}

	public void clearErrors() {
		errors.clear();
	}
}
