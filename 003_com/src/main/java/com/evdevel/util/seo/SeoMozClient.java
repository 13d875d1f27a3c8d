/*
 * Builds signed Linkscape API request URLs, fetches them over HTTP and turns the JSON answers into
 * a UrlMetrics2, an AnchorTextList or an ArrayList of BacklinkInfo. Each request builder puts its
 * query parameters in a HashMap, sets an expiry five minutes ahead, signs the access id and expiry
 * with secretKey through HmacSigner, and passes everything to buildSignedUrl. The paged getters
 * call a builder with rising page numbers, fetch each page with fetchUrlText and parse it,
 * stopping when a page yields nothing or MAX_RESULTS is reached. Failures are logged through
 * logger when it is set and printed otherwise, and the getter returns null.
 */
package com.evdevel.util.seo;

import com.evdevel.util.HttpAuthHandler;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.keywordanalyzer.KeywordOptimizationItem;
import com.evdevel.util.suggestions.SuggestionLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Communicates with the SEOMoz API.
 */
public class SeoMozClient 
{
	/**
	 * accessId goes both into the signed string and into the query as AccessID. secretKey is only
	 * ever used as the HMAC key.
	 */
	private String accessId;
	private String secretKey;
	/**
	 * May be null; every catch block then falls back to printStackTrace.
	 */
	protected SuggestionLogger logger;
	
	public static final String SCOPE_PAGE_TO_PAGE = "page_to_page";
	public static final String SCOPE_PAGE_TO_SUBDOMAIN = "page_to_subdomain";
	public static final String SCOPE_PAGE_TO_DOMAIN = "page_to_domain";
	public static final String SCOPE_DOMAIN_TO_DOMAIN = "domain_to_domain";
	
	/**
	 * Single-bit column flags that combineFlags ORs into Cols, SourceCols and LinkCols masks. Some
	 * values appear under more than one name, for example 2 in both COL_FLAG_2 and COL_FLAG_2_B.
	 */
	public static final long COL_FLAG_2 = 2;
	public static final long COL_FLAG_4 = 4;
	
	public static final String EMPTY_STRING = "";
	
	public static final String FILTER_INTERNAL = "internal";
	public static final String FILTER_EXTERNAL = "external";

	public static final String FILTER_NOFOLLOW = "nofollow";
	public static final String FILTER_FOLLOW = "follow";
	public static final String REDIRECT_CODE_301 = "301";
	
	private static final String PHRASE_TO_PAGE = "phrase_to_page";
	private static final String PHRASE_TO_SUBDOMAIN = "phrase_to_subdomain";
	private static final String PHRASE_TO_DOMAIN = "phrase_to_domain";
		
	private static final String TERM_TO_PAGE = "term_to_page";
	private static final String TERM_TO_SUBDOMAIN = "term_to_subdomain";
	private static final String TERM_TO_DOMAIN = "term_to_domain";

	
	private static final long COL_FLAG_2_B  = 2;
	private static final long COL_FLAG_8    = 8;
	private static final long COL_FLAG_16   = 16;
	private static final long COL_FLAG_32    = 32;
	private static final long COL_FLAG_64    = 64;
	private static final long COL_FLAG_128    = 128;
	private static final long COL_FLAG_256    = 256;
	private static final long COL_FLAG_512    = 512;
	private static final long COL_FLAG_1024    = 1024;
	
	public static final String PATH_URL_METRICS = "url-metrics";
	public static final String PATH_LINKS = "links";
	public static final String PATH_ANCHOR_TEXT = "anchor-text";
	public static final String PATH_MOZRANK = "mozrank";
	public static final String PATH_TOP_PAGES = "top-pages";
	
	public static final String PARAM_ACCESS_ID = "AccessID";
	public static final String PARAM_EXPIRES = "Expires";
	public static final String PARAM_SIGNATURE = "Signature";
	public static final String PARAM_COLS = "Cols";
	public static final String PARAM_TARGET_COLS = "TargetCols";
	public static final String PARAM_SOURCE_COLS = "SourceCols";
	public static final String PARAM_SCOPE = "Scope";
	public static final String PARAM_SORT = "Sort";
	public static final String PARAM_LINK_COLS = "LinkCols";
	public static final String PARAM_LIMIT = "Limit";
	public static final String PARAM_OFFSET = "Offset";
	public static final String PARAM_FILTER = "Filter";

	public static final long COL_FLAG_1 = 1;
	public static final long COL_FLAG_4_B = 4;
	public static final long COL_FLAG_16_B = 16;
	public static final long COL_FLAG_32_B = 32;
	public static final long COL_FLAG_1024_B = 1024;
	
