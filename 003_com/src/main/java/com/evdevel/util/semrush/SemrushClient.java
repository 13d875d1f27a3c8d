package com.evdevel.util.semrush;

import com.evdevel.util.HttpAuthHandler;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.TextEscaper;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Client of the SEMrush keyword API. Each report is asked for as ';'-separated text with a header
 * line naming the columns; rows beginIndex to endIndex of the report are returned.
 */
public class SemrushClient {

	public static final String API_URL = "http://api.semrush.com/";

	/** The SEMrush databases, one per Google index. */
	public static final String[] COUNTRY_CODES = { "us", "uk", "ca", "au", "de", "fr", "es", "it", "br", "ru" };

	/** The Google index of each database, for display. */
	public static final String[] GOOGLE_DOMAINS = { "google.com", "google.co.uk", "google.ca", "google.com.au",
		"google.de", "google.fr", "google.es", "google.it", "google.com.br", "google.ru" };

	private static final String ENTRY_COLUMNS = "Ph,Po,Nq,Cp,Ur,Tr,Co,Nr";
	private static final String STATS_COLUMNS = "Ph,Nq,Cp,Co,Nr,Td";

	private static final int TIMEOUT = 30 * 1000;

	/** The keywords a domain ranks for in the organic results: PhraseEntry elements. */
	public static ArrayList getOrganicKeywords(String domain, int endIndex, int beginIndex, String database,
			HttpAuthHandler proxy, String apiKey) throws Exception {
		return entries(request("domain_organic", "domain", domain, ENTRY_COLUMNS, endIndex, beginIndex, database, proxy, apiKey));
	}

	/** The keywords a domain advertises for: PhraseEntry elements. */
	public static ArrayList getAdwordsKeywords(String domain, int endIndex, int beginIndex, String database,
			HttpAuthHandler proxy, String apiKey) throws Exception {
		return entries(request("domain_adwords", "domain", domain, ENTRY_COLUMNS, endIndex, beginIndex, database, proxy, apiKey));
	}

	/** The keywords related to a keyword: PhraseStats elements. */
	public static ArrayList getPhraseRelatedKeywords(String phrase, int endIndex, int beginIndex, String database,
			HttpAuthHandler proxy, String apiKey) throws Exception {
		return stats(request("phrase_related", "phrase", phrase, STATS_COLUMNS, endIndex, beginIndex, database, proxy, apiKey));
	}

	/** The figures of the keyword itself: PhraseStats elements. */
	public static ArrayList getPhraseThisKeywords(String phrase, int endIndex, int beginIndex, String database,
			HttpAuthHandler proxy, String apiKey) throws Exception {
		return stats(request("phrase_this", "phrase", phrase, STATS_COLUMNS, endIndex, beginIndex, database, proxy, apiKey));
	}

	/** The keywords a page ranks for in the organic results: PhraseEntry elements. */
	public static ArrayList getUrlOrganic(String url, int endIndex, int beginIndex, String database,
			HttpAuthHandler proxy, String apiKey) throws Exception {
		return entries(request("url_organic", "url", url, ENTRY_COLUMNS, endIndex, beginIndex, database, proxy, apiKey));
	}

	/** The keywords a page is advertised for: PhraseEntry elements. */
	public static ArrayList getUrlAdwords(String url, int endIndex, int beginIndex, String database,
			HttpAuthHandler proxy, String apiKey) throws Exception {
		return entries(request("url_adwords", "url", url, ENTRY_COLUMNS, endIndex, beginIndex, database, proxy, apiKey));
	}

	/**
	 * Asks for one report; the rows as column code to value maps.
	 *
	 * @throws BadAPIKeyException when the service refuses the key
	 */
	private static ArrayList request(String type, String subjectParam, String subject, String columns, int endIndex,
			int beginIndex, String database, HttpAuthHandler proxy, String apiKey) throws Exception {
		StringBuffer url = new StringBuffer(API_URL);
		url.append("?type=").append(type);
		// A null key is sent as an empty value; the subject must not be null.
		url.append("&key=").append(URLEncoder.encode(apiKey == null ? "" : apiKey, "UTF-8"));
		url.append('&').append(subjectParam).append('=').append(URLEncoder.encode(subject, "UTF-8"));
		// The database and column codes are appended without encoding.
		url.append("&database=").append(database);
		url.append("&export_columns=").append(columns);
		// Asks for rows beginIndex up to endIndex - 1: begin 10 and end 30 ask for 20 rows, and an
		// end before the begin sends a limit of 0.
		url.append("&display_offset=").append(beginIndex);
		url.append("&display_limit=").append(Math.max(0, endIndex - beginIndex));

		BufferedReader reader = HttpUtil.fetchReaderWithAgent(new URL(url.toString()), TIMEOUT, 1, "UTF-8", proxy, TextEscaper.defaultUserAgent());
		ArrayList rows = new ArrayList();
		// When no reader is returned, the report is taken as empty.
		if (reader == null) {
			return rows;
		}
		try {
			// The header line is not parsed. Values are mapped by the requested column order, so
			// the service must return the columns in that order.
			String header = reader.readLine();
			if (header == null) {
				return rows;
			}
			if (header.startsWith("ERROR")) {
				// "ERROR 50 :: NOTHING FOUND" is an empty report; the key errors are 120 to 135
				if (header.indexOf("NOTHING FOUND") != -1) {
					return rows;
				}
				// Errors that name the key or the units throw BadAPIKeyException; any other error
				// throws a plain Exception.
				if (header.indexOf("KEY") != -1 || header.indexOf("UNITS") != -1) {
					throw new BadAPIKeyException(header);
				}
				throw new Exception(header);
			}
			String[] codes = columns.split(",");
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				// The -1 keeps trailing empty fields, so a row ending in ';' still lines up with
				// the codes. Extra fields are ignored, and short rows leave codes absent.
				String[] values = line.split(";", -1);
				HashMap row = new HashMap();
				for (int i = 0; i < codes.length && i < values.length; i++) {
					row.put(codes[i], values[i].trim());
				}
				rows.add(row);
			}
			return rows;
		} finally {
			// Closes the reader on every return and every throw that follows the header read.
			reader.close();
		}
	}

	private static ArrayList entries(ArrayList rows) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = (HashMap) rows.get(i);
			// Absent or unparsable numbers become 0, and absent texts become null.
			result.add(new PhraseEntry((String) row.get("Ph"), (int) number(row, "Po"), (int) number(row, "Nq"),
				(float) decimal(row, "Co"), (String) row.get("Ur"), (float) decimal(row, "Cp"), (float) decimal(row, "Tr"),
				number(row, "Nr")));
		}
		return result;
	}

	private static ArrayList stats(ArrayList rows) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = (HashMap) rows.get(i);
			result.add(new PhraseStats((String) row.get("Ph"), (float) decimal(row, "Cp"), number(row, "Nr"),
				(float) decimal(row, "Co"), number(row, "Nq"), (String) row.get("Td")));
		}
		return result;
	}

	private static long number(HashMap row, String code) {
		// Parsed as a double and truncated, so "12.7" gives 12 and "1.5E7" is accepted.
		return (long) decimal(row, code);
	}

	private static double decimal(HashMap row, String code) {
		String value = (String) row.get(code);
		try {
			// A null value makes parseDouble throw NullPointerException, which is caught, so an
			// absent column reads as 0.
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
