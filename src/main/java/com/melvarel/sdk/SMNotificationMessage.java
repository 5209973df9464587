package com.melvarel.sdk;

import android.os.Bundle;

/**
 * Represents a notification message, note that some properties can be empty or null, depending on the type of message.
 */
public class SMNotificationMessage extends NotificationMessage {

    /**
     * The version is fixed so serialized instances stay readable as long as the fields stay
     * compatible.
     */
    static final long serialVersionUID = 1L;

    /**
     * Returns the date of creation
     *
     * @return The creation date
     */
    @SuppressWarnings("unused")
    public long getCreationDate() { return creationTime; }

    /**
     * Returns the expiration date
     *
     * @return The expiration date
     */
    @SuppressWarnings("WeakerAccess")
    public long getExpirationDate() { return expirationTime; }

    /**
     * Returns the body that should be displayed for In-App messages
     *
     * @return The body
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getIAMBody() { return body; }

    /**
     * Returns the array of buttons that should be displayed for In-App messages
     *
     * @return The buttons
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public SMNotificationButton[] getIAMButtons() { return buttons; }

    /**
     * Returns the array of markers (or pins) that are associated with the In-App message
     *
     * @return The markers for the message
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public SMMapMarker[] getIAMMarkers() { return mapMarkers; }

    /**
     * Returns the title that should be displayed for In-App messages
     *
     * @return The title
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getIAMTitle() { return title; }

    /**
     * Returns the type of the In-App message, the view on which the message must be displayed
     *
     * @return The type of the message
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public SMMessageType getIAMType() { return messageType; }

    /**
     * Returns the Id of the message
     *
     * @return The Id of the message
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getId() { return messageId; }

    /**
     * Returns the main action button of the message, this is the action to execute when a push notification is clicked
     *
     * @return The button when pushed
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public SMNotificationButton getMainAction() { return mainButton; }

    /**
     * Returns the type of media associated to the message, can be empty if there is no media associated
     *
     * @return The media type of the push message, if there is one
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getMediaType() { return mediaType; }

    /**
     * Returns the URL of the media associated to the message, can be empty if there is no media associated
     *
     * @return The URL of the media for the push message, if there is one
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getMediaUrl() { return mediaUrl; }

    /**
     * Returns the body that should be displayed for push messages in the Notification Center
     *
     * @return The body
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getNotificationBody() { return notificationBody; }

    /**
     * Returns the array of buttons that should be displayed for push messages in the Notification Center
     *
     * @return The buttons
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public SMNotificationButton[] getNotificationButtons() { return notificationButtons; }

    /**
     * Returns the title that should be displayed for push messages in the Notification Center
     *
     * @return The title
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public String getNotificationTitle() { return notificationTitle; }

    /**
     * Returns the date of reception
     *
     * @return The reception date
     */
    @SuppressWarnings("unused")
    public long getReceptionDate() {
        // Reception time as stored in timestamp. Its unit matches that of creation and expiration
        // time.
        return timestamp;
    }

    /**
     * Builds the message from push extras; the parsing happens in NotificationMessage.
     */
    SMNotificationMessage(Bundle extras) {
        super(extras);
    }

    /**
     * Public no-argument constructor; all fields keep the defaults set by NotificationMessage.
     */
    public SMNotificationMessage() {
        super();
    }
}
