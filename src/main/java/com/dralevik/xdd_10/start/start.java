/*
 * Immutable value built by startParser, holding the splash image URL and the link that image
 * opens.
 */
package com.dralevik.xdd_10.start;

/**
 * Launch settings: the splash image URL and the link it opens.
 */
public class start {
    private final String img;
    private final String url;

    public start(String img, String url) {
        this.img = img;
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public String getUrl() {
        return url;
    }
}
