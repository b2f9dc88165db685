/*
 * Maps one page of listing results from JSON: data holds this page's listings and nextPageUrl the
 * link for fetching the following page.
 */
package com.drariria.drariria.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

public class ListingPage {

    @Expose
    @SerializedName("next_page_url")
    private String nextPageUrl;

    @Expose
    @SerializedName("data")
    private ArrayList<Listing> data = null;

    public ArrayList<Listing> getData() {
        return data;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }
}
