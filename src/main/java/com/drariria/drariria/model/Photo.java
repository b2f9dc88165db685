/*
 * Describes one listing image as mapped from JSON by Gson; Listing.getCover compares category
 * against "cover" to pick its cover image, falling back to the first photo otherwise.
 */
package com.drariria.drariria.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class Photo implements Serializable {

    @Expose
    @SerializedName("category")
    private String category;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    public String getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
