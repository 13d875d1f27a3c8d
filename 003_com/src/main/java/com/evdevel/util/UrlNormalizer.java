package com.evdevel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The URL and page-text helpers of the crawler and the page analyzer. The URL parts are those of
 * TextEscaper (this class hands them on); the rest cleans fetched HTML down to the words a reader
 * sees.
 */
public class UrlNormalizer extends TextEscaper {

    /**
     * Reluctant '.*?' with DOTALL ends each block at its own closing tag, even across lines, so
     * text between two script blocks is kept.
     */
    private static final Pattern SCRIPT_PATTERN =
        Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern STYLE_PATTERN =
        Pattern.compile("<style[^>]*>.*?</style\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Reluctant, so two comments with page text between them are removed one by one and the text
     * stays.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>", Pattern.DOTALL);

    /**
     * The %s takes the quoted meta name. A double-quoted content value lands in group 1, a
     * single-quoted one in group 2, and an unquoted value never matches.
     */
    private static final String META_NAME_FIRST =
        "<meta\\s[^>]*name\\s*=\\s*[\"']?%s[\"']?[^>]*content\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')";

    /**
     * The same match for tags that put content before name; it is tried only when the name-first
     * form finds nothing.
     */
    private static final String META_CONTENT_FIRST =
        "<meta\\s[^>]*content\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')[^>]*name\\s*=\\s*[\"']?%s[\"']?";

    /**
     * toShortUrl keeps 37 characters and adds "...", so its result is never longer than 40.
     */
    private static final int SHORT_URL_LENGTH = 40;

    /**
     * The charset the page names in its meta tags; UTF-8, the one a page is first read in, when it
     * names none.
     */
    public static String detectCharset(CharSequence html) {
        String charset = TextEscaper.detectCharset(html);
        return charset == null ? "UTF-8" : charset;
    }

    /** True for null and for text made only of blanks. */
    public static boolean isEmpty(String text) {
        return isBlank(text);
    }

    /** The host without its "www." start. */
    public static String stripWww(String url) {
        return normalizeHost(getDomain(url), true);
    }

    /** What follows the domain in the URL: the page as a project stores it, or null. */
    public static String getPage(String url, String domain) {
        return getPagePath(url, domain);
    }

    /**
     * The name of the folder a downloaded site is kept in: its host and page with every
     * character a file name can't hold turned into '_'.
     */
    public static String toFolderName(String url) {
        return escapeFileName(stripProtocol(withoutTrailingSlash(url.trim())));
    }

    /** A remote folder path with '/' separators, no doubled and no trailing slash. */
    public static String normalizeRemotePath(String path) {
        if (path == null) {
            return null;
        }
        // Example: " a\\b//c/ " becomes "a/b/c/", and the loop below then makes it "a/b/c".
        path = path.trim().replace('\\', '/').replaceAll("/{2,}", "/");
        // Length above 1, so a lone "/" stays the root and is not cut to "".
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** The text a filter is matched against: the plain text of a (possibly HTML) label. */
    public static String normalizeForFilter(String text) {
        return toPlainText(text);
    }

    /** A display URL cut to 40 characters, the cut marked with "...". */
    public static String toShortUrl(String url) {
        if (url == null || url.length() <= SHORT_URL_LENGTH) {
            return url;
        }
        // Example: a 50-character URL becomes its first 37 characters plus "...", 40 in all.
        return url.substring(0, SHORT_URL_LENGTH - 3) + "...";
    }

    /**
     * One form for the variants of an address: no scheme, no "www.", no query, no fragment and no
     * slash at the end.
     */
    public static String simplify(String url) {
        if (url == null) {
            return null;
        }
        String host = getDomain(url);
        String page = stripDomain(url, host);
        // Cut at whichever of '?' and '#' comes first. A '#' before a '?' starts the fragment, so
        // that '?' is not a query.
        int cut = page.length();
        int q = page.indexOf('?');
        if (q != -1) {
            cut = q;
        }
        int f = page.indexOf('#');
        if (f != -1 && f < cut) {
            cut = f;
        }
        page = withoutTrailingSlash(page.substring(0, cut));
        host = normalizeHost(host, true);
        // With no page left, the host stands alone, without a trailing slash.
        return page.length() > 0 ? host + "/" + page : host;
    }

    /** @see TextEscaper#encodeUrl */
    public static String encode(String url, String encoding) {
        return encodeUrl(url, encoding);
    }

    /**
     * The URL encoded byte for byte in UTF-8 for servers that refuse the first form: the '%' of
     * sequences already there is kept, every other character outside plain ASCII is encoded.
     */
    public static String encodeManually(String url) {
        return encodeUrl(decodeUrl(url), "UTF-8");
    }

    /** The content of the named meta tag of the page, or null when the page has none. */
    public static String getMetaContent(String name, String html) {
        if (html == null) {
            return null;
        }
        // Quoted so dots or other regex characters in the name match literally.
        String quoted = Pattern.quote(name);
        Matcher m = Pattern.compile(String.format(META_NAME_FIRST, quoted), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        if (!m.find()) {
            m = Pattern.compile(String.format(META_CONTENT_FIRST, quoted), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            if (!m.find()) {
                return null;
            }
        }
        // Exactly one group is set, depending on which quote the content value used.
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** Entities decoded, line ends and tabs turned into blanks, trimmed. */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        // String.trim does not remove U+00A0, so it becomes a blank first. Runs of blanks inside
        // the text stay.
        return unescape(text).replace('\u00a0', ' ').replaceAll("[\\r\\n\\t\\f]", " ").trim();
    }

    /** A title a search engine can show: not empty and not longer than 70 characters. */
    public static boolean isValidTitle(String title) {
        if (title == null) {
            return false;
        }
        // Tags are stripped and blanks collapsed before measuring, so markup and line breaks don't
        // count toward the 70.
        String plain = clean(stripTags(title)).replaceAll("\\s+", " ");
        return plain.length() > 0 && plain.length() <= 70;
    }

    /** The page from its body on (the whole page when it has no body tag). */
    public static String prepareHtml(String html) {
        if (html == null) {
            return null;
        }
        Matcher m = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        // The match starts at "<body", so the body tag itself is kept.
        return m.find() ? html.substring(m.start()) : html;
    }

    /** Every tag replaced with the given text. */
    public static String replaceTags(String html, String replacement) {
        if (html == null) {
            return null;
        }
        // quoteReplacement makes '$' and '\' in the replacement literal rather than group
        // references.
        return TAG_PATTERN.matcher(html).replaceAll(Matcher.quoteReplacement(replacement));
    }

    public static String removeComments(String html) {
        // Each removed part becomes a blank so the words on either side stay apart.
        return html == null ? null : COMMENT_PATTERN.matcher(html).replaceAll(" ");
    }

    public static String removeScripts(String html) {
        return html == null ? null : SCRIPT_PATTERN.matcher(html).replaceAll(" ");
    }

    public static String removeStyles(String html) {
        return html == null ? null : STYLE_PATTERN.matcher(html).replaceAll(" ");
    }

    /** @see TextEscaper#unescape */
    public static String decodeText(String text) {
        return unescape(text);
    }

    /** @see TextEscaper#unescape */
    public static String replaceEntities(String text) {
        return unescape(text);
    }

    /** Punctuation becomes blanks; letters, digits, blanks, '-' and '\'' inside words stay. */
    public static String removePunctuation(String text) {
        if (text == null) {
            return null;
        }
        // \p{Punct} is ASCII punctuation only, so other punctuation stays. '-' and '\'' are kept
        // wherever they stand. Example: "end.Start" gives "end Start".
        return text.replaceAll("[\\p{Punct}&&[^\\-']]", " ");
    }
}
