/*
 * Breaks a URL string into scheme, host, port, path and query with a single pass of a state
 * machine in parse, after an optional check of the whole string by java.net.URL or URI. The
 * single-string constructors trim the text, cut off any fragment and start parse in the protocol
 * state, or in the host state for http text without a scheme; parseFiltered starts in the path
 * state and can keep or drop chosen query parameters. The domain-and-path constructors skip
 * parsing and pass the joined url through UrlNormalizer. equals and hashCode rely only on the url
 * string and its cached hash.
 */
package com.evdevel.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;

/**
*   Efficient URL parsing.
*   Invalid URLs cause a MalformedURLException to be thrown.
*/

public class UrlParser {
    /** Parsing States **/
    public static final int STATE_PROTOCOL	= 1;
    /**
     * Parse states; parse only moves forward through them, from protocol to host, then to port,
     * path or query.
     */
    public static final int STATE_HOST		= 2;
    public static final int STATE_PORT		= 3;
    public static final int STATE_PATH		= 4;
    public static final int STATE_QUERY		= 5;


    /**
     * Messages carried by the MalformedURLException that parse throws.
     */
    private static final String MSG_INVALID_PROTOCOL		= "Invalid protocol.";
    private static final String MSG_INVALID_HOST			= "Invalid host.";
    private static final String MSG_ILLEGAL_HOST_CHAR		= "Invalid host. Illegal character encountered in hostname: ";
    private static final String MSG_NO_POINT_SEPARATOR	= "Invalid host. No point separator found.";
    private static final String MSG_INVALID_PORT			= "Invalid port.";
    private static final String MSG_INVALID_PATH			= "Invalid path.";


    /**
     * Bounds for isAlphanumeric, which accepts only ASCII letters and digits, so a host with
     * accented letters is rejected.
     */
    private static final int LOWER_A_CODE	    = 97;
    private static final int UPPER_A_CODE	    = 65;
    private static final int LOWER_Z_CODE	    = 122;
    private static final int UPPER_Z_CODE	    = 90;
    private static final int DIGIT_ZERO_CODE	= 48;
    private static final int DIGIT_NINE_CODE	= 57;

    public static final char HYPHEN          = '-';
    public static final char DOT             = '.';
    public static final char UNDERSCORE      = '_';
    public static final char EQUALS          = '=';

    public static final String SLASH             = "/";
    public static final String PROTOCOL_SEPARATOR = "://";

    public static final String HTTP_SCHEME 		= "http";
    public static final String HTTPS_SCHEME		= "https";
    public static final String FILE_SCHEME 		= "file";
    public static final String JAVASCRIPT_SCHEME	 	= "javascript";
    public static final String MAILTO_SCHEME	 	= "mailto";

    /**
     * Matches one or more slashes followed by one or more slashes, backslashes or dots; replacing
     * each match with one slash turns a//b and a/./b into a/b.
     */
    private static final String SLASHES_PATTERN = "[/]+[\\\\./]+";	// pattern indicating possible file separator problems
    private static final String PATH_SEPARATOR  = "/";

    private String scheme;
    private String host;
    private String port;
    private String path;
    /**
     * Set directly by the domain-and-path initializers; otherwise stays null until
     * getPathWithQuery builds it.
     */
    private String pathWithQuery;		// cached: path + ? + query
    private String query;
    private String url;
    /**
     * Computed once from url, 0 when url is null; equals and hashCode use it.
     */
    private int urlHash;

    /**
     * Set only by the no-argument constructor and cleared by parseFiltered; parse returns at once
     * while it is true.
     */
    private boolean empty = false;
    private boolean invalid = false;
    private static boolean allowDotlessHosts = false;

    public static void setAllowDotlessHosts(boolean allow){
        allowDotlessHosts = allow;
    }

    /**
    *   Empty Parser
    **/
    public UrlParser(){
        url = "";
        urlHash = url.hashCode();
        scheme = "";
        host = "";
        port = "";
        path = "";
        query = "";
        empty = true;
        invalid = false;
    }

    /**
    *   Parse whole url including scheme. Automatically performs a test
    **/
    public UrlParser(String url) throws MalformedURLException {
        this(url, false);
    }

    /**
    *   User chooses whether the string includes the scheme or is an http URL without it
    **/
    public UrlParser(String url, boolean http) throws MalformedURLException {
        this(url, http, false);
    }

