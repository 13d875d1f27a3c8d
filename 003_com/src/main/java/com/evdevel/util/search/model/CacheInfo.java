/*
 * Mutable holder for a cached page's URL and size, implementing CacheType so SearchResult can
 * carry it.
 */
package com.evdevel.util.search.model;

import com.yahoo.search.web.v1.CacheType;

public class CacheInfo implements CacheType {
    private String url;
    private String size;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