	public static final long COL_FLAG_8192 = 8192;
	public static final long COL_FLAG_2048 = 2048;
	public static final long COL_FLAG_16384 = 16384;
	public static final long COL_FLAG_32768 = 32768;
	public static final long COL_FLAG_536870912 = 536870912;
	public static final long COL_FLAG_34359738368 = 34359738368L;
	public static final long COL_FLAG_68719476736 = 68719476736L;
	public static final long COL_FLAG_65536 = 65536;
	public static final long COL_FLAG_131072 = 131072;
	public static final long COL_FLAG_262144 = 262144;
	public static final long COL_FLAG_524288 = 524288;
	public static final long COL_FLAG_4294967296 = 4294967296L;
	public static final long COL_FLAG_8589934592 = 8589934592L;
	
	
	public static final long COL_FLAG_64_B = 64;
	public static final long COL_FLAG_17179869184 =17179869184L;
	


	// keys of the fields in the JSON responses
	public static final String KEY_SOURCE_URL = "luuu";
	public static final String KEY_TARGET_URL = "uu";
	public static final String KEY_PAGE_URL = "upl";
	public static final String KEY_TITLE = "ut";
	public static final String KEY_LINK_TEXT = "lt";
	public static final String KEY_LINK_FLAGS = "lf";
	
	public static final String KEY_UID = "uid";
	public static final String KEY_UMRP = "umrp";
	public static final String KEY_UEID = "ueid";
	public static final String KEY_FMRP = "fmrp";
	public static final String KEY_UPA = "upa";
	public static final String KEY_PDA = "pda";
	public static final String KEY_TITLE_B = "ut";

	public static final String KEY_UIPL = "uipl";
	public static final String KEY_PID = "pid";
	public static final String KEY_UTRP = "utrp";
	public static final String KEY_FTRP = "ftrp";
	public static final String KEY_PTRP = "ptrp";
	public static final String KEY_PMRP = "pmrp";
	public static final String KEY_FUID = "fuid";
	public static final String KEY_PUID = "puid";
	public static final String KEY_FEID = "feid";
	public static final String KEY_FIPL = "fipl";

	/**
	 * MAX_RETRIES limits the retries in fetchUrlMetrics. PAGE_SIZE is the Limit of each paged
	 * request and the step between page offsets. MAX_RESULTS caps how many items the paged getters
	 * gather.
	 */
	protected static final int MAX_RETRIES = 3;
	private static final int PAGE_SIZE = 1000;
	public static final int MAX_RESULTS = 10000;

	public SeoMozClient(String accessId, String secretKey, SuggestionLogger logger)
	{
		this.accessId = accessId;
		this.secretKey = secretKey;
		this.logger = logger;
	}
	
	public UrlMetrics2 getUrlMetrics(String url, HttpAuthHandler auth)
	{
		// Starts with a retry count of 0, which fetchUrlMetrics raises on each retry.
		return fetchUrlMetrics(url,auth,0);
	}
	
