package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Specifies the available type of a <code>InternalInAppMessage</code> object.
 *
 */
public enum SMMessageType {

    /**
     * A undefined message.
     */
    @SerializedName(alternate = {"undefined"}, value = "-2")
    Undefined(-2),

    /**
     * A hidden message.
     */
    @SerializedName(alternate = {"hidden"}, value = "-1")
    Hidden(-1),
    /**
     * A message contains title, body and buttons that could be displayed as a popup/dialog.
     */
    @SerializedName(alternate = {"alert"}, value = "0")
    Alert(0),

    /**
     * A message returns an HTML that could be diplayed in a web view.
     */
    @SerializedName(alternate = {"html"}, value = "1")
    Html(1),

    /**
     * A message returns an URL that could be navigated in a web view.
     */
    @SerializedName(alternate = {"url"}, value = "2")
    Url(2),

    /**
     * A message returns an Image that could be diplayed in a web view.
     */
    @SerializedName(alternate = {"image"}, value = "3")
    Image(3),

    /**
     * A message returns a Map with locations and description for those locations.
     */
    @SerializedName(alternate = {"map"}, value = "4")
    Map(4),

    /**
     * A message type for the passbook model.
     */
    @SerializedName(alternate = {"passbook"}, value = "5")
    Passbook(5);

    private final int id;

    /**
     * The id mirrors the numeric wire code in the SerializedName value.
     */
    SMMessageType(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }
}
