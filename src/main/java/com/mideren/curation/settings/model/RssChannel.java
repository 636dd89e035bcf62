/*
 * Holds one RSS feed's URL and category under a random id. The no-argument constructor and setters
 * serve JSON reading, where the stored id replaces the random one.
 */
package com.mideren.curation.settings.model;

import java.util.UUID;

/**
 * An RSS feed's URL and the category it is listed under. Stored as JSON.
 */
public class RssChannel {
    /**
     * Each instance gets its own id, and with it its own file, even when two share a URL.
     */
    private String id = UUID.randomUUID().toString();
    private String url;
    private String category;

    public RssChannel() {
    }

    public RssChannel(String url, String category) {
        this.url = url;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