	/**
	 * Get info about the specified URL. (e.g. How many links are there to a page, what
	 * number of links point to a page form external domains, the mozRank and pageAuthority)
	 * I/O errors are retried up to MAX_RETRIES times.
	 * 
	 * @param url - the URL about which to get information
	 * @param auth - the HTTP authentication handler
	 * @param retry - the number of retries already made
	 * @return if found - the data about the URL (i.e. mozRank, mozTrust, PageAuthority etc.)
	 *         null otherwise.
	 */
	private UrlMetrics2 fetchUrlMetrics(String url, HttpAuthHandler auth, int retry) 
	{
		String results = null;
		try 
		{
			HashMap other = new HashMap();
			// requested metric columns
			long fields = combineFlags( 	COL_FLAG_1,
											COL_FLAG_4,
											COL_FLAG_32,
										    COL_FLAG_2048,
										    COL_FLAG_16384,
										    COL_FLAG_32768,
										    COL_FLAG_68719476736,
										    COL_FLAG_34359738368,
										    COL_FLAG_1024_B,
										    COL_FLAG_8192,
											COL_FLAG_65536,
											COL_FLAG_131072,
											COL_FLAG_262144,
											COL_FLAG_524288,
											COL_FLAG_4294967296,
											COL_FLAG_8589934592,
											COL_FLAG_64_B,
										    COL_FLAG_17179869184
											
						);
			
			other.put(PARAM_COLS, "" + fields );
			// fetchUrlMetricsJson only builds the signed request URL; the HTTP call happens in
			// fetchUrlText.
			String jsonData = fetchUrlMetricsJson(url, other);
			results = fetchUrlText(jsonData,auth);
			JSONObject jSearchResults;
			// The seven values read before the inner try are required. A missing one throws
			// JSONException, which is not an IOException, so the outer catch logs it and returns
			// null without retrying.
			jSearchResults = new JSONObject(results);
			double mozRank = jSearchResults.getDouble(KEY_FMRP);
			double umrp = jSearchResults.getDouble(KEY_UMRP);
			double pda = jSearchResults.getDouble(KEY_PDA); // domain authority
			double pageAuthority = jSearchResults.getDouble(KEY_UPA);			
			int totalLinks = jSearchResults.getInt(KEY_UID); 
			int externalLinks = jSearchResults.getInt(KEY_UEID);
			String title = jSearchResults.getString(KEY_TITLE_B);
			UrlMetrics2 metrics = null;
			// The extended values are optional. If any one is missing or of the wrong type, all of
			// them are dropped and the short constructor fills those fields with
			// UrlMetrics2.UNSET.
			try{
				
				int pageLinkingRootDomains = jSearchResults.getInt(KEY_UIPL);
				
				int linkingRootDomains = jSearchResults.getInt(KEY_PID);
				double rootDomainMozRank = jSearchResults.getDouble(KEY_PMRP);
				double mozTrust = jSearchResults.getDouble(KEY_UTRP);
				double subdomainMozTrust = jSearchResults.getDouble(KEY_FTRP);
				double rootDomainMozTrust = jSearchResults.getDouble(KEY_PTRP);
				int subdomainLinks = jSearchResults.getInt(KEY_FUID);
				int linksToRootDomain = jSearchResults.getInt(KEY_PUID);
				int subdomainExternalLinks = jSearchResults.getInt(KEY_FEID);
				int subdomainLinkingRootDomains = jSearchResults.getInt(KEY_FIPL);

				// Arguments are positional: the fmrp value goes into the first parameter, umrp
				// into the second and the ut title into the third.
				metrics = new UrlMetrics2(mozRank, umrp,title, totalLinks, 
						externalLinks, pageAuthority,
						pda, pageLinkingRootDomains,	linkingRootDomains, 
						rootDomainMozRank, mozTrust, subdomainMozTrust, rootDomainMozTrust, 
						subdomainLinks, linksToRootDomain, subdomainExternalLinks, subdomainLinkingRootDomains);
			}catch(Exception e)
			{
				metrics = new UrlMetrics2(mozRank, umrp,title, totalLinks, 
						externalLinks, pageAuthority,pda);
			}
			return metrics;
		} catch (Exception e) {
			if (logger != null)
				logger.log(Level.INFO, "Unable to retrieve SEOMoz URLMetrics for "
								+ url + ". Retry=" + retry + " API Response: " + results, e);

			else
				e.printStackTrace();

			// Only I/O failures are retried, after a 10 second pause. With MAX_RETRIES 3, calls
			// run with retry 0, 1, 2 and 3, so at most four attempts are made; a failure at retry
			// 3 returns null. An interrupt only ends the pause early.
			if (e instanceof IOException && retry < MAX_RETRIES) {
				try
				{
					Thread.sleep(10000);
				} catch (InterruptedException e1)
				{

				}
				return fetchUrlMetrics(url, auth, retry + 1);
			}
			return null;
		}
	}
	
	/**
	 * Builds the signed url-metrics request URL for the given URL.
	 * 
	 * @param url - the URL to get metrics for
	 * @param params - extra query parameters
	 * @return the request URL
	 * @throws Exception
	 */
	public String fetchUrlMetricsJson(String url, HashMap params) throws Exception {
		// Expiry is in Unix seconds, 300 seconds ahead. The signed string is accessId, a newline,
		// then that number, and the same expires value must also go into the URL.
		long expires = (System.currentTimeMillis() / 1000) + 300;
		String signature = HmacSigner.sign(accessId + "\n" + expires, secretKey);
		int idx = url.indexOf("://");
		if (idx != -1)
			url = url.substring(idx + 3);
		return buildSignedUrl(PATH_URL_METRICS, url, expires, signature, params);
	}

	public String fetchPageLinksJson(String url, int page) throws Exception 
	{
		// Fixed to page-to-page scope with the external filter.
		return buildPageLinksRequest(url, page, SCOPE_PAGE_TO_PAGE, FILTER_EXTERNAL);
	}

