package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Specifies the available behaviors of message buttons
 *
 */
public enum SMLinkAction {

    /**
     * A custom behavior.
     */
    @SerializedName(alternate = {"simple"}, value = "0")
    simple(0),

    /**
     * Dialing the phone number set by a previous instance of
     * <code>SMMessageButton</code>.
     * More than one button can be set.
     *
     */
    @SerializedName(alternate = {"phone"}, value = "1")
    phone(1),

    /**
     * Opens an SMS message. Two or more buttons can be set. Only the first one is used.
     */
    @SerializedName(alternate = {"sms"}, value = "2")
    sms(2),

    /**
     * Opens an email message. Two or more buttons can be set. Only the first one is used.
     */
    @SerializedName(alternate = {"mail"}, value = "3")
    mail(3),

    /**
     * Opens an URL. Two or more buttons can be set. Only the first one is used.
     * A custom behavior can be set to open the URL differently or to manage what happens when
     * the button is clicked.
     */
    @SerializedName(alternate = {"url"}, value = "4")
    url(4),

    /**
     * Opens an external app. Two or more buttons can be set. Only the first one is used.
     */
    @SerializedName(alternate = {"externalApp", "externalapp"}, value = "5")
    externalApp(5),

    /**
     * Opens the Play Store. Two or more buttons can be set. Only the first one is used.
     */
    @SerializedName(alternate = {"rateApp", "rateapp"}, value = "6")
    rateApp(6),

    /**
     * Send a local broadcast message. Two or more buttons can be set. Only the first one is used.
     */
    @SerializedName(alternate = {"broadcastEvent", "broadcastevent"}, value = "7")
    broadcastEvent(7),

    /**
     * Adds a card to Google Pay. Two or more buttons can be set. Only the first one is used.
     */
    @SerializedName(alternate = {"passbook"}, value = "11")
    passbook(11),

    /**
     * Opens a DeepLink. Two or more buttons can be set. Only the first one is used.
     */
    @SerializedName(alternate = {"deepLink", "deeplink"}, value = "13")
    deeplink(13);

    private final int id;

    SMLinkAction(int id) {
        this.id = id;
    }

    /**
     * Maps wire codes to actions; codes 8 to 10, 12 and any other unknown value return null.
     */
    public static SMLinkAction fromInteger(int value) {
        switch (value) {
            case 0:
                return simple;
            case 1:
                return phone;
            case 2:
                return sms;
            case 3:
                return mail;
            case 4:
                return url;
            case 5:
                return externalApp;
            case 6:
                return rateApp;
            case 7:
                return broadcastEvent;
            case 11:
                return passbook;
            case 13:
                return deeplink;
        }
        return null;
    }

    public int getValue() {
        return id;
    }
}