    /**
    *   User chooses whether the string includes the scheme or is an http URL without it,
    *   and whether suspicious slashes in the path are cleaned up
    **/
    public UrlParser(String url, boolean http, boolean pathCleanUp) throws MalformedURLException {
        this.url = url;
        // Trimming and cutting at the first '#' happen before the hash is taken, so a.b/c#top
        // hashes the same as a.b/c.
        if (this.url != null)
            this.url = stripFragment(this.url.trim());
        urlHash = (this.url == null) ? 0 : this.url.hashCode();
        // With http set the text carries no scheme, so the scheme is fixed here and parse starts
        // at the host.
        scheme = (http)? HTTP_SCHEME : "";
        host = "";
        port = "";
        path = "";
        query = "";
        parse((http)? STATE_HOST : STATE_PROTOCOL, null, true, true, pathCleanUp);
    }

    /**
     * Keeps the text before the first '#', e.g. a/b#top gives a/b; text without '#' is returned
     * unchanged.
     */
    private static String stripFragment(String s){
        int i = s.indexOf("#");
        if (i == -1)
            return s;
        else
            return s.substring(0, i);
    }

    /**
    *   Parses a URL that starts with the path (no scheme or host) and filters
    *   the query parameters by the given keys.
    */
    public static UrlParser parseFiltered(String url, String[] allowedKeys, boolean keepBlankQueryParameters, boolean validate) throws MalformedURLException {
        UrlParser parser = new UrlParser();
        parser.scheme = HTTP_SCHEME;
        parser.host = "";
        parser.port = "";
        // The no-argument constructor marks the parser empty, which would make parse return at
        // once, so the flag is cleared here.
        parser.empty = false;
        parser.url = url;
        // Unlike the single-string constructors no fragment is cut off, but a '#' still ends the
        // path in the path state.
        if (parser.url != null)
            parser.url = parser.url.trim();
        parser.urlHash = (parser.url == null) ? 0 : parser.url.hashCode();
        parser.path = "";
        parser.query = "";
        // Starting in the path state at index 0 means the path keeps its leading slash, e.g.
        // /p?x=1 gives path /p, whereas after a host the '/' is consumed and dropped.
        parser.parse(STATE_PATH, allowedKeys, keepBlankQueryParameters, validate, true);
        return parser;
    }

    /**
    *   Constructs UrlParser with the two parts of the URL - path and domain.
    *   The entire URL then can be reconstructed.
    **/
    public UrlParser(String path, String domain) throws MalformedURLException {
        initDomainPath(path, domain);
    }

    public void initDomainPath(String path, String domain) throws MalformedURLException {
        // A null domain is rejected; a null path only marks the parser invalid.
        if (domain == null)
            throw new MalformedURLException("Domain cannot be null.");
        StringBuffer sb = new StringBuffer();
        // The url is domain + '/' + path before normalization; no parse runs, so path and query
        // stay empty and getPath returns '' while pathWithQuery holds the path.
        sb.append(domain);
        if (path != null)
            sb.append(SLASH).append(path);
        if (path != null) path = path.trim();
        this.url = UrlNormalizer.normalize(sb.toString());
        this.urlHash = (this.url == null) ? 0 : this.url.hashCode();
        this.scheme = "";
        this.host = domain;
        this.port = "";
        this.path = "";
        this.query = "";
        this.pathWithQuery = UrlNormalizer.normalize(path);	// path can end with query
        this.invalid = path == null;
    }
    /**
    *   Constructs URI with the three parts of the URL - path, scheme and domain.
    *   The entire URL then can be reconstructed.
    **/
    public UrlParser(String scheme, String path, String domain) throws MalformedURLException {
        initWithScheme(scheme, path, domain);
    }

    public void initWithScheme(String scheme, String path, String domain) throws MalformedURLException {
        if (domain == null)
            throw new MalformedURLException("Domain cannot be null.");
        StringBuffer sb = new StringBuffer();
        sb.append(scheme).append(PROTOCOL_SEPARATOR).append(domain);
        if (path != null) path = path.trim();	// only the path is trimmed, not the domain or scheme
        if (path != null)
            sb.append(SLASH).append(path);
        this.url = UrlNormalizer.normalize(sb.toString());
        this.urlHash = (this.url == null) ? 0 : this.url.hashCode();
        this.scheme = scheme;
        this.host = domain;
        this.port = "";
        this.path = "";
        this.query = "";
        this.pathWithQuery = UrlNormalizer.normalize(path);	// path can end with query
        this.invalid = path == null;
    }

