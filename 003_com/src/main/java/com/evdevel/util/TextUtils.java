package com.evdevel.util;

import java.util.HashSet;
import java.util.Iterator;

/*
 * Helper class for text operations
 */

public class TextUtils {
    public static final HashSet SPECIAL_CHARS = buildSpecialChars();
    /**
     * Splits on runs of two or more dots, a dot followed by whitespace, "?" or "!". A dot inside
     * "v1.2" does not split.
     */
    public static final String SENTENCE_SPLIT_REGEX = "([.][.]+|[.]\\s+|[?]|[!])";

    public static final String HTML_OPEN = "<html>";
    public static final String HTML_CLOSE = "</html>";

    public static final String BOLD_OPEN = "<b>";
    public static final String BOLD_CLOSE = "</b>";

    /*
     * Returns the trimmed string without the specified (trimmed) affix at the beginning and at the end.
     * If the string or the affix is null or empty, the string is returned untouched.
     */
    public static String stripAffix(String string, String affix) {
        // Null or empty input is returned as given, without trimming.
        if ( (string == null) || (string.length() == 0) ||
             (affix == null) || (affix.length() == 0))
            return string;

        affix = affix.trim() ;
        string = string.trim() ;

        // The affix is removed at most once at each end. Example: " 'abc' " with affix "'" gives
        // "abc".
        if (string.startsWith(affix))
            string = string.substring(affix.length());

        if (string.endsWith(affix))
            string = string.substring(0, string.length() - affix.length()) ;

        return string ;
    }

    /*
     * Returns the specified string wrapped in HTML tags, optionally in bold
     */
    public static String wrapHtml(String str, boolean bold) {
        StringBuffer sb = new StringBuffer(HTML_OPEN);

        if (bold) {
            sb.append(BOLD_OPEN);
        }

        // The text is not escaped, so any markup in str is rendered.
        sb.append(str);

        if (bold) {
            sb.append(BOLD_CLOSE);
        }

        sb.append(HTML_CLOSE);

        return sb.toString();
    }

    /**
     * Performs a "fuzzy" text search inside another string. The text is normalized before the search eliminating
     * leading and trailing spaces and converting the whole string to lower case.
     */
    public static boolean fuzzyContains(String input, String searchFor) {
        // Both arguments must be non-null here. Null handling exists only in matchesFuzzy.
        input = input.toLowerCase().trim();
        searchFor = searchFor.toLowerCase().trim();

        String compactVersion = searchFor.replaceAll("\\s+", "");

        return matchesFuzzy(input, searchFor, compactVersion);
    }

