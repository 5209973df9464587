/*
 * The public view of an In-App message: read-only getters over the fields it inherits, plus a seen
 * flag that is serialized after those fields.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * An In-App message, as the app receives it.
 */
public class SMInAppMessage extends InternalInAppMessage {

    static final long serialVersionUID = 1;

    /**
     * <code>true</code> once the message was displayed or marked as seen
     */
    boolean seen = false;

    public SMInAppMessage() {
    }

    SMInAppMessage(String json) {
        super(json);
    }

    /**
     * Copies each field by reference, so the buttons, map markers and custom properties are shared
     * with the source message; seen starts out false.
     */
    SMInAppMessage(InternalInAppMessage message) {
        this.title = message.title;
        this.body = message.body;
        this.messageId = message.messageId;
        this.customProperties = message.customProperties;
        this.logicalType = message.logicalType;
        this.messageType = message.messageType;
        this.buttons = message.buttons;
        this.timestamp = message.timestamp;
        this.mapMarkers = message.mapMarkers;
        this.creationTime = message.creationTime;
        this.expirationTime = message.expirationTime;
    }

    public String getId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public SMMessageType getType() {
        return messageType;
    }

    public SMNotificationButton[] getButtons() {
        return buttons;
    }

    public SMMapMarker[] getMapMarkers() {
        return mapMarkers;
    }

    public Hashtable<String, String> getCustomProperties() {
        return customProperties;
    }

    public long getCreationDate() {
        return creationTime;
    }

    public long getExpirationDate() {
        return expirationTime;
    }

    public boolean hasBeenSeen() {
        return seen;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The flag is read right after the inherited fields, in the same order writeExternal
        // writes them. It was written as a boxed Boolean, so readObject's result is cast back to
        // Boolean.
        seen = (Boolean) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(seen);
    }
}