    private void parse(int state, String[] allowedKeys, boolean keepBlankQueryParameters, boolean validate, boolean pathCleanUp) throws MalformedURLException {
        if (empty) return;
        /**
        *   Do an initial test with MalformedURLException
        **/
        if (validate){
            if (state == STATE_HOST)
                UrlParser.validateAsUrl(HTTP_SCHEME + PROTOCOL_SEPARATOR + this.url);
            else if (state == STATE_PROTOCOL)
                UrlParser.validateAsUrl(this.url);
            else
                UrlParser.validateAsUri(this.url);
        }
        // startIndex marks where the current part began and endIndex is the scan position; dots
        // counts dots in the host; currentEndIndex and lastEndIndex bracket the query parameter
        // just passed while filtering.
        int startIndex = 0;
        int endIndex = 0;
        int dots = 0;
        int currentEndIndex = -1;
        int lastEndIndex = currentEndIndex;
        boolean firstTokenFound = true;
        int[][] allowedSegmentIndexes = null;
        int allowedKeysMatched = 0;
        // allowedSegmentIndexes holds up to this many matched parameters, each as a begin and end
        // index into url.
        final int maxSegments = 100;

        int length = url.length();

        char[] buf = url.toCharArray();
        char c;

        try {
            while(endIndex < length){
                c = buf[endIndex];
                switch(state){
                    case STATE_PROTOCOL:
                        if (c == ':') {
                            scheme = url.substring(startIndex, endIndex);
                            startIndex = endIndex += 3;
                            state = STATE_HOST;
                        }else{
                            ++endIndex;
                        }
                        break;
                    case STATE_HOST:
                        switch(c){
                            case ':':
                                if (dots == 0 && !allowDotlessHosts)
                                    throw new MalformedURLException(MSG_NO_POINT_SEPARATOR);
                                host = url.substring(startIndex, endIndex);
                                state = STATE_PORT;
                                startIndex = ++endIndex;
                                break;
                            case '/':
                            case '?':
                                if (dots == 0 && !allowDotlessHosts)
                                    throw new MalformedURLException(MSG_NO_POINT_SEPARATOR);

                                host = url.substring(startIndex, endIndex);
                                startIndex = ++endIndex;
                                if (c == '/'){
                                    state = STATE_PATH;
                                }else{ // c == '?'
                                    state = STATE_QUERY;
                                }
                                break;
                            default:
                                // Host text may hold only ASCII letters, digits, '-', '.' and '_';
                                // anything else, such as '@', throws with that character in the
                                // message.
                                if (!(isAlphanumeric(c) || c == HYPHEN || c == DOT || c == UNDERSCORE)){
                                    throw new MalformedURLException(MSG_ILLEGAL_HOST_CHAR + c);
                                }
                                if (c == DOT)
                                    ++dots;
                                ++endIndex;
                        }
                        break;
                    case STATE_PORT:
                        switch(c){
                            case '/':
                                // A '/' ends the port; the port is kept as text and never checked
                                // for digits.
                                port = url.substring(startIndex, endIndex);
                                startIndex = ++endIndex;
                                state = STATE_PATH;
                                break;
                            case '?':
                            case '#':
                                if (startIndex != endIndex)
                                    port = url.substring(startIndex, endIndex);
                                startIndex = ++endIndex;
                                state = STATE_QUERY;
                                break;
                            default:
                                ++endIndex;
                        }
                        break;
                    case STATE_PATH:
                        // The path ends at the first '?' or '#'; the '#' case is reached when
                        // parseFiltered passes text with a fragment.
                        if (c == '?' || c == '#'){
                            String pathSegment = url.substring(startIndex, endIndex);
                            // check for possible file separator anomalities
                            if (pathCleanUp && hasSuspiciousSlash(pathSegment))
                                pathSegment = pathSegment.replaceAll(SLASHES_PATTERN, PATH_SEPARATOR);
                            path = pathSegment;
                            startIndex = ++endIndex;
                            state = STATE_QUERY;
                        }else{
                            ++endIndex;
                        }
                        break;
                    case STATE_QUERY:
                        // Only when filtering: the query start, each '&' and the last character
                        // are boundaries between parameters, and each boundary after the first
                        // closes the parameter that began at the previous one and tests its key.
                        if ((allowedKeys != null)
                            && (firstTokenFound
                                || endIndex == length - 1
                                || c == '&')
                        ){

                            lastEndIndex = currentEndIndex;
                            // An '&' boundary is taken just after it, so the '&' stays with the
                            // parameter before; e.g. with query x=1&y=2&z=3 starting at index 3
                            // the parameters are [3,7) x=1&, [7,11) y=2& and [11,14) z=3.
                            currentEndIndex = (firstTokenFound) ? endIndex : endIndex + 1;

                            if (firstTokenFound)
                                firstTokenFound = false;

                            // gradi samo ako ima dva segmenta u lastEndIndex i endIndex ID par
                            if (lastEndIndex > 0){
                                String queryParm = url.substring(lastEndIndex, currentEndIndex);
                                if (allowedSegmentIndexes == null)
                                    allowedSegmentIndexes = new int[maxSegments][2];

                                // provjeri je li kljuc prihvatljiv
                                for (int i = 0; i < allowedKeys.length; i++) {
                                    // A key matches only when followed by '=', so y matches
                                    // neither yy=1 nor a bare y; a key listed twice records the
                                    // same parameter twice.
                                    if (queryParm.startsWith(allowedKeys[i] + EQUALS)){
                                        allowedSegmentIndexes[allowedKeysMatched][0] = lastEndIndex; // begin index
                                        allowedSegmentIndexes[allowedKeysMatched][1] = currentEndIndex; // end index
                                        allowedKeysMatched++;
                                    }
                                }
                            }
                        }
                        ++endIndex;
                        break;
                 }
            }
            // The state reached at the end of the text decides which part takes the rest.
            switch(state){
             case STATE_PROTOCOL :
             invalid = true;
             // The text held no ':' at all.
             throw new MalformedURLException(MSG_INVALID_PROTOCOL);
             case STATE_HOST:
                invalid = true;
                host = url.substring(startIndex, url.length());
                break;
             case STATE_PORT:
                invalid = true;
                if (startIndex != endIndex) port = url.substring(startIndex, endIndex);
                break;
             case STATE_PATH:
                String pathSegment = null;
                // Both branches take the rest of the text; a URL ending in '/' has startIndex
                // equal to its length and gets path ''.
                if (startIndex == endIndex - 1) // path has only one element, i.e. /
                    pathSegment = String.valueOf(buf[startIndex]);
                else // path is /abc/...
                    pathSegment = url.substring(startIndex, url.length());
                // check for possible file separator anomalities
                if (pathCleanUp && hasSuspiciousSlash(pathSegment))
                    pathSegment = pathSegment.replaceAll(SLASHES_PATTERN, PATH_SEPARATOR);

                path = pathSegment;
                break;
             case STATE_QUERY:
                // Without filter keys, the single-string constructors pass true here, so they keep
                // the whole query after '?'.
                if (allowedKeys == null){
                    if (keepBlankQueryParameters)
                        query = url.substring(startIndex, url.length());
                    else
                        query = "";
                }else{
                    // With filter keys, true keeps only the matched parameters and false removes
                    // them: for x=1&y=2&z=3 with key y, true gives y=2 and false gives x=1&z=3.
                    if (allowedKeysMatched > 0){
                        StringBuffer q = new StringBuffer();
                        int fromIndex, toIndex;
                        fromIndex = toIndex = -1;
                        for (int i = 0; i < allowedKeysMatched; i++){
                            if (keepBlankQueryParameters){
                                fromIndex = allowedSegmentIndexes[i][0];
                                toIndex = allowedSegmentIndexes[i][1];
                            }else{
                                // The text before the first match is kept, then each gap from the
                                // end of one match to the start of the next or to the end of the
                                // text.
                                if (i == 0)
                                    q.append(url.substring(startIndex, allowedSegmentIndexes[i][0]));

                                fromIndex = (allowedSegmentIndexes[i][1] <= length - 1) ? (allowedSegmentIndexes[i][1]) : length;
                                toIndex = (i < allowedKeysMatched - 1) ? (allowedSegmentIndexes[i + 1][0]) : length;
                            }
                            q.append(url.substring(fromIndex, toIndex));
                        }

                        // ensure the query does not end with & (this means no keys after the last &)
                        int strLen = q.length() - 1;
                        if (strLen >= 0)
                            if (q.charAt(strLen) == '&')
                                q.deleteCharAt(strLen);
                        query = q.toString();
                    }else{
                        // No parameter matched: keeping only matches leaves nothing, removing them
                        // leaves the whole query.
                        if (keepBlankQueryParameters)
                            query = "";
                        else
                            query = url.substring(startIndex, url.length());
                    }
                }
                break;
            }
        }catch (StringIndexOutOfBoundsException e){
            String msg = "Unknown";
            switch(state){
                case STATE_PROTOCOL:
                    invalid = true;
                    msg = MSG_INVALID_PROTOCOL;
                    break;
                case STATE_HOST:
                    invalid = true;
                    msg = MSG_INVALID_HOST;
                    break;
                case STATE_PORT:
                    invalid = true;
                    msg = MSG_INVALID_PORT;
                    break;
                case STATE_PATH:
                    // Path and query failures leave invalid unset.
                    msg = MSG_INVALID_PATH;
                    break;
                case STATE_QUERY:
                    msg = MSG_INVALID_PATH;
                    break;
            }
            throw new MalformedURLException(msg);
        }
    }

