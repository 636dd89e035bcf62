/*
 * Holds a composed post's title and HTML body; publishTask builds one only for Tumblr accounts.
 */
package com.mideren.curation.contentbuilder.model;

/**
 * A post composed in the content builder.
 */
public class Post {
    private final String title;
    private final String htmlContent;

    public Post(String title, String htmlContent) {
        this.title = title;
        this.htmlContent = htmlContent;
    }

    public String getTitle() {
        return title;
    }

    public String getHtmlContent() {
        return htmlContent;
    }
}