	private String buildPageLinksRequest(String url, int page, String scope, String filter) throws Exception 
	{
		HashMap other = new HashMap();
		other.put(PARAM_SCOPE, scope);
		other.put(PARAM_SORT, "page_authority");
		// Page-level source columns (1|4|34359738368|68719476736). LinkCols is 2|4 = 6.
		long cols = combineFlags( COL_FLAG_1,
								COL_FLAG_4_B,
								COL_FLAG_34359738368,
								COL_FLAG_68719476736
				);
		other.put(PARAM_SOURCE_COLS, Long.toString(cols));
		long cols2 = combineFlags( COL_FLAG_2,
								COL_FLAG_4
				);
		other.put(PARAM_LINK_COLS, Long.toString(cols2));
		other.put(PARAM_LIMIT, Integer.toString(PAGE_SIZE));
		// Offset is PAGE_SIZE times page, so page 0 starts at 0 and page 3 at 3000.
		other.put(PARAM_OFFSET, Integer.toString(PAGE_SIZE * page));
		other.put(PARAM_FILTER, filter);
		other.put(PARAM_TARGET_COLS, "4");
		long expires = (System.currentTimeMillis() / 1000) + 300;
		String signature = HmacSigner.sign(accessId + "\n" + expires, secretKey);
		return buildSignedUrl(PATH_LINKS, url, expires, signature, other);
	}

	/**
	 * Same request shape as buildPageLinksRequest but sorted by domain_authority, with a smaller
	 * source column mask of 1|16|68719476736.
	 */
	private String buildDomainLinksRequest(String url, int page, String scope, String filter) throws Exception
	{
		HashMap other = new HashMap();
		other.put(PARAM_SCOPE, scope);
		other.put(PARAM_SORT, "domain_authority");
		long cols = combineFlags( COL_FLAG_1,
								COL_FLAG_16_B,
								COL_FLAG_68719476736
				);
		other.put(PARAM_SOURCE_COLS, Long.toString(cols));
		long cols2 = combineFlags( COL_FLAG_2,
								COL_FLAG_4
				);
		other.put(PARAM_LINK_COLS, Long.toString(cols2));
		other.put(PARAM_LIMIT, Integer.toString(PAGE_SIZE));
		other.put(PARAM_OFFSET, Integer.toString(PAGE_SIZE * page));
		other.put(PARAM_FILTER, filter);
		other.put(PARAM_TARGET_COLS, "4");
		long expires = (System.currentTimeMillis() / 1000) + 300;
		String signature = HmacSigner.sign(accessId + "\n" + expires, secretKey);
		return buildSignedUrl(PATH_LINKS, url, expires, signature, other);
	}

	public String fetchPhraseJson(String url) throws Exception {
		return fetchPhrasePageJson(url, 0);

	}

	/**
	 * Requests only the first page of anchor text for the given scope. A null scope falls back to
	 * phrase_to_page in buildPhraseRequest.
	 */
	public String fetchScopedPhraseJson(String url, String scope) throws Exception {
		return buildPhraseRequest(url, 0, scope);
		
	}
	public String fetchPhrasePageJson(String url, int page) throws Exception {
		return buildPhraseRequest(url, page,PHRASE_TO_PAGE);
	}

	public String buildPhraseRequest(String url, int page, String scope) throws Exception {
		if (scope == null)
			scope = PHRASE_TO_PAGE;
		HashMap other = new HashMap();
		other.put(PARAM_SCOPE, scope);
		other.put(PARAM_SORT, "domains_linking_page");
		other.put(PARAM_LIMIT, Integer.toString(PAGE_SIZE));
		other.put(PARAM_OFFSET, Integer.toString(PAGE_SIZE * page));
		// The mask ORs nine single bits: 2+8+16+32+64+128+256+512+1024 gives Cols=2042.
		other.put(PARAM_COLS, Long.toString(combineFlags(COL_FLAG_2_B, 
					COL_FLAG_8, COL_FLAG_16, COL_FLAG_32, COL_FLAG_64,
					COL_FLAG_128,COL_FLAG_256,COL_FLAG_512,COL_FLAG_1024)) );
		long expires = (System.currentTimeMillis() / 1000) + 300;
		String signature = HmacSigner.sign(accessId + "\n" + expires, secretKey);
		return buildSignedUrl(PATH_ANCHOR_TEXT, url, expires, signature, other);
	}

	
	/**
	 * Helper function to combine multiple Cols parameters.
	 * 
	 * @param values - the parameters to or together.
	 * @return the result.
	 */
	private long combineFlags(long ... values )
	{
		// A null array gives 0, and so does a call with no arguments, because the loop never runs.
		if(values == null)
			return 0;
		
		long result = 0;
	
		for(long currVal : values )
			result = result | currVal;
		
		return result;	
	}

