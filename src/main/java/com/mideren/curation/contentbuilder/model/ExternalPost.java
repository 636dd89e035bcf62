/*
 * Holds one feed item's link, title and description text, fixed at construction.
 */
package com.mideren.curation.contentbuilder.model;

/**
 * An item read from an RSS channel.
 */
public class ExternalPost {
    private final String url;
    private final String title;
    private final String description;

    /**
     * readFeed passes an empty string, never null, as the description of an item that has none.
     */
    public ExternalPost(String url, String title, String description) {
        this.url = url;
        this.title = title;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
