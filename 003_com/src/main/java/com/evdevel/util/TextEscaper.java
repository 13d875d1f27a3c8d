package com.evdevel.util;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for the text the program writes and reads back: escaping for XML, HTML and the
 * stored lines, stripping markup, and taking URLs apart into scheme, domain and page the way the
 * projects store them (a domain such as "example.com", its pages without the leading slash and
 * the "www." form of the domain as its alias).
 */
public class TextEscaper {

    private static final String DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1";

    private static final String WWW = "www.";

    private static final String PROTOCOL_SEPARATOR = "://";

    /**
     * Scheme syntax is a letter followed by letters, digits, '+', '.' or '-', then "://". A text
     * such as "mailto:x" has no "//" and so counts as having no scheme.
     */
    private static final Pattern SCHEME_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*)://");

    /**
     * DOTALL lets a tag span line ends. A '<' that has no closing '>' is left in the text.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>", Pattern.DOTALL);

    /**
     * An entity needs its closing ';'. "&amp" without it is not matched and stays as it is.
     */
    private static final Pattern ENTITY_PATTERN = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

    /**
     * This matches both <meta charset=...> and the charset inside a content attribute. The first
     * match in the page wins.
     */
    private static final Pattern CHARSET_PATTERN =
        Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?\\s*([a-zA-Z0-9_\\-:.]+)", Pattern.CASE_INSENSITIVE);

    private static final int LINE_LENGTH = 76;

    // ------------------------------------------------------------------ escaping

    /**
     * Replaces the five characters XML and HTML give a meaning to with their entities. A null
     * text gives an empty string.
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // The 16 extra chars are room for the entities, which are longer than the chars they
        // replace.
        StringBuffer sb = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // &#39; is used because HTML 4 has no &apos;. unescape reads both forms.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** @see #escapeXml */
    public static String escape(String text) {
        return escapeXml(text);
    }

    /** @see #escapeXml */
    public static String escapeText(String text) {
        return escapeXml(text);
    }

    /** @see #escapeXml */
    public static String escapeXmlText(String text) {
        return escapeXml(text);
    }

    /** @see #escapeXml */
    public static String escapeRaw(String text) {
        return escapeXml(text);
    }

    /** @see #escapeXml */
    public static String escapeHtml(String text) {
        return escapeXml(text);
    }

    /** @see #escapeXml */
    public static String escapeHTML(String text) {
        return escapeXml(text);
    }

    /**
     * Escapes a URL for a report or a browser: blanks become %20, then the markup characters
     * become entities.
     */
    public static String escapeUrl(String url) {
        if (url == null) {
            return "";
        }
        return escapeXml(url.trim().replace(" ", "%20"));
    }

    /**
     * Turns entities back into characters: the named ones escapeXml writes, &amp;nbsp; and the
     * numeric forms. Unknown entities stay as they are.
     */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        // Text without '&' comes back as the same instance, without running the regex.
        if (text.indexOf('&') == -1) {
            return text;
        }
        Matcher m = ENTITY_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (m.find()) {
            String entity = m.group(1);
            String replacement = null;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                // "&#x41;" and "&#65;" both give "A".
                replacement = numericEntity(entity.substring(2), 16, m.group(0));
            } else if (entity.startsWith("#")) {
                replacement = numericEntity(entity.substring(1), 10, m.group(0));
            } else if (entity.equals("amp")) {
                replacement = "&";
            } else if (entity.equals("lt")) {
                replacement = "<";
            } else if (entity.equals("gt")) {
                replacement = ">";
            } else if (entity.equals("quot")) {
                replacement = "\"";
            } else if (entity.equals("apos")) {
                replacement = "'";
            } else if (entity.equals("nbsp")) {
                // &nbsp; becomes a plain space, not U+00A0.
                replacement = " ";
            } else {
                replacement = m.group(0);
            }
            // quoteReplacement is needed because appendReplacement treats '$' and '\' specially,
            // and "&#36;" decodes to "$".
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The character of a numeric entity, or the entity itself when it names no code point. */
    private static String numericEntity(String digits, int radix, String original) {
        try {
            int codePoint = Integer.parseInt(digits, radix);
            // Values above 0x10FFFF are rejected. Digits too long for an int throw in parseInt. In
            // both cases the entity is kept as written.
            if (Character.isValidCodePoint(codePoint)) {
                return new String(Character.toChars(codePoint));
            }
        } catch (NumberFormatException e) {
            // too large for a code point
        }
        return original;
    }

    /** @see #unescape */
    public static String unescapeHtml(String text) {
        return unescape(text);
    }

    /** @see #unescape */
    public static String unescapeText(String text) {
        return unescape(text);
    }

    /** @see #unescape */
    public static String decodeEntities(String text) {
        return unescape(text);
    }

    /**
     * Makes a name that can be used as a file name: every character but letters, digits, '.', '-'
     * and '_' becomes '_'.
     */
    public static String escapeFileName(String name) {
        if (name == null) {
            return null;
        }
        // ASCII letters only, so every other char, including each accented letter, becomes '_': "a
        // b/é.txt" gives "a_b__.txt".
        return name.replaceAll("[^a-zA-Z0-9._\\-]", "_");
    }

    // ------------------------------------------------------------------ plain text

    /** Removes every markup tag. */
    public static String stripTags(String html) {
        if (html == null) {
            return null;
        }
        return TAG_PATTERN.matcher(html).replaceAll("");
    }

    /** @see #stripTags */
    public static String stripHtml(String html) {
        return stripTags(html);
    }

    /** The text a reader sees in a piece of HTML: no tags, entities decoded, trimmed. */
    public static String toPlainText(String html) {
        if (html == null) {
            return "";
        }
        // Tags are stripped before decoding, so "&lt;b&gt;" ends up as visible "<b>" instead of
        // being removed as a tag.
        return unescape(stripTags(html)).trim();
    }

    /** Each run of blanks (line ends included) becomes one space. */
    public static String normalizeSpaces(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\\s+", " ");
    }

    /** @see #normalizeSpaces */
    public static String normalizeText(String text) {
        if (text == null) {
            return null;
        }
        return normalizeSpaces(text).trim();
    }

    /** Removes control characters and the blanks at both ends. */
    public static String cleanText(String text) {
        if (text == null) {
            return null;
        }
        // \p{Cntrl} includes tabs and line ends, and they are removed without a space in their
        // place: "a\nb" gives "ab".
        return text.replaceAll("\\p{Cntrl}", "").trim();
    }

    /** Null-safe trim. */
    public static String trimText(String text) {
        return text == null ? null : text.trim();
    }

    /** True for null and for text made only of blanks. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * Wraps the text at word boundaries so no line is longer than 76 characters, putting the
     * separator between the lines.
     */
    public static String breakLines(String text, String separator) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length() + 16);
        int lineLength = 0;
        // split(" ") keeps empty strings between consecutive blanks, so double spaces survive. A
        // single word longer than 76 chars is never split.
        String[] words = text.split(" ");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // The check counts the space before the word. A line of 70 chars followed by a 6-char
            // word makes 77 > 76 and starts a new line. The lineLength > 0 test keeps a separator
            // from going before the first word.
            if (lineLength > 0 && lineLength + 1 + word.length() > LINE_LENGTH) {
                sb.append(separator);
                lineLength = 0;
            } else if (i > 0) {
                sb.append(' ');
                lineLength++;
            }
            sb.append(word);
            lineLength += word.length();
        }
        return sb.toString();
    }

    /**
     * Strips the tags and trims the text; a null text stays null. A text that held only markup
     * comes back shorter, which is how a page served in place of plain text is told apart.
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        return stripTags(text).trim();
    }

    // ------------------------------------------------------------------ URLs

    /** True when the text starts with a scheme such as "http://". */
    public static boolean hasScheme(String url) {
        // The text is trimmed first, so leading blanks don't hide a scheme.
        return url != null && SCHEME_PATTERN.matcher(url.trim()).find();
    }

    /** The scheme of the URL ("http", "https", ...), or null when it has none. */
    public static String getProtocol(String url) {
        if (url == null) {
            return null;
        }
        Matcher m = SCHEME_PATTERN.matcher(url.trim());
        return m.find() ? m.group(1).toLowerCase() : null;
    }

    /** @see #getProtocol */
    public static String extractProtocol(String url) {
        return getProtocol(url);
    }

    /** The URL without its "scheme://" start. */
    public static String stripProtocol(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        Matcher m = SCHEME_PATTERN.matcher(url);
        return m.find() ? url.substring(m.end()) : url;
    }

    /** @see #stripProtocol */
    public static String removeProtocol(String url) {
        return stripProtocol(url);
    }

    /**
     * The host of the URL (with its port, if any), lower case; the scheme, user info, path, query
     * and fragment are left out. Works on URLs without a scheme too.
     */
    public static String getDomain(String url) {
        if (url == null) {
            return null;
        }
        String rest = stripProtocol(url);
        int end = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            // A backslash also ends the host: "example.com\page" gives "example.com".
            if (c == '/' || c == '?' || c == '#' || c == '\\') {
                end = i;
                break;
            }
        }
        String host = rest.substring(0, end);
        // The last '@' is used, so all user info is dropped: "a@b@host" gives "host".
        int at = host.lastIndexOf('@');
        if (at != -1) {
            host = host.substring(at + 1);
        }
        return host.trim().toLowerCase();
    }

    /** @see #getDomain */
    public static String extractDomain(String url) {
        return getDomain(url);
    }

    /** @see #getDomain */
    public static String extractHost(String url) {
        return getDomain(url);
    }

    /** @see #getDomain */
    public static String domainOf(String url) {
        return getDomain(url);
    }

    /** @see #getDomain */
    public static String hostOf(String url) {
        return getDomain(url);
    }

    /** @see #getDomain */
    public static String normalizeDomain(String name) {
        return getDomain(name);
    }

    /**
     * Lower-cases the host; with stripWww its "www." start is dropped too, so both forms of a
     * site give the same key.
     */
    public static String normalizeHost(String host, boolean stripWww) {
        if (host == null) {
            return null;
        }
        host = host.trim().toLowerCase();
        if (stripWww && host.startsWith(WWW)) {
            host = host.substring(WWW.length());
        }
        return host;
    }

    /**
     * The "www." twin of a domain, which projects keep as its default alias: "example.com" gives
     * "www.example.com" and "www.example.com" gives "example.com". Null for an empty domain.
     */
    public static String getDomainAlias(String domain) {
        if (domain == null || domain.trim().length() == 0) {
            return null;
        }
        // No scheme is removed here, so the domain must already be bare.
        domain = domain.trim().toLowerCase();
        if (domain.startsWith(WWW)) {
            return domain.substring(WWW.length());
        }
        return WWW + domain;
    }

    /** @see #getDomainAlias */
    public static String getAliasName(String domain) {
        return getDomainAlias(domain);
    }

    /**
     * The domain one level up: "news.example.com" gives "example.com". A name of two labels or
     * fewer is returned as it is.
     */
    public static String getParentDomain(String domain) {
        if (domain == null) {
            return null;
        }
        String host = getDomain(domain);
        int first = host.indexOf('.');
        if (first == -1 || host.indexOf('.', first + 1) == -1) {
            return host;
        }
        return host.substring(first + 1);
    }

    /**
     * The name under which a domain can be reached: the domain itself, or, when it is a pattern
     * ("*"), the first of its aliases that is not one.
     */
    public static String combineDomain(String domain, Collection aliases) {
        // A '*' marks a pattern. When no alias qualifies, the domain comes back unchanged, even if
        // it is null, blank or a pattern.
        if (domain != null && domain.indexOf('*') == -1 && domain.trim().length() > 0) {
            return domain.trim();
        }
        if (aliases != null) {
            for (Iterator it = aliases.iterator(); it.hasNext();) {
                String alias = (String) it.next();
                if (alias != null && alias.indexOf('*') == -1 && alias.trim().length() > 0) {
                    return alias.trim();
                }
            }
        }
        return domain;
    }

    /**
     * What follows the domain in the URL, without the slash between: the page as a project
     * stores it. The empty string when the URL holds the domain only.
     */
    public static String stripDomain(String url, String domain) {
        if (url == null) {
            return null;
        }
        String rest = stripProtocol(url);
        // The domain is matched as a prefix, ignoring case. When it does not start the URL, the
        // host read from the URL is removed instead.
        if (domain != null && rest.toLowerCase().startsWith(domain.toLowerCase())) {
            rest = rest.substring(domain.length());
        } else {
            rest = rest.substring(getDomain(rest).length());
        }
        // a port left after the domain belongs to the host, not the page
        if (rest.startsWith(":")) {
            int slash = rest.indexOf('/');
            rest = slash == -1 ? "" : rest.substring(slash);
        }
        // Every leading slash is removed: "example.com//a" gives "a".
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return rest;
    }

    /** @see #stripDomain */
    public static String withoutDomain(String url) {
        return stripDomain(url, getDomain(url));
    }

    /** Like stripDomain, but null when there is no page. */
    public static String getPagePath(String url, String domain) {
        String page = stripDomain(url, domain);
        return page == null || page.length() == 0 ? null : page;
    }

    /** @see #getPagePath */
    public static String extractPage(String url, String domain) {
        return getPagePath(url, domain);
    }

    /** Drops one slash at the end of the URL. */
    public static String withoutTrailingSlash(String url) {
        if (url != null && url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** @see #withoutTrailingSlash */
    public static String removeTrailingSlash(String url) {
        return withoutTrailingSlash(url);
    }

    /**
     * The form two URLs are compared in: trimmed, "http://" when no scheme is given, scheme and
     * host in lower case and no slash after a bare host.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.length() == 0) {
            return url;
        }
        String protocol = getProtocol(url);
        if (protocol == null) {
            protocol = "http";
        }
        String host = getDomain(url);
        String page = stripDomain(url, host);
        return protocol + PROTOCOL_SEPARATOR + host + (page.length() > 0 ? "/" + page : "");
    }

    /** The URL as typed or found, trimmed and without the slash after a bare host. */
    public static String cleanUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        String rest = stripProtocol(url);
        // The slash is dropped only when the first slash after the host is the last char.
        // "example.com/" loses it, while "example.com/a/" keeps it.
        if (rest.indexOf('/') == rest.length() - 1) {
            url = withoutTrailingSlash(url);
        }
        return url;
    }

    /** The URL a browser can open: "http://" is put in front when no scheme is given. */
    public static String toBrowsableUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        return hasScheme(url) ? url : "http://" + url;
    }

    /**
     * The URL for a site entered as text: the text itself when it has a scheme, else the domain
     * with "http://" and the rest of the text.
     */
    public static String buildUrl(String text, String domain) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        if (hasScheme(text)) {
            return text;
        }
        String page = stripDomain(text, domain);
        return "http://" + domain + (page.length() > 0 ? "/" + page : "");
    }

    /** The URL of a local file. */
    public static String toUrl(String path) {
        if (path == null) {
            return null;
        }
        // toURI makes the path absolute, so a relative path is resolved against the working
        // directory.
        return new File(path).toURI().toString();
    }

    /** A URL as it is shown: no "http://" and no slash at the end. */
    public static String toDisplayUrl(Object url) {
        if (url == null) {
            return null;
        }
        String s = url.toString().trim();
        // Only "http" is dropped, so an https URL still shows its scheme.
        if ("http".equals(getProtocol(s))) {
            s = stripProtocol(s);
        }
        return withoutTrailingSlash(s);
    }

    /** The URL with each blank turned into %20, as a browser expects it. */
    public static String getRelativePath(String url) {
        if (url == null) {
            return null;
        }
        return url.trim().replace(" ", "%20");
    }

    /**
     * Percent-encodes the characters of the URL that may not stand in one (blanks, non-ASCII
     * characters, quotes, angle brackets) with the bytes of the given charset; the characters
     * that build the URL stay.
     */
    public static String encodeUrl(String url, String encoding) {
        if (url == null) {
            return null;
        }
        if (encoding == null) {
            encoding = "UTF-8";
        }
        StringBuffer sb = new StringBuffer(url.length() + 16);
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // '%' is kept, so sequences that are already encoded are not encoded twice. Blanks,
            // control chars and DEL are encoded.
            if (c > 0x20 && c < 0x7f && c != '"' && c != '<' && c != '>' && c != '\\' && c != '^'
                && c != '`' && c != '{' && c != '|' && c != '}') {
                sb.append(c);
            } else {
                byte[] bytes;
                try {
                    bytes = String.valueOf(c).getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    // An unknown charset name falls back to the platform default charset.
                    bytes = String.valueOf(c).getBytes();
                }
                for (int b = 0; b < bytes.length; b++) {
                    sb.append('%');
                    // & 0xff turns the signed byte into 0..255. The padding gives two digits, so
                    // 0x0A becomes "%0A" and UTF-8 "é" becomes "%C3%A9".
                    String hex = Integer.toHexString(bytes[b] & 0xff).toUpperCase();
                    if (hex.length() < 2) {
                        sb.append('0');
                    }
                    sb.append(hex);
                }
            }
        }
        return sb.toString();
    }

    /** Decodes the %xx sequences (UTF-8) of a URL; a URL that does not decode is returned as is. */
    public static String decodeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            // URLDecoder turns '+' into a blank, so '+' is sent as %2B first to keep it literal. A
            // malformed '%' sequence throws, and the URL is then returned unchanged.
            return URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /** The user agent sent to engines that ask for none of their own. */
    public static String defaultUserAgent() {
        return DEFAULT_USER_AGENT;
    }

    /** The charset a page names in its meta tags, or null when it names none. */
    public static String detectCharset(CharSequence html) {
        if (html == null) {
            return null;
        }
        Matcher m = CHARSET_PATTERN.matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /** The MD5 digest of the text as 32 hexadecimal digits. */
    public static String md5Hash(String text) {
        try {
            return Md5Util.md5(text);
        } catch (Exception e) {
            // The failure is rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e.toString());
        }
    }

    // ------------------------------------------------------------------ colours

    /** The colour as six hexadecimal digits, without '#': "ff0000" for red. */
    public static String toHexColor(Color color) {
        // getRGB holds alpha in its top byte, and the mask removes it. Leading zeros are added
        // back: blue is 0xff and becomes "0000ff".
        String hex = Integer.toHexString(color.getRGB() & 0xffffff);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    /** The colour as HTML writes it: "#ff0000" for red. */
    public static String colorToHex(Color color) {
        return "#" + toHexColor(color);
    }

    /** @see #colorToHex */
    public static String toHexString(Color color) {
        return colorToHex(color);
    }

    /** Black on light colours, white on dark ones. */
    public static Color getContrastColor(Color color) {
        // These are the ITU-R BT.601 luma weights scaled by 1000. Pure red gives 255*299/1000 =
        // 76, so the result is white. Yellow gives (76245+149685)/1000 = 225, so the result is
        // black.
        int luminance = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }
}