	/**
	 * Builds the request URL for the top 1000 pages of a site.
	 * 
	 * @param url - the site
	 * @return the request URL
	 * @throws Exception
	 */
	public String fetchTopPagesJson(String url) throws Exception {
		// A single request with fixed Limit 1000 and Offset 0. Unlike the paged getters, it never
		// asks for later pages.
		HashMap other = new HashMap();
		other.put(PARAM_COLS, "4"); 
		other.put(PARAM_LIMIT, "1000");
		other.put(PARAM_OFFSET,"0");
		
		long expires = (System.currentTimeMillis() / 1000) + 300;
		String signature = HmacSigner.sign(accessId + "\n" + expires, secretKey);
		return buildSignedUrl(PATH_TOP_PAGES, url, expires, signature, other);
	}

	public AnchorTextList getPhraseAnchorTexts(String url, HttpAuthHandler auth) 
	{
		return getAnchorTexts(url,auth,PHRASE_TO_PAGE);
	}

	public AnchorTextList getAnchorTexts(String url, HttpAuthHandler auth, String scope) 
	{
		// The scheme is stripped once, and the same url is then used for every page.
		int idx = url.indexOf("://");
		if (idx != -1)
			url = url.substring(idx + 3);
		int pageNr = 0;
		AnchorTextList result = new AnchorTextList();
		try 
		{
			// Stops when a page adds no entries or once 10000 entries are held. A partial page
			// still leads to one more request, and only an empty one ends the loop.
			while (result.size() < MAX_RESULTS) 
			{
				// pageNr++ is a post-increment, so the first request asks for page 0.
				String jsonPage = fetchUrlText(buildPhraseRequest(url, pageNr++,scope),auth);
				int added = result.parseEntries(jsonPage);
				if (added == 0)
					break;

			}

			return result;
		} catch (Exception e) 
		{
			if (logger != null)
				logger.log(Level.INFO, "Unable to retrieve SEOMoz Anchor Text for " + url, e);
			else
				e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike getAnchorTexts, the url is passed on with any scheme prefix still in place.
	 */
	public ArrayList getLinks(String url, String scope, String filter, HttpAuthHandler auth) 
	{
		int pageNr = 0;
		ArrayList result = new ArrayList();
		try 
		{
			while (result.size() < MAX_RESULTS) 
			{
				String jsonPage = fetchUrlText(buildPageLinksRequest(url, pageNr++, scope, filter),auth);
				int added = parseLinksInto(result, jsonPage);
				if (added == 0)
					break;
			}

			return result;
		} catch (Exception e) 
		{
			if (logger != null)
				logger.log(Level.INFO, "Unable to retrieve SEOMoz Links for " + url, e);
			else
				e.printStackTrace();
		}
		return null;
	}

	public ArrayList getAllLinks(String url, String scope, String filter,
			HttpAuthHandler auth) 
	{
		int pageNr = 0;
		ArrayList result = new ArrayList();
		try {
			while (result.size() < MAX_RESULTS) {
				String jsonPage = fetchUrlText(buildDomainLinksRequest(url,	pageNr++, scope, filter), auth);
				// Each raw JSON page is also written to standard output.
				System.out.println(jsonPage);
				int added = parseLinksInto(result, jsonPage);
				if (added == 0)
					break;
			}

			return result;
		} catch (Exception e) {
			if (logger != null)
				logger.log(Level.INFO, "Unable to retrieve SEOMoz Links for " + url, e);
			else
				e.printStackTrace();
		}
		return null;
	}

	private ArrayList getTopPageLinks(String url, HttpAuthHandler auth)
	{
		try 
		{
			String linksJson = fetchTopPagesJson(url);
			String jsonPage = fetchUrlText(linksJson,auth);
			// One request only, so at most the 1000 results of that single page are returned.
			return parseLinks(jsonPage);
		} 
		catch (Exception e) 
		{
			if (logger != null)
				logger.log(Level.INFO, "Unable to retrieve SEOMoz Links for " + url, e);
			else
				e.printStackTrace();
		}
		return null;
	}

	public ArrayList parseLinks(String jsonPage) throws Exception 
	{
		ArrayList result = new ArrayList();
		parseLinksInto(result, jsonPage);
		return result;
	}

	public int parseLinksInto(ArrayList result, String jsonPage)throws Exception
	{
		// A null list returns 0 before the page is parsed.
		if (result == null)
			return 0;
		// A body that is not a JSON array throws here. The paged getters then drop everything they
		// have gathered and return null.
		JSONArray jArray = new JSONArray(jsonPage);

		int parsed = 0;
		for (int i = 0; i < jArray.length(); i++)
		{
			JSONObject jMap = (JSONObject) jArray.get(i);
			try
			{
				String targetUrl = null;
				int pa = -1;
				// When uu is null, the target comes from upl and page authority stays -1.
				// Otherwise the target is uu and page authority is read from upa.
				if(jMap.isNull(KEY_TARGET_URL))
				{
					targetUrl = jMap.getString(KEY_PAGE_URL);
				}
				else
				{
					targetUrl = jMap.getString(KEY_TARGET_URL);
					pa = jMap.getInt(KEY_UPA);
				}
				BacklinkInfo info = new BacklinkInfo(jMap.getString(KEY_SOURCE_URL), targetUrl, jMap.getString(KEY_TITLE), jMap.getString(KEY_LINK_TEXT), pa,  jMap.getInt(KEY_PDA), jMap.getInt(KEY_LINK_FLAGS));
				result.add(info);
			} catch (JSONException e) {
				e.printStackTrace();
				result.add(new BacklinkInfo(jMap.getString(KEY_SOURCE_URL),jMap.getString(KEY_TARGET_URL),"","",0,0,0));
			}
			// Fallback entries count as parsed, so a page that only yields fallbacks still keeps
			// the paged loops going.
			parsed++;
		}
		return parsed;
	}

	public String fetchUrlText(String url, HttpAuthHandler auth) 
		throws Exception 
	{
			BufferedReader br = null;
			URL feedUrl = new URL(url);
			// The same fixed browser User-Agent string and UTF-8 charset are used for every
			// request.
			br = HttpUtil.fetchReaderWithAgent(feedUrl, 60000, 1, 
					"UTF-8", auth,
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
			String line;
			StringBuffer buff = new StringBuffer();
			// Lines are joined with no separator, so line breaks in the response are dropped. This
			// is harmless inside JSON whitespace.
			while ((line = br.readLine()) != null)
				buff.append(line);
			br.close();
			return buff.toString();
	}

	public String buildSignedUrl(String path, String url, long expires,	String signature, HashMap otherParams) throws Exception
	{
		StringBuffer sb = new StringBuffer("http://lsapi.seomoz.com/linkscape/");
		// The target goes into the path URL-encoded. The signature is URL-encoded because Base64
		// output can contain '+', '/' and '='.
		sb.append(path).append("/").append(URLEncoder.encode(url, "UTF-8"))
				.append("?");
		sb.append(PARAM_ACCESS_ID).append("=").append(accessId).append("&")
				.append(PARAM_EXPIRES).append("=").append(expires).append("&")
				.append(PARAM_SIGNATURE).append("=").append(URLEncoder.encode(signature, "UTF-8"));
		if (otherParams != null)
		{
			// Extra parameters are appended without encoding, in HashMap order, which is not
			// defined, so their order in the URL can vary between calls.
			for (Iterator iter = otherParams.keySet().iterator(); iter
					.hasNext();)
			{
				String key = (String) iter.next();
				String val = (String) otherParams.get(key);
				sb.append("&").append(key).append("=").append(val);
			}
		}
		return sb.toString();
	}
	
	public static void main(String[] args) throws Exception
	{
		// Runs an anchor-text request, a URL metrics request and a links request against the live
		// API, using the credentials returned by KeywordOptimizationItem and no HTTP auth, and
		// prints the results.
		String url = "www.alexa.com";
		SeoMozClient cli = new SeoMozClient(KeywordOptimizationItem.getBuildId(),KeywordOptimizationItem.getBuildHash(),null);
		
		AnchorTextList anchors = cli.getPhraseAnchorTexts(url, null);
		if(anchors != null)
			System.out.println(anchors.size());

		UrlMetrics2 metrics = cli.getUrlMetrics(url,(HttpAuthHandler) null);
		System.out.println(url);
		System.out.println(metrics);
		ArrayList links = cli.getLinks("www.sample-site.example",SCOPE_PAGE_TO_PAGE, FILTER_EXTERNAL, null);
		System.out.println(links.size());
	
	}
}
