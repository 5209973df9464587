/*
 * Content kinds Html, Url and Image with their integer codes. Gson accepts either the number or
 * the lowercase name, so "2" and "url" both become Url, and fromInteger returns null for unknown
 * codes.
 */
package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

public enum SMContentType {
    @SerializedName(value = "1", alternate = "html")
    Html(1),
    @SerializedName(value = "2", alternate = "url")
    Url(2),
    @SerializedName(value = "3", alternate = "image")
    Image(3);

    private final int id;

    SMContentType(int id) {
        this.id = id;
    }

    public static SMContentType fromInteger(int value) {
        switch (value) {
            case 1:
                return Html;
            case 2:
                return Url;
            case 3:
                return Image;
        }
        return null;
    }

    public int getValue() {
        return this.id;
    }
}
