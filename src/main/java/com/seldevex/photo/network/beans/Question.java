/*
 * Survey question read by Gson. Its kind arrives as free text, which type() maps onto the Type
 * enum.
 */
package com.seldevex.photo.network.beans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Question implements Serializable, Cloneable {

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("count")
    public Integer count;

    @Expose
    @SerializedName("options")
    public List<String> options;

    @Expose
    @SerializedName("title")
    public String title;

    /**
     * Uppercases the text and swaps spaces for underscores, so "star rating" becomes STAR_RATING.
     * A null type, or text with no matching constant, falls back to UNKNOWN.
     */
    public Type type() {
        try {
            return Type.valueOf(this.type.toUpperCase().replace(" ", "_"));
        } catch (Exception e) {
            return Type.UNKNOWN;
        }
    }


    public enum Type {
        UNKNOWN,
        DATE,
        STAR_RATING,
        SINGLE_CHOICE,
        MULTIPLE_CHOICE,
        SHORT_TEXT,
        LONG_TEXT
    }
}
