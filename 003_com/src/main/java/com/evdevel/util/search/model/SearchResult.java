/*
 * Mutable bean implementing ResultType that holds one search hit's title, summary, URL, click URL,
 * modification date, MIME type and cache info. Each value is stored and returned as given, with no
 * validation or copying by this class. The cache is kept internally as the concrete CacheInfo
 * type.
 */
package com.evdevel.util.search.model;

import com.yahoo.search.web.v1.CacheType;
import com.yahoo.search.web.v1.ResultType;

public class SearchResult implements ResultType {
    private String title;
    private String summary;
    private String url;
    private String clickUrl;
    private String modificationDate;
    private String mimeType;
    private CacheInfo cache;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getModificationDate() {
        return this.modificationDate;
    }

    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public CacheType getCache() {
        return this.cache;
    }

    /**
     * Any CacheType that is not a CacheInfo throws ClassCastException here; null is stored as
     * null.
     */
    public void setCache(CacheType cache) {
        this.cache = (CacheInfo)cache;
    }
}
