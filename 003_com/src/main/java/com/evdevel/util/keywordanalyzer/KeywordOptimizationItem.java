package com.evdevel.util.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HttpAuthHandler;
import com.evdevel.util.UrlNormalizer;
import com.evdevel.util.seo.SchemaState;
import com.evdevel.util.seo.TableMeta;
import com.evdevel.util.seo.UrlMetrics2;
import com.evdevel.util.suggestions.SuggestionLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A keyword optimization analysis of one page for one keyword: the factors of the table that
 * SchemaState builds, measured on the downloaded page (title, meta tags, body, links, image
 * texts, the domain rank and, with Moz access, the page's external links) and grouped in
 * KeywordCategory order. Without a downloaded page the factors are listed with empty values, to be
 * filled from the stored analysis.
 */
public class KeywordOptimizationItem {

	protected String keywords;
	protected String url;
	protected HttpAuthHandler httpAuth;
	protected byte depth;
	protected File cacheFolder;
	protected SuggestionLogger logger;
	protected ResourceBundle res;
	protected String hostName;
	protected String alternateHost;

	protected TableMeta tableMeta;
	protected boolean tableBuilt;

	/**
	 * The creation time, until setTimestamp puts a stored time in its place.
	 */
	protected Calendar timestamp = Calendar.getInstance();

	private int id = -1;
	private ArrayList categories = new ArrayList();

	/**
	 * @param keywords the keyword (or phrase) the page is checked for
	 * @param url the page
	 * @param httpAuth the proxy for the Moz requests
	 * @param depth the domain rank, below zero when unknown
	 * @param cacheFolder the downloaded page, null when the analysis is read back from storage
	 * @param hostName the Moz access id (the preferences' one when empty)
	 * @param alternateHost the Moz secret key
	 */
	public KeywordOptimizationItem(String keywords, String url, HttpAuthHandler httpAuth, byte depth, File cacheFolder,
			SuggestionLogger logger, ResourceBundle res, String hostName, String alternateHost) {
		this.keywords = keywords;
		this.url = url;
		this.httpAuth = httpAuth;
		this.depth = depth;
		this.cacheFolder = cacheFolder;
		this.logger = logger;
		this.res = res;
		this.hostName = hostName;
		this.alternateHost = alternateHost;
	}

	/** The Moz access id the program is set up with. */
	public static String getBuildId() {
		return AbstractApplication.GetMozRankAccessID();
	}

	/** The Moz secret key the program is set up with. */
	public static String getBuildHash() {
		return AbstractApplication.GetMozRankSecretKey();
	}

	protected String getDefaultHost() {
		return getBuildId();
	}

	protected String getDefaultAlternateHost() {
		return getBuildHash();
	}

	/** The factor table, built once. */
	protected TableMeta buildTableMeta() {
		if (!tableBuilt) {
			// A null or empty id or key falls back to the one the program is set up with.
			String id = hostName != null && hostName.length() > 0 ? hostName : getDefaultHost();
			String key = alternateHost != null && alternateHost.length() > 0 ? alternateHost : getDefaultAlternateHost();
			tableMeta = new SchemaState(id, key, logger).createTableMeta(keywords, depth);
			// Later calls return the stored table, so the id, key, keywords and depth are read
			// only on the first build.
			tableBuilt = true;
		}
		return tableMeta;
	}

	/**
	 * Measures every factor on the downloaded page and fills the categories.
	 */
	protected void runAnalysis() throws Exception {
		TableMeta meta = buildTableMeta();
		// Lowercased, with runs of whitespace collapsed: " Blue  Shoes" becomes "blue shoes", the
		// form looked up in the page's term maps.
		String keyword = keywords == null ? "" : keywords.trim().toLowerCase().replaceAll("\\s+", " ");
		// An empty keyword gives no words, because "".split(" ") would give one empty word.
		String[] words = keyword.length() == 0 ? new String[0] : keyword.split(" ");

		PageAnalyzer page = null;
		if (cacheFolder != null && cacheFolder.isFile()) {
			// Passes the keyword's word count, kept at 1 or more even when the keyword is empty.
			page = new PageAnalyzer(cacheFolder, url, -1, Math.max(1, words.length), logger, res);
			page.parse();
		}
		UrlMetrics2 metrics = null;
		// Moz is asked only when a page was read, so an analysis filled from storage makes no
		// request.
		if (page != null && meta.getMozClient() != null) {
			metrics = meta.getMozClient().getUrlMetrics(url, httpAuth);
		}

		KeywordCategory[] byIndex = new KeywordCategory[KeywordCategory.CATEGORY_NAMES.length];
		for (int i = 0; i < byIndex.length; i++) {
			byIndex[i] = new KeywordCategory(i);
		}
		// Added before the factors so that it leads the on-page category.
		byIndex[KeywordCategory.ON_PAGE_KEYWORD].addEntry(new KeywordHeading(keywords));
		for (Iterator it = meta.getFactors().iterator(); it.hasNext();) {
			TableMeta.Factor factor = (TableMeta.Factor) it.next();
			// Without a page every factor gets an empty value, to be set from the stored analysis.
			String value = page == null ? "" : measure(factor.getKey(), keyword, words, page, metrics);
			// The keyword is the argument the factor's texts are formatted with.
			byIndex[factor.getCategory()].addEntry(new KeywordDetail(factor, value, keywords));
		}
		categories = new ArrayList();
		// Empty categories are dropped and the rest keep their index order.
		for (int i = 0; i < byIndex.length; i++) {
			if (byIndex[i].getEntries().size() > 0) {
				categories.add(byIndex[i]);
			}
		}
	}

	private String measure(String key, String keyword, String[] words, PageAnalyzer page, UrlMetrics2 metrics) {
		if (key.equals("kw.in.domain")) {
			// The share of the keyword's words found in the domain with everything but a-z and 0-9
			// removed: "blue shoes" on blueshop.com gives "0.5".
			return Double.toString(wordsIn(words, UrlNormalizer.getDomain(url).replaceAll("[^a-z0-9]", "")));
		} else if (key.equals("kw.in.url")) {
			// The path is lowercased before it is stripped to a-z and 0-9.
			String path = UrlNormalizer.withoutDomain(url).toLowerCase().replaceAll("[^a-z0-9]", "");
			return Double.toString(wordsIn(words, path));
		} else if (key.equals("kw.in.title")) {
			return Integer.toString(occurrences(page.getTitleTermMap(), keyword));
		} else if (key.equals("title.length")) {
			return Integer.toString(page.getTitle().trim().length());
		} else if (key.equals("kw.in.description")) {
			return Integer.toString(occurrences(page.getDescriptionTermMap(), keyword));
		} else if (key.equals("kw.in.meta.keywords")) {
			return Integer.toString(occurrences(page.getKeywordTermMap(), keyword));
		} else if (key.equals("kw.density")) {
			ScoreFormat term = (ScoreFormat) page.getBodyTermMap().get(keyword);
			// A percentage with two decimals and a dot in every default locale, so 0.0123 is
			// stored as "1.23".
			return String.format(Locale.US, "%.2f", term == null ? 0.0 : term.getDensity() * 100);
		} else if (key.equals("kw.in.headings")) {
			return Integer.toString(occurrences(page.getHeadingTermMap(), keyword));
		} else if (key.equals("body.word.count")) {
			return Integer.toString(page.getWordCount());
		} else if (key.equals("kw.in.anchors")) {
			return Integer.toString(occurrences(page.getContentTermMap(), keyword));
		} else if (key.equals("links.count")) {
			return Integer.toString(page.getLinkCount());
		} else if (key.equals("kw.in.alt")) {
			return Integer.toString(occurrences(page.getAltTermMap(), keyword));
		} else if (key.equals("domain.rank")) {
			// The rank given to the constructor, kept as is even when it is below zero.
			return Integer.toString(depth);
		} else if (key.equals("external.links")) {
			// Empty without Moz access, like a key that is not measured.
			return metrics == null ? "" : Integer.toString(metrics.getExternalLinks());
		}
		return "";
	}

	private static int occurrences(HashMap terms, String keyword) {
		ScoreFormat term = (ScoreFormat) terms.get(keyword);
		return term == null ? 0 : term.getCount();
	}

	/** The share of the words found in the text. */
	private static double wordsIn(String[] words, String text) {
		if (words.length == 0) {
			return 0;
		}
		int found = 0;
		for (int i = 0; i < words.length; i++) {
			// Matched as a substring, so "shoe" counts inside "shoes". A word with only other
			// characters, such as "&", strips to empty and always counts as found.
			if (text.indexOf(words[i].replaceAll("[^a-z0-9]", "")) != -1) {
				found++;
			}
		}
		// For example, 2 of 3 words found gives 0.666....
		return (double) found / words.length;
	}

	/** The categories that hold factors, each with its KeywordDetail entries. */
	public ArrayList getCategories() {
		return categories;
	}

	/** The points earned, whole. */
	public int getScore() {
		double score = 0;
		for (Iterator it = categories.iterator(); it.hasNext();) {
			for (Iterator e = ((KeywordCategory) it.next()).getEntries().iterator(); e.hasNext();) {
				score += ((KeywordDetail) e.next()).getScore();
			}
		}
		return (int) score;
	}

	public int getMaxScore() {
		int max = 0;
		for (Iterator it = categories.iterator(); it.hasNext();) {
			max += ((KeywordCategory) it.next()).getTotalWeight();
		}
		return max;
	}

	public String getKeyword() {
		return keywords;
	}

	public String getUrl() {
		return url;
	}

	/** The web site the stored analysis is filed under: the page's URL, as it is read back. */
	public String getDomain() {
		return url;
	}

	/** The name the stored analysis is filed under: the keyword. */
	public String getAnalysisName() {
		return keywords;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp.getTimeInMillis();
	}

	public void setTimestamp(long millis) {
		timestamp.setTimeInMillis(millis);
	}
}