    /**
     * Performs a "fuzzy" text search inside another string.
     * Since the method does not perform any conversions / normalizations, fuzzyContains(...) should be used to
     * normalize the text prior to the search.
     */
    public static boolean matchesFuzzy(String input, String searchFor, String compactVersion) {
        // A null input matches only a null search string.
        if (input == null) {
            return searchFor == null;
        }

        if (input.contains(searchFor)) {
            return true;
        }

        if (compactVersion == null) {
            compactVersion = searchFor.replaceAll("\\s+", "");
        }

        if (input.contains(compactVersion)) {
            return true;
        }

        // Symbols become spaces and then all whitespace is removed, so "foo-bar" matches "foobar".
        String noSymbols = stripSymbols(input, true);
        noSymbols = noSymbols.replaceAll("\\s+", "");

        if (noSymbols.contains(compactVersion)) {
            return true;
        }

        // Last resort: every space-separated token must occur somewhere, in any order. Example:
        // "bar foo" matches "foo-bar". Consecutive spaces produce empty tokens, which always
        // match.
        String[] tokens = searchFor.split(" ");
        for (String token : tokens) {
            if (false == noSymbols.contains(token)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the position of the specified sub-string in the original string.
     * This method converts both strings to lower case and eliminates leading and trailing spaces. See
     * fuzzyIndexOf(String parent, String child, String compactChild) for additional details.
     */
    public static int fuzzyIndexOf(String parent, String child) {
        parent = parent.toLowerCase().trim();
        child = child.toLowerCase().trim();

        String compactChild = child.replaceAll("\\s+", "");

        return fuzzyIndexOf(parent, child, compactChild);
    }

    /**
     * Same purpose of the method above, but does not perform any conversions on the input, thus permitting
     * a preparation of the input on the caller side.
     */
    public static int fuzzyIndexOf(String parent, String child, String compactChild) {
        if (parent == null) {
            return -1;
        }

        int pos = parent.indexOf(child);
        if (pos != -1) {
            return pos;
        }

        if (compactChild == null) {
            compactChild = child.replaceAll("\\s+", "");
        }

        pos = parent.indexOf(compactChild);
        if (pos != -1) {
            return pos;
        }

        // From here on, positions index the stripped and compacted text, not parent, so they can
        // be smaller than the real offset.
        String noSymbols = stripSymbols(parent, true);
        noSymbols = noSymbols.replaceAll("\\s+", "");

        pos = noSymbols.indexOf(compactChild);
        if (pos != -1) {
            return pos;
        }

        String[] tokens = child.split(" ");
        // Holds the position of the first token in search order, not the smallest position. The
        // method returns -1 as soon as any token is missing.
        int minPos = -1;
        for (String token : tokens) {
            pos = noSymbols.indexOf(token);
            if (pos != -1) {
                if (minPos == -1) {
                    minPos = pos;
                }
            }
            else {
                return -1;
            }
        }

        return minPos;
    }

    /**
     * Scores the position of pattern inside word, scaled by the token counts of both.
     */
    public static int matchScore(String pattern, String word) {
        // Position 0 scores 100, and later positions score lower, possibly below 0. Example: "foo
        // bar" in "x foo bar" has position 2 and 2 pattern tokens, giving 100. Dividing by 3/2
        // gives 66, so the result is 34.
        final int nearestPosition = TextUtils.fuzzyIndexOf(word, pattern);
        if (nearestPosition == -1) {
            return 0;
        }
        final int patternTokens = pattern.split("\\s+").length;
        double score = (double) nearestPosition / patternTokens * 100.0;

        final int wordTokens = word.split("\\s+").length;
        score /= ((double) wordTokens / patternTokens);

        return 100 - (int) score;
    }

    /**
     * Gets the percentage for the number of words in text against the number of words in the other.
     */
    public static int wordCountPercent(String text, String other) {
        // Integer division truncates: 3 words against 4 gives 75. If other has no words, this
        // throws ArithmeticException.
        return (countWords(text) * 100) / countWords(other);
    }

    /**
     * Returns the number of words in a sentence.
     */
    private static int countWordsInSentence(String sentence) {
        // Punctuation and the "&gt;"/"&lt;" entities are removed before splitting. Terms that are
        // a lone special symbol, such as "-", are not counted.
        String[] terms = sentence.replaceAll(",", "").replaceAll(":", "").replaceAll("&gt;", "").replaceAll("&lt;", "").replaceAll(";", "").split("\\s+");
        if (terms != null && terms.length > 0) {
            int wordCount = 0;
            for (int i = 0; i < terms.length; i++) {
                String term = terms[i].trim().toLowerCase();
                if (term.length() == 0 || SPECIAL_CHARS.contains(term)) {
                    continue;
                }
                wordCount++;
            }
            return wordCount;
        }
        return 0;
    }

    /**
     * Returns the number of words in a text.
     */
    public static int countWords(String license) {
        int wordCount = 0;

        // Sentence delimiters are consumed by the split, so they never count as words.
        String[] sentences = license.split(SENTENCE_SPLIT_REGEX);
        if (sentences != null && sentences.length > 0) {
            for (int i = 0; i < sentences.length; i++) {
                wordCount += countWordsInSentence(sentences[i].trim());
            }
        }
        return wordCount;
    }

    private static HashSet buildSpecialChars() {
        HashSet specialChars = new HashSet();

        specialChars.add("-");
        specialChars.add("_");
        specialChars.add("+");
        specialChars.add("=");
        specialChars.add(")");
        specialChars.add("(");
        specialChars.add("*");
        specialChars.add("^");
        specialChars.add("%");
        specialChars.add("$");
        specialChars.add("#");
        specialChars.add("@");
        specialChars.add(",");
        specialChars.add(":");
        specialChars.add(";");
        specialChars.add("{");
        specialChars.add("}");
        specialChars.add("[");
        specialChars.add("]");
        specialChars.add("(");
        specialChars.add(")");
        specialChars.add(">");
        specialChars.add("<");
        specialChars.add("|");
        specialChars.add("\\");
        specialChars.add("/");
        specialChars.add("\"");
        specialChars.add("'");
        specialChars.add("&");
        specialChars.add("\u00ef\u00bf\u00bd");
        specialChars.add("*");
        specialChars.add("`");
        specialChars.add("~");

        return specialChars;
    }

    /*
     * Replaces every occurrence of the first character of each special symbol with a space.
     * Symbols starting with '.' are only replaced when includeDots is set.
     */
    public static String stripSymbols(String input, boolean includeDots) {
        // Every symbol maps to a space, so the unordered iteration of the HashSet does not change
        // the result. Only the first character of each entry is used.
        for (Iterator iter = SPECIAL_CHARS.iterator(); iter.hasNext();) {
            String symbol = (String) iter.next();
            if (!includeDots && symbol.charAt(0) == '.')
                continue;

            input = input.replace(symbol.charAt(0), ' ');
        }

        return input;
    }
}
