package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.AbstractJulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextUtils;
import com.evdevel.util.UrlNormalizer;
import com.evdevel.util.UrlParser;
import com.evdevel.util.suggestions.SuggestionLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Gathers and analyzes the terms of a single page.
 */
public class PageAnalyzer {

	private StringBuffer contentText = new StringBuffer();
	
	private static final String IMG_ALT_OR_OBJECT_REGEX = 
		"(?:(?:<img.*?alt\\s*=\\s*\"|<object.*?>)\\s*(.*?)\\s*(?:\"|</object>))|(?:(?:<img.*?alt\\s*=\\s*')\\s*(.*?)\\s*')";
	private static final String LINK_REGEX = "<a.*?href(.*?)(?:</a>|<a|</html>)";	
	private static final String ATTRIBUTE_VALUE_REGEX = "(?:\\s*=\\s*(?:\"|')(.*?)\\s*(?:'|\"))|(?:\\s*=\\s*(.*?)\\s*(?:\\s+|>))";
	private static final String TITLE_REGEX = "<title[^>]*?>(.*?)</title>";
	private static final String TAG_CONTENT_REGEX = ">(.*)";
	
	private static final Pattern ROBOTS_META_PATTERN =
		Pattern.compile("<meta\\s+name\\s*=\\s*\"robots\"(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	public static final Pattern TITLE_PATTERN =
		Pattern.compile(TITLE_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	public static final Pattern LINK_PATTERN =
		Pattern.compile(LINK_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	public static final Pattern ATTRIBUTE_VALUE_PATTERN =
		Pattern.compile(ATTRIBUTE_VALUE_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	public static final Pattern IMG_OR_OBJECT_ALT_PATTERN =
		Pattern.compile(IMG_ALT_OR_OBJECT_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	public static final Pattern TAG_CONTENT_PATTERN =
		Pattern.compile(TAG_CONTENT_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static final Pattern IMG_ALT_PATTERN = 
		Pattern.compile("<img\\s+.*?alt\\s*=\\s*\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static final Pattern HEADING_PATTERN =
		Pattern.compile("<h[1-6](?:\\s[^>]*)?>(.*?)</h[1-6]\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
	 * The file to read
	 */
	private File file = null;

	/*
	 * Maximum length of an ngram (for example: "apache mod_ssl" has an ngram
	 * length of 2.
	 */
	private int maxPhraseLength;

    /*
    * Index of the gathered referrer
    *
    * */
    private int index;

    /**
     * The gathered referrer for which we are parsing the page
     */
    private final String referrerId;

    /**
	 * The URL parser for the referrer.
	 */
	private UrlParser urlParser ;

	/**
	 * Domain of the URL being parsed
	 */
	private String domain ;

	/**
	 * Page word count
	 */
	private int wordCount ;

	/**
	 * Page link count
	 */
	private int linkCount ;

    /**
	 * Bytes read from the page, that will be used for analysis purposes
     */
    private ByteBuffer pageBytes ;

	/**
	 * Show that it is running or not.
	 */
    protected boolean running = false;

	/**
	 * The default size of the page buffer.
	 */
	private static final int PAGE_BUFFER_SIZE = 30 * 1024; // K for kilobyte

	/**
	 * The default number of bytes to read.
	 */
	private static final int READ_BUFFER_SIZE = 4140;

    /**
     * Locale specific messages
     */
    private ResourceBundle messages;

	/**
	 * Resource logger for the class.
	 */
	private SuggestionLogger logger;

	private int expectedBytes = PAGE_BUFFER_SIZE;

	// A running number of bytes added to the buffer.
	private int bufferedBytes = 0;

	// HashMaps of Strings to ScoreFormats from each parse area
	private HashMap bodyTerms ;
	private HashMap contentTerms ;
	private HashMap titleTerms ;
	private HashMap altTerms ;
	private HashMap keywordTerms ;
	private HashMap descriptionTerms ;
	private HashMap headingTerms ;

	/**
	 * Page title
	 */
	private String title ;

	/**
	 * Is title valid
	 */
	private boolean titleValid ;

	/**
	 * true if the robots meta tag contains "nofollow"
	 */
	private boolean nofollow ;

	/**
	 * The total bytes read
	 */
	private int totalBytesRead ;

	/**
	 * The charset used to read the page
	 */
	private String charset ;

	/**
	 * Tree depth for the URL
	 */
	private int depth ;

	/**
	 * Store value for description keyword term
	 */
	private String description ;

	/**
	 * Store value for author keyword term
	 */
	private String author ;

	/**
	 * Store value for the meta keywords
	 */
	private String keywords ;

	/**
	 * Store value for robots keyword term
	 */
	private String robots ;

    /**
     * Julian date of page load
     */
    private int julianDay = -1;


	/*
	* Common words skipped when collecting terms.
	*/
	private static final HashSet STOP_WORDS = createStopWords();


	/**
	 * Matching status:
	 * MATCH_FOUND = match done
	 * MATCH_FAILED= match failed
	 * MATCH_ABSENT = keyword absent from the first level keywords
	 * MATCH_ABSENT_OTHER = keyword absent from the other level keywords
	 */
	public static final int  MATCH_FOUND		= 0;
	public static final int  MATCH_FAILED	  = 1;
	public static final int  MATCH_ABSENT	  = 2;
	public static final int  MATCH_ABSENT_OTHER = 3;

	private static final String SENTENCE_SEPARATOR = ". " ;

	/**
	 * Constructor for PageAnalyzer.
	 *
	 * @param file         File
	 * @param maxPhraseLength int
	 * @param logger       SuggestionLogger
	 */
	public PageAnalyzer(File file,
                        String gatheredReferrerId,
                        int index,
                        int maxPhraseLength,
                        SuggestionLogger logger,
                        ResourceBundle messages) throws Exception {
		this.file = file;
		this.maxPhraseLength = maxPhraseLength;
        this.index = index;
		this.referrerId = gatheredReferrerId;

		this.logger = logger;
		this.messages = messages;

		try {
			int protocolDelim = this.referrerId.indexOf("://");
			// Dotless hosts are allowed when there is no "://" or when it comes after position 6,
			// meaning the text before it is longer than "https".
			boolean allowDotlessHosts = ((protocolDelim == -1) || (protocolDelim > 6));

            urlParser = new UrlParser(this.referrerId, allowDotlessHosts);
		} catch (Exception e) {
			throw e;
		}
		domain = UrlNormalizer.extractDomain(gatheredReferrerId);
		bodyTerms = new HashMap();
		contentTerms = new HashMap();
		titleTerms = new HashMap();
		altTerms = new HashMap();
		keywordTerms = new HashMap();
		descriptionTerms = new HashMap();
		headingTerms = new HashMap();
		// Starts at zero; readChunk adds the bytes it reads.
		totalBytesRead = 0;
	}

    /**
	 * Stashes the file contents in an internal ByteBuffer and analyzes them
	 *
     */
	public void parse() {
		pageBytes = ByteBuffer.allocate(PageAnalyzer.PAGE_BUFFER_SIZE);
		byte[] readBuffer = new byte[READ_BUFFER_SIZE];

		String url = urlParser.getUrl();

		if (urlParser.getHost() == null) {
			logger.log(Level.INFO, "Run failed to retrieve referrer domain for gathered referrer URL: " + url, null);
		}

		int readLength;

		// files are read as GZIP first, then as plain files
		try {
			// The GZIP constructor reads the header at once, so a plain file makes it throw here
			// and the file is reopened as an ordinary stream.
			if (null == inputStream) {
				FileInputStream fileStream = new FileInputStream(file);
				try {
					inputStream = new GZIPInputStream(fileStream);
				} catch (Exception e) {
					closeQuietly(fileStream);
					inputStream = new FileInputStream(file);
				}
			}

    		// Reads 4140-byte chunks until readChunk stops returning MATCH_ABSENT; both end of
    		// stream (MATCH_FOUND) and an IOException (MATCH_FAILED) end the loop, so a failed
    		// read still goes on to decode whatever bytes were buffered.
    		do {
				if (null == inputStream) {
					return;
				}
				try {
	    			readLength = readChunk(inputStream, readBuffer);
				} catch (Exception e) {
					throw e;
				}
			} while (MATCH_ABSENT == readLength);

			closeQuietly(inputStream);

            // copy contents into a string buffer and strip out tags
            StringBuffer buffer = null;

			// With no known charset the page is decoded twice: first as UTF-8 so detectCharset can
			// search the markup, then again in the charset that was detected.
			if (charset == null) {
				try {
					// Of course we want to try and read as UTF-8
					buffer = decode(pageBytes, "UTF-8");

					// See if we should have read it in something else
					charset = UrlNormalizer.detectCharset(buffer);
					// Now read the page, possibly in a different character set
					buffer =  decode(pageBytes, charset);
				} catch (UnsupportedEncodingException e) {
					logger.log(Level.FINE, LocalizedStrings.format(messages,
							"unenc", charset, url), e);
				}
			} else {
				try {
					// Use the charset
					buffer = decode(pageBytes, charset);
				} catch (UnsupportedEncodingException e) {
					logger.log(Level.FINE, LocalizedStrings.format(messages,
									"unenc", charset, url), e);
					// in case the charset is not supported 
					buffer = decode(pageBytes, "UTF-8");
				}					
			}

			try {					
				// get description
				description = UrlNormalizer.getMetaContent("description", buffer.toString());
				if (description != null) {
					description = UrlNormalizer.clean(description);
				}
				// get keywords
				keywords = UrlNormalizer.getMetaContent("keywords", buffer.toString());
				if (keywords != null) {
					keywords = UrlNormalizer.clean(keywords);
				}
				// get author
				author = UrlNormalizer.getMetaContent("author", buffer.toString());
				if (author != null) {
					author = UrlNormalizer.clean(author);
				}
				// get robots
				robots = UrlNormalizer.getMetaContent("robots", buffer.toString());
				if (robots != null) {
					robots = UrlNormalizer.clean(robots);
				}
                // analyze the contents
                analyzeContent(buffer);
			} catch (Throwable t) {
				logger.log(Level.INFO, "Failed to parse page " + url, t);
			}                    
		} catch (Throwable t) {
			logger.log(Level.INFO, "Could not parse page " + file.getAbsolutePath(), t);
		}
		
		closeQuietly(inputStream);
	}

	/**
	 * The input stream of the page file.
	 */
	private InputStream inputStream = null;

	public void stop() {
		running = false;
	}
	
	public void setRunning(boolean specifyRunning) {
		running = specifyRunning;
	}

	private void closeQuietly(InputStream is) {
		try {
			if (is != null) is.close();
		}
		catch (IOException e) {
			// do nothing
		}
	}

	/**
	 * Reads a chunk of input from the supplied inputStream and sets the buffer.
	 * @param inputStream
	 * @param readBuffer
	 * @return MATCH_ABSENT if there was more data to read, MATCH_FOUND if none, MATCH_FAILED if error happened.
     */
	private int readChunk(InputStream inputStream,
	              byte[] readBuffer) {
		try {
			int readBytes = inputStream.read(readBuffer, 0, readBuffer.length);

			// finished reading
			if (readBytes < 0) {
				// At end of stream, expectedBytes is set to the number of bytes actually buffered.
				// Both branches return MATCH_FOUND.
				if (bufferedBytes == 0) {
					return PageAnalyzer.MATCH_FOUND;
				} else {
					// remember the size actually read
					if (bufferedBytes != expectedBytes) {
						expectedBytes = bufferedBytes;
					}
					return PageAnalyzer.MATCH_FOUND;
				}
			} else {
                // copy the last read input into the bytebuffer used for analysis
                try {
                    // Grows the buffer by PAGE_BUFFER_SIZE whenever the next chunk would not fit.
                    // For example, 30720 bytes already buffered plus a 4140-byte read becomes a
                    // 61440-byte buffer, and only the first bufferedBytes are copied over.
                    if (pageBytes.array().length < bufferedBytes + readBytes) {
                        // there are more bytes to read so, increase the size of the byte buffer
                        ByteBuffer larger = ByteBuffer.allocate(pageBytes.array().length + PAGE_BUFFER_SIZE);
                        larger.put(pageBytes.array(), 0, bufferedBytes);
                        pageBytes = larger;
                    }
                    pageBytes.put(readBuffer, 0, readBytes);
                } catch (Exception e) {
                    logger.log(Level.INFO,
						"Exception while reading page byte buffer for gathered referrer ID:" + referrerId, e);
                }

				// totalBytesRead counts the bytes read from the stream, uncompressed for a GZIP file.
				totalBytesRead += readBytes;
				bufferedBytes += readBytes;

				return PageAnalyzer.MATCH_ABSENT;
			}
		} catch (IOException ie) {
			logger.log(Level.FINE,
					"IOException reading file:" + file.getAbsolutePath(),
					ie);
			return PageAnalyzer.MATCH_FAILED;
		}
	}


	/**
	 * Analyze the web page content
	 *
	 * @param buffer StringBuffer
	 * @throws Throwable
	 */
    @SuppressWarnings("unchecked")
	protected void analyzeContent(StringBuffer buffer) throws Throwable {

		// Uses the raw buffer, not the cleaned content. Only the first robots meta tag with a
		// double-quoted name is checked, and the "nofollow" test is case-sensitive.
		nofollow = hasNofollow(buffer);

		// get the page title
		Matcher matcher = TITLE_PATTERN.matcher(buffer);
		if (matcher.find()) {
			title = matcher.group(1) ;
			if (title != null) {
				titleValid = UrlNormalizer.isValidTitle(title);	
				title = UrlNormalizer.clean(title);
				// normalize spaces: replace any number of \s with ' '
				title = title.replaceAll("\\s+", " ");
			}
		}

		String content = UrlNormalizer.clean(UrlNormalizer.prepareHtml(buffer.toString()));

		matcher = LINK_PATTERN.matcher(content);
		int start = 0 ;
		while (matcher.find(start)) {
			String m = matcher.group(1);
			// Restarts the search 3 characters before the match end, so a closing "<a" or similar
			// delimiter that ended this link can also begin the next link match.
			start = matcher.end() - 3;
			if (m == null || m.length() == 0)
				continue;
			addLink(m);
		}

		String text = UrlNormalizer.replaceTags(
				UrlNormalizer.removeComments(UrlNormalizer.decodeText(UrlNormalizer.removeStyles(
                        UrlNormalizer.removeScripts(content)))),
				" ");
		text = TextUtils.stripSymbols(text, false);

		// get all image alts
		StringBuffer alts = new StringBuffer();
		matcher = IMG_ALT_PATTERN.matcher(content);
		start = 0 ;
		while (matcher.find(start)) {
			String m = matcher.group(1);
			start = matcher.end() ;
			if (m == null || m.length() == 0)
				continue;
			alts.append(m);
			alts.append(SENTENCE_SEPARATOR);
		}
		
		// get element content from headings: h1, h2, h3 ... hn
		matcher = HEADING_PATTERN.matcher(content);
		StringBuffer headingBuffer = new StringBuffer();
		start = 0 ;
		while (matcher.find(start)) {
			String m = matcher.group(1);
			start = matcher.end() ;
			if (m == null || m.length() == 0) 
				continue ;
			// replace all HTML entities
			m = UrlNormalizer.replaceEntities(m);
			headingBuffer.append(m);
			headingBuffer.append(SENTENCE_SEPARATOR);
		}
		addTerms(headingBuffer.toString(), headingTerms);

		wordCount = TextUtils.countWords(text);
		// contentText holds the anchor text collected by addLink during the link loop above, so
		// this has to run after that loop.
		addTerms(contentText.toString(), contentTerms);
		addTerms(text, bodyTerms);
		if (title != null)
			addTerms(title.replaceAll("[.]", " "), titleTerms); // replace any "." with " ", so that the title is considered as a single <term, hit>
		if (keywords != null)
			addTerms(keywords, keywordTerms);
		if (description != null)
			addTerms(description, descriptionTerms);
		addTerms(alts.toString(), altTerms);
	}

	private String normalizeText(String text) {
		return TextUtils.stripSymbols(text, true);
	}

	private static boolean hasNofollow(StringBuffer buffer) {
		boolean ret = false;
		Matcher matcher = ROBOTS_META_PATTERN.matcher(buffer);
		if (matcher.find()) {
			String robots = matcher.group(1);

			if (robots.indexOf("nofollow") != -1) {
				ret = true;
			}
		}
		return ret;
	}


	private void addLink(String link) {
		/*
		assuming the following text has been passed:
		href="see this "> see <this/>, <i>it's easy!</i>
		this method tries to isolate the text between <a> and some sort of </a>:
		see this
		it strips the values of href
		n.b. it does not make the difference between </a> and <a
		*/
		String href = null;
		Matcher matcher = ATTRIBUTE_VALUE_PATTERN.matcher(link);
		if (matcher.find()) {
			href = matcher.group(1);
			if (null == href || href.length() == 0) {
				href = matcher.group(2);
			}
		}

		if (href != null) {
			href = href.trim();
		}

		if (null == href || href.length() == 0) {
			return;
		}

		linkCount++;

		link = link.replaceAll("\\s+", " ");
		// Remove everything between <object> and </object> tags.
		int objectStart;
		int objectEnd;
		while (true) {
			objectStart = link.toLowerCase().indexOf("<object") ;
			if (objectStart == -1)
				break ;

			objectEnd = link.toLowerCase().indexOf("</object>", objectStart);

			if (objectEnd == -1)
				break ;
			
			// Cuts each object element out of the link text. The 9 is the length of "</object>".
			// The loop stops as soon as either tag is missing, so an unclosed object is left in
			// place.
			link = link.substring(0, objectStart) + link.substring(objectEnd + 9) ;
		}
		link = link.replaceAll("<.*?>", "");

		// After the inner tags are removed, the text after the first ">" (the end of the a tag) is
		// the visible anchor text.
		Matcher m = TAG_CONTENT_PATTERN.matcher(link);
        String tagValue = "";  
     
        if (m.find())
			tagValue = m.group(1).trim(); // this is the string after tags
        
		tagValue = UrlNormalizer.clean(tagValue).replaceAll("\\s+", " ");

		contentText.append(tagValue);
		contentText.append(SENTENCE_SEPARATOR);

	}

	@SuppressWarnings("unchecked")
	private void addTerms(String search,
					  HashMap searchMap) {
		if (search == null) {
			return;
		}
		
		String decode = UrlNormalizer.clean(UrlNormalizer.decodeText(search));

		// first, count total hits for sentences
		String[] sentences = decode.split("([.][.]+|[.]\\s+|[?]|[!])");

		String sentence;
		if (sentences != null && sentences.length > 0) {
            for (int i = 0; i < sentences.length; i++) {
                sentence = sentences[i].trim().replaceAll("\\s+", " "); // normalize spaces
                if (0 == sentence.length()) {
                    continue;
                }
                // Whole sentences are keyed with a trailing "*" so they can never collide with a
                // word or n-gram key of the same text.
                String sentenceKey = sentence + "*"; // sentences are marked with a trailing * (asterisk)
                int increment = TextUtils.countWords(sentence);

                ScoreFormat scoreFormat = (ScoreFormat) searchMap.get(sentenceKey);
                if (null == scoreFormat) {
                    // builds the scoreformat instance
                    scoreFormat = new ScoreFormat(sentence, 1, -1.0, increment, -1, true);
                    searchMap.put(sentenceKey, scoreFormat);
                } else {
                    scoreFormat.add();
                }
            }

            // n-grams
            for (int i = 0; i < sentences.length; i++) {
                sentence = sentences[i].trim();
                addNgrams(sentence, searchMap);
            }
		}

		// loop through all the terms to get the score
		int totalWords = TextUtils.countWords(decode);
        for (Iterator iterator = searchMap.values().iterator(); iterator.hasNext();) {
            ScoreFormat scoreFormat = (ScoreFormat) iterator.next();
            // score = count * wordCount / totalWords. For example, a 2-word phrase seen 3 times in
            // 60 words scores 3 / (60 / 2) = 0.1. This runs over the whole map on every call, so
            // entries from earlier calls are rescored against this text's word count.
            scoreFormat.setScore(scoreFormat.getCount()
                    / ((double) totalWords / (double) scoreFormat.getWordCount()));
        }

	}

	@SuppressWarnings("unchecked")
	private void addNgrams(String sentence,
					   HashMap searchMap) {

		String[] words;
		String word;
		int k;
		boolean baseState = false ;

		sentence = normalizeText(UrlNormalizer.removePunctuation(sentence));
        // normalize spaces
        sentence = sentence.replaceAll("\\s+", " ");
        words = sentence.split("\\s+");

        if (words != null && words.length > 0) {
            for (int i = 0; i < words.length; i++) {
                // Words are lowercased for unigrams, so "Apache" and "apache" count as one term.
                word = words[i].trim().toLowerCase();
                if (0 == word.length() ||
                        /* skip stop words */
                        STOP_WORDS.contains(word) ||
                        TextUtils.SPECIAL_CHARS.contains(word) ||
                        hasRepeatedToken(word)) {
                    continue;
                }
                ScoreFormat scoreFormat = (ScoreFormat) searchMap.get(word);
                if (null == scoreFormat) {
                    // builds the scoreformat instance
                    scoreFormat = new ScoreFormat(word, 1, 0, 1, 0, baseState);
                    searchMap.put(word, scoreFormat);
                } else {
                    scoreFormat.add();
                }
                scoreFormat.setLocationScore(i, words.length);
            }

            /* n=2, ..., maxPhraseLength */
            for (int n = 2; n <= maxPhraseLength; n++) {
                // Builds each n-gram from n consecutive words, for every n from 2 up to
                // maxPhraseLength. Stop words are not skipped here, so phrases like "of the" can
                // occur, but phrases with a repeated word are dropped.
                for (int i = 0; (i < words.length) && (i + n) <= (words.length);
                     i++) {
                    StringBuffer phraseBuf = new StringBuffer();
                    for (k = 0; k < n; k++) {
                        phraseBuf.append(words[i + k].trim().toLowerCase());
                        if (k < n) {
                            phraseBuf.append(" ");
                        }

                    }
                    String phrase = phraseBuf.toString().trim();
                    if (hasRepeatedToken(phrase)) {
                        continue;
                    }

                    ScoreFormat scoreFormat =
                            (ScoreFormat) searchMap.get(phrase);
                    if (null == scoreFormat) {
                        // builds the scoreformat instance
                        scoreFormat = new ScoreFormat(phrase, 1, 0, n, 0, baseState);
                        searchMap.put(phrase, scoreFormat);
                    } else {
                        scoreFormat.add();
                    }
                    scoreFormat.setLocationScore(i, words.length);
                }
            }
        }

	}

	// PageAnalyzer specific getters

	/**
	 * getTitle get the page title
	 *
	 * @return String
	 */
	public String getTitle() {
		// Getters like this one replace null with "", so after they are called the field is no
		// longer null.
		if (title == null)
			title = "";
		return title;
	}

	public boolean isTitleValid() {
		return titleValid;
	}

	/**
	 * Get keywords from <meta name="keywords"
	 *
	 * @return String
	 */
	public String getKeywords() {
		if (keywords == null) {
			keywords = "";
		}
		return keywords;
	}

	public String getAuthor() {
		if (author == null) {
			author = "";
		}
		return author;
	}

	/*
	* Get key terms with more than one occurance in the Keywords meta data
	*
	* @return ArrayList
	*/
	public ArrayList getRepeatedKeywords() {
		// Returns null, not an empty list, when no single-word keyword term occurs more than once.
		ArrayList repeatedKeywords = null;
		Object keyTerm;

		Collection keywords = keywordTerms.values();
		if (keywords == null)
			return repeatedKeywords;
		for (Iterator list = keywords.iterator(); list.hasNext();) {
			keyTerm = list.next();
			if ((((ScoreFormat) keyTerm).getWordCount() == 1) && (((ScoreFormat) keyTerm).getCount() > 1)) {
				if (null == repeatedKeywords) {
					repeatedKeywords = new ArrayList();
				}
				repeatedKeywords.add(((ScoreFormat) keyTerm).getTerm());
			}
		}
		return repeatedKeywords;
	}

	/*
	* Get key terms that do not appear in body of page
	*
	* @return ArrayList
	*/
	public ArrayList getUnusedKeywords() {
		ArrayList missingKeywords = null;
		Object keyTerm;

		Collection keywords = keywordTerms.values();
		if (keywords == null)
			return missingKeywords;
		for (Iterator list = keywords.iterator(); list.hasNext();) {
			keyTerm = list.next();
			// A keyword counts as unused when the exact lowercase term has no key in bodyTerms.
			if ((((ScoreFormat) keyTerm).getWordCount() == 1) && (bodyTerms.get(((ScoreFormat) keyTerm).getTerm()) == null)) {
				if (null == missingKeywords) {
					missingKeywords = new ArrayList();
				}
				missingKeywords.add(((ScoreFormat) keyTerm).getTerm());
			}
		}
		return missingKeywords;
	}

	/**
	 * Get description from <meta name="description"
	 *
	 * @return String
	 */
	public String getDescription() {
		if (description == null) {
			description = "";
		}
		return description;
	}

	/**
	 * Get robots from <meta name="robots"
	 *
	 * @return String
	 */
	public String getRobots() {
		if (robots == null) {
			robots = "";
		}
		return robots;		
	}

	/**
	 * Get body Terms
	 *
	 * @return Collection
	 */
	public Collection getBodyTerms() {
		return bodyTerms.values();
	}

	/**
	 * Get body Terms table instead of collection
	 * @return HashMap
	 */
	public HashMap getBodyTermMap() {
		return bodyTerms;
	}

	public HashMap getContentTermMap() {
		return contentTerms;
	}

	public HashMap getTitleTermMap() {
		return titleTerms;
	}

	public HashMap getAltTermMap() {
		return altTerms;
	}

	public HashMap getKeywordTermMap() {
		return keywordTerms;
	}

	public HashMap getDescriptionTermMap() {
		return descriptionTerms;
	}
  
	public HashMap getHeadingTermMap() {
		return headingTerms;
	}


	/**
	 * Get Image alt tags
	 *
	 * @return Collection
	 */
	public Collection getAltTerms() {
		return altTerms.values();
	}

/**
 * Get content Terms as Collection
 *
 * @return Collection
 */
	public Collection getContentTerms() {
		return contentTerms.values();
	}

    public HashMap getContentTermMapView() {
		return contentTerms;
	}

	/**
	 * Get link Count
	 *
	 * @return int
	 */
	public int getLinkCount() {
		return linkCount;
	}

	/**
	 * Get Title Terms
	 *
	 * @return Collection
	 */
	public Collection getTitleTerms() {
		return titleTerms.values();
	}


	public Collection getKeywordTerms() {
		return keywordTerms.values();
	}

	public Collection getDescriptionTerms() {
		return descriptionTerms.values();
	}
	
	public Collection getHeadingTerms() {
		return headingTerms.values();	
	}
	

	public int getDepth() {
		return depth;
	}

	/**
	 * Get the URL associated with the page that we're parsing
	 * @return String
	 */
	public String getReferrerId() {
		return referrerId;
	}

	/**
	 * Does the robots meta tag of this page contain nofollow?
	 */
	public boolean isNofollow() {
		return nofollow;
	}

	/**
	 * Get the char encoding charset for this page
	 * @return String charset name
	 */
	public String getCharset() {
		if (charset == null) {
			charset = "";
		}
		return charset;
	}

	/**
	 * Get the total bytes read
	 * @return int bytes read
	 */
	public int getTotalBytesRead() {
		return totalBytesRead;
	}

	/**
	 * Get the domain of the URL being parsed
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Get the word count for the page parsed
	 */
	public int getWordCount() {
		return wordCount;
	}

    /**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}


    /**
	 * Decodes the supplied ByteBuffer to a StringBuffer
     * @param byteBuffer
	 * @param charsetName
	 * @return StringBuffer containing characters extracted from byte buffer.
	 */
	private StringBuffer decode(ByteBuffer byteBuffer, String charsetName) throws UnsupportedEncodingException {

        if (null == byteBuffer || null == charsetName) {
			return null;
		}

		// Only the bytes written to the buffer, up to its position, are decoded.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(byteBuffer.array(), 0, byteBuffer.position());
        Reader reader = null;
		BufferedReader bufferedReader = null;
        reader = new InputStreamReader(inputStream, charsetName);
        bufferedReader = new BufferedReader( reader, PAGE_BUFFER_SIZE);

		StringBuffer outBuffer = new StringBuffer();

		char[] readBuf = new char[4096];

		try {
			int readCount;

			while (-1 != (readCount = bufferedReader.read(readBuf, 0, readBuf.length))) {
				outBuffer.append(readBuf, 0, readCount);
			}
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Error reading byte array.", e);
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
				// no op
            }
		}

		return outBuffer;
	}


	// STOP_WORDS methods

	private static HashSet createStopWords() {
		HashSet set = new HashSet();
		set.add("a");
		set.add("an");
		set.add("the");
		set.add("and");
		set.add("or");
		set.add("if");
		set.add("is");
		set.add("of");
		set.add("to");
		set.add("for");
		set.add("it");
		return set;
	}

    public int getJulianDay() {
        // The day is computed on the first call and cached, so later calls return the same day
        // even after midnight.
        if (julianDay == -1) {
			/* page load date (julian) */
			julianDay = (new AbstractJulianDay(new Date())).GetJulianDay();
		}
        return julianDay;
	}

	/**
	 * Match a keyword against the keywords of the other list.
	 * @param firstLvlKwd ScoreFormat keyword to match
	 * @param titleFlag true if the keyword is searched in titleMap, false if it is searched in contentMap
	 * @param contentMap Hashtable of the first level keywords as String:ScoreFormat.
	 * @param titleMap Hashtable of the other level keywords as String:ScoreFormat.
	 * @return MATCH_FOUND if matching is disabled or the keyword matches, MATCH_FAILED if it does not match,
	 * MATCH_ABSENT or MATCH_ABSENT_OTHER if the keyword is absent
	 */
	private static int matchKeyword(ScoreFormat firstLvlKwd, boolean titleFlag, Hashtable contentMap, Hashtable titleMap,
									boolean useTitleXorHeadingTags,
									boolean titleMatchingTagAllowed,
									boolean otherMatchingTagsAllowed,
									boolean partialTerm) {
		if (!useTitleXorHeadingTags) {
			return PageAnalyzer.MATCH_FOUND; // matching is disabled
		}
		Hashtable searchMap = titleFlag ? titleMap : contentMap;
		
		// An empty map on the searched side means the keyword is absent. MATCH_ABSENT_OTHER
		// applies when the title map was searched.
		if (searchMap.size() == 0) {
			return titleFlag ? MATCH_ABSENT_OTHER : MATCH_ABSENT;
		}
		
		ScoreFormat titleKeyword = null;
		
		// determine the matching keyword for the keyword passed as parameter
		if (firstLvlKwd.isBaseTerm()) {
			// base terms are keyed with a trailing "."
			titleKeyword = (ScoreFormat) searchMap.get(firstLvlKwd.getTerm() + ".");
		} else {
			titleKeyword = (ScoreFormat) searchMap.get(firstLvlKwd.getTerm());
		}
						
		if (titleKeyword == null) {
			return titleFlag ? MATCH_ABSENT_OTHER : MATCH_ABSENT;
		}
		
		if (titleKeyword.matches(firstLvlKwd, 
				titleMatchingTagAllowed, 
				otherMatchingTagsAllowed, 
				partialTerm)) {
			return PageAnalyzer.MATCH_FOUND;
		} else {
			return MATCH_FAILED;
		}
	}
	
	/**
	 * Matches the first level keywords against the other level keywords and the other way around,
	 * setting the match style of each keyword.
	 * @param firstLevelKeywords List of ScoreFormat keywords
	 * @param otherLevelsKeywords List of ScoreFormat keywords
	 * @param useTitleXorHeadingTags Boolean. If false, every keyword gets MATCH_FOUND.
	 * @param titleMatchingTagAllowed Boolean
	 * @param otherMatchingTagsAllowed Boolean
	 * @param partialTerm Boolean
	 * @return two flags, true if any first level keyword, respectively any other level keyword, was not matched */
	public static boolean[] matchKeywords(ArrayList firstLevelKeywords,
										  ArrayList otherLevelsKeywords,
										  boolean useTitleXorHeadingTags,
										  boolean titleMatchingTagAllowed,
										  boolean otherMatchingTagsAllowed,
										  boolean partialTerm) {
		
		
		Hashtable contentMap = new Hashtable();
		Hashtable titleMap = new Hashtable();
		
		{// prepare the ScoreFormat structures for searching
			ScoreFormat scoreFormat;
			
			for (Iterator iterator = firstLevelKeywords.iterator(); iterator.hasNext();) {
				scoreFormat = (ScoreFormat) iterator.next();
				
				if (scoreFormat.isBaseTerm()) {
					// base terms are keyed with a trailing "."
					contentMap.put(scoreFormat.getTerm() + ".", scoreFormat);
				} else {
					contentMap.put(scoreFormat.getTerm(), scoreFormat);
				}
			}
			
			for (Iterator iterator = otherLevelsKeywords.iterator(); iterator.hasNext();) {
				scoreFormat = (ScoreFormat) iterator.next();
				
				if (scoreFormat.isBaseTerm()) {
					// base terms are keyed with a trailing "."
					titleMap.put(scoreFormat.getTerm() + ".", scoreFormat);
				} else {
					titleMap.put(scoreFormat.getTerm(), scoreFormat);
				}
			}			
		}
		
		int matchStyle;
		
		// match keywords in firstLevelKeywords
		boolean firstLevelMatch = false;
		for (Iterator iterator = firstLevelKeywords.iterator(); iterator.hasNext();) {
			ScoreFormat scoreFormat = (ScoreFormat) iterator.next();
			
			// First-level keywords are looked up in titleMap (the other levels), and other-level
			// keywords are looked up in contentMap, so each list is checked against the other.
			matchStyle = matchKeyword(scoreFormat, 
					true, 
					contentMap, 
					titleMap, 
					useTitleXorHeadingTags, 
					titleMatchingTagAllowed, 
					otherMatchingTagsAllowed, 
					partialTerm);
			
			// Any result other than MATCH_FOUND, including an absent keyword, sets the flag.
			if (matchStyle != PageAnalyzer.MATCH_FOUND) {
				firstLevelMatch = true;
			}
			
			scoreFormat.setMatchStyle(matchStyle);
			
		}
		
		// match keywords in otherLevelsKeywords
		boolean restLevelsMatch = false;
		for (Iterator iterator = otherLevelsKeywords.iterator(); iterator.hasNext();) {
			ScoreFormat scoreFormat = (ScoreFormat) iterator.next();
			
			matchStyle = 
				matchKeyword(scoreFormat, 
						false, 
						contentMap, 
						titleMap, 
						useTitleXorHeadingTags, 
						titleMatchingTagAllowed, 
						otherMatchingTagsAllowed, 
						partialTerm);
			
			if (matchStyle != PageAnalyzer.MATCH_FOUND) {
				restLevelsMatch = true;
			}
			
			scoreFormat.setMatchStyle(matchStyle);
		}
		
		
		return new boolean[] { firstLevelMatch, restLevelsMatch };
	}

	/**
	 * Returns true if any space-separated token appears twice, for example "buy buy now". A null
	 * phrase returns false.
	 */
	private static boolean hasRepeatedToken(String phrase) {
		if (phrase == null) {
			return false;
		} else {
			HashSet tokens = new HashSet();
			StringTokenizer tokenizer = new StringTokenizer(phrase," ");
			while (tokenizer.hasMoreTokens()) {
				String nextToken = tokenizer.nextToken();
				if (! tokens.add(nextToken)) {
					return true;
				}
			}
			return false;
		}
	}
	
	
}