    private boolean isAlphanumeric(char c)
    {
        return ( LOWER_A_CODE <= c && c <= LOWER_Z_CODE ||
                        UPPER_A_CODE <= c && c <= UPPER_Z_CODE ||
                        DIGIT_ZERO_CODE <= c && c <= DIGIT_NINE_CODE );
    }

    /** Getters **/
    public boolean isInvalid(){
        return invalid;
    }

    public String getScheme(){
        return scheme;
    }

    public String getHost(){
        return host;
    }

    public String getPort(){
        return port;
    }

    public String getPath(){
        return path;
    }

    public String getPathWithQuery(){
        // Built once from path and query, e.g. path a/b and query x=1 give a/b?x=1; with an empty
        // query it is the path alone.
        if (pathWithQuery == null){
            if (query.length() > 0){
                StringBuffer sb = new StringBuffer();
                sb.append(path).append("?").append(query);
                pathWithQuery = sb.toString();
            }else{
                pathWithQuery = path;
            }
        }
        return pathWithQuery;
    }

    public String getQuery(){
        return query;
    }

    public String getUrl(){
        return url;
    }

    /* overriden methods */

    public boolean equals(Object obj){
        if (obj == this)
            return true;
        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;
        UrlParser up = (UrlParser) obj;
        // Equality compares the url hash codes first and then the url strings themselves.
        return (urlHash == up.urlHash) && Objects.equals(url, up.url);
    }

