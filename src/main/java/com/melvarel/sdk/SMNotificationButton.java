/*
 * Holds one button of a message in package-visible fields, which SDK code fills and the public
 * getters only read. Being Serializable lets the button be stored inside cached messages.
 */
package com.melvarel.sdk;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A button of a message, read from the push or In-App JSON.
 */
public class SMNotificationButton implements Serializable {

    /**
     * Keeping this fixed lets copies written by earlier builds still deserialize while the fields
     * stay compatible.
     */
    static final long serialVersionUID = 1;

    String id;
    String label;
    String value;
    SMLinkAction action;
    Hashtable<String, String> data;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public SMLinkAction getAction() {
        return action;
    }

    public Hashtable<String, String> getData() {
        return data;
    }
}
