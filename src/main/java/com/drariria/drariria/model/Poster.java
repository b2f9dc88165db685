/*
 * Maps a listing's user JSON object, keeping only its type; Serializable so the enclosing Listing
 * can be serialized.
 */
package com.drariria.drariria.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class Poster implements Serializable {

    @Expose
    @SerializedName("type")
    private String type;

    public String getType() {
        return type;
    }
}