    public int hashCode(){
        return urlHash;
    }

    public String toString(){
        return url;
    }

    public static void validateAsUrl(String url) throws MalformedURLException {
        // Only the constructor's MalformedURLException matters; the URL object itself is dropped.
        new URL(url);
    }

    public static void validateAsUri(String uri) throws MalformedURLException {
        try {
            new URI(uri);
        }catch (Exception e){
            // Any failure of URI construction, such as URISyntaxException, is rethrown keeping
            // only its message.
            throw new MalformedURLException(e.getMessage());
        }
    }

    /**
    *   Checks whether a string looks like a path and could contain errors which could be easily corrected.
    *   The test for this condition looks for multiple slashes and various combinations of slashes and punctuation marks
    *   following one after the other.
    *	@param path String containing the path
    *	@return Flag indicating whether the path contains suspicious slash
    **/
    protected static boolean hasSuspiciousSlash(String path){
        if (path == null)
            return false;
        // A path of 0 or 1 character can't hold a pair.
        if (path.length() <= 1)
            return false;

        char[] buffer = path.toCharArray();
        int i = 1;
        char prev = buffer[0];
        char c;
        while(i < path.length()){
            c = buffer[i];
            // Only the character right after a '/' is tested, so a//b, a/\b and a/.b are
            // suspicious but a\/b is not.
            if (prev == '/'){
                switch(c){
                    case '/':
                    case '\\':
                    case '.':
                        return true;
                    default:
                }
            }
            prev = c;
            ++i;
        }
        return false;
    }

    /**
     * Times 400000 rounds of hasSuspiciousSlash plus cleanup, where every seventh string (i
     * divisible by 7) has an extra '/' before the backslash, and prints elapsed milliseconds along
     * with total and free memory in KB before and after.
     */
    public static void runBenchmark(String[] args){
        String goodPath = "/InstData/Editor/Javawebstart/OxygenJWS128.gif\\";
        String badPath = "/InstData/Editor/Javawebstart/OxygenJWS128.gif/\\";
        final int loops = 400000;

        long elapsed = 0;
        Runtime r = Runtime.getRuntime();
        long start = System.currentTimeMillis();
        System.out.println("total = " + r.totalMemory() / 1024 + " free = " + r.freeMemory() / 1024);
        String[] str = new String[loops];
        String curStr;
        for (int i = 0; i < loops; i++){
            curStr = (i % 7 == 0) ? (badPath + i) : (goodPath + i);
            str[i] = hasSuspiciousSlash(curStr) ? curStr.replaceAll(SLASHES_PATTERN, PATH_SEPARATOR) : curStr;
        }
        elapsed = System.currentTimeMillis() - start;
        System.out.println(elapsed);
        System.out.println("total = " + r.totalMemory() / 1024 + " free = " + r.freeMemory() / 1024);
    }
}
