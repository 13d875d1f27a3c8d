/*
 * Holds one search hit as a mutable bean: plain setters and getters over nine fields, a
 * constructor that gives every String field an empty string and the category a fresh
 * GoogleSearchDirectoryCategory, and a toString that renders all fields as an indented, bracketed
 * block. Because the constructor leaves no field null, toString works on a freshly built element.
 * The setters do no checks, so a null passed to setDirectoryCategory makes toString throw a
 * NullPointerException.
 */
package com.evdevel.util.gapi;

import java.io.StringWriter;

public class GoogleSearchResultElement {
    /**
     * URL.
     */
    private String url;

    /**
     * Title.
     */
    private String title;

    /**
     * Snippet.
     */
    private String snippet;

    /**
     * Directory category.
     */
    private GoogleSearchDirectoryCategory directoryCategory;

    /**
     * Directory title.
     */
    private String directoryTitle;

    /**
     * Summary.
     */
    private String summary;

    /**
     * Cached size.
     */
    private String cachedSize;

    /**
     * Related information.
     */
    private boolean relatedInformationPresent;

    /**
     * Host name.
     */
    private String hostName;

    /**
     * Set URL.
     */
    public void setURL(String set){
        url = set;
    }

    /**
     * Get URL.
     */
    public String getURL(){
        return url;
    }

    /**
     * Set title.
     */
    public void setTitle(String set){
        title = set;
    }

    /**
     * Get title.
     */
    public String getTitle(){
        return title;
    }

    /**
     * Set snippet.
     */
    public void setSnippet(String set){
        snippet = set;
    }

    /**
     * Get snippet.
     */
    public String getSnippet(){
        return snippet;
    }

    /**
     * Set directory category.
     */
    public void setDirectoryCategory(GoogleSearchDirectoryCategory set){
        directoryCategory = set;
    }

    /**
     * Get directory category.
     */
    public GoogleSearchDirectoryCategory getDirectoryCategory(){
        return directoryCategory;
    }

    /**
     * Set directory title.
     */
    public void setDirectoryTitle(String set){
        directoryTitle = set;
    }

    /**
     * Get directory title.
     */
    public String getDirectoryTitle(){
        return directoryTitle;
    }

    /**
     * Set summary.
     */
    public void setSummary(String set){
        summary = set;
    }

    /**
     * Get summary.
     */
    public String getSummary(){
        return summary;
    }

    /**
     * Set cached size.
     */
    public void setCachedSize(String set){
        cachedSize = set;
    }

    /**
     * Get cached size.
     */
    public String getCachedSize(){
        return cachedSize;
    }

    /**
     * Set related information present.
     */
    public void setRelatedInformationPresent(boolean set){
        relatedInformationPresent = set;
    }

    /**
     * Get related information present.
     */
    public boolean getRelatedInformationPresent(){
        return relatedInformationPresent;
    }

    /**
     * Set host name.
     */
    public void setHostName(String set){
        hostName = set;
    }

    /**
     * Get host name.
     */
    public String getHostName(){
        return hostName;
    }

    /**
     * Constructs a result element.
     */
    public GoogleSearchResultElement(){
        // Empty strings rather than nulls, so toString prints "" for anything never set instead of
        // the word null.
        url = "";
        title = "";
        snippet = "";

        // Each element gets its own empty category object rather than a shared one. Changing one
        // element's category through getDirectoryCategory therefore leaves the categories of other
        // elements alone.
        directoryCategory = new GoogleSearchDirectoryCategory();
        directoryTitle = "";

        summary = "";

        cachedSize ="";

        hostName = "";
    }

    /**
     * Generates a string.
     */
    @Override
    public String toString(){
        // The block starts with a newline and a two-space indent. GoogleSearchResult.toString also
        // prefixes each element with "\n  ", so the element appears nested inside its Rs list.
        StringWriter writer = new StringWriter();
        writer.write("\n  [");
        writer.write("\n  URL  = \"" + url + "\"");
        writer.write("\n  Title = \"" + title + "\"");
        writer.write("\n  Snippet = \"" + snippet + "\"");
        // The category is inlined through its own toString, giving {SpecialEncoding="...",
        // FullViewableName="..."} on this one line.
        writer.write("\n  Directory Category = " + directoryCategory.toString());
        writer.write("\n  Directory Title = \"" + directoryTitle + "\"");
        writer.write("\n  Summary = \"" + summary + "\"");
        writer.write("\n  Cached Size = \"" + cachedSize + "\"");
        // The boolean prints unquoted while String fields are wrapped in quotes. Values are not
        // escaped, so a quote inside a title shows up as-is.
        writer.write("\n  Related information present = " + relatedInformationPresent);
        writer.write("\n  Host Name = \"" + hostName + "\"");
        writer.write("\n  ]");
        writer.flush();

        return writer.toString();
    }

}
