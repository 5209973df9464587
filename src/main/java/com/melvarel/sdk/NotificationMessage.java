/*
 * Models a push notification payload and moves it between the three carriers the SDK uses: an
 * Android Bundle, WorkManager Data and a JSON string. Each constructor builds a JSON text and
 * hands it to init. init fills the notification fields from "aps" and the message fields from
 * "sm", then decrypts or masks them when "sm.encrypt.token" is present. The static converters copy
 * the same six keys (aps, sm, pushType, pushMedia, btn, mainAction), so a Bundle can pass through
 * a worker and be parsed again. writeExternal and readExternal persist the object behind a leading
 * version number, and that number decides which fields readExternal expects.
 */
package com.melvarel.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.Data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

@Instrumented
class NotificationMessage extends InternalInAppMessage implements Externalizable {
    static final long serialVersionUID = 1L;

    /**
     * Copies the six payload keys from a JSON string into a Bundle as strings. For a nested
     * object, getString yields its JSON text, so "aps" becomes something like {"alert":{...}}.
     * "aps" and "sm" are required: if either is missing, getString throws, the error is logged and
     * the bundle is returned holding only the keys put before the failure. Optional keys are
     * skipped when they are absent or JSON null.
     */
    static Bundle bundleFromJson(String jsonToBundle) {
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(jsonToBundle);
            bundle.putString("aps", jsonObject.getString("aps"));
            bundle.putString("sm", jsonObject.getString("sm"));

            if (!jsonObject.isNull("pushType")) {
                bundle.putString("pushType", jsonObject.getString("pushType"));
            }

            if (!jsonObject.isNull("pushMedia")) {
                bundle.putString("pushMedia", jsonObject.getString("pushMedia"));
            }

            if (!jsonObject.isNull("btn")) {
                bundle.putString("btn", jsonObject.getString("btn"));
            }

            if (!jsonObject.isNull("mainAction")) {
                bundle.putString("mainAction", jsonObject.getString("mainAction"));
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Could not create a bundle from the json string", e);
        }
        return bundle;
    }

    /**
     * Inverse of dataFromBundle. A key missing from Data is stored as a null string, which the
     * Bundle constructor later writes out as JSON null.
     */
    static Bundle bundleFromData(Data data) {
        Bundle bundle = new Bundle();
        bundle.putString("aps", data.getString("aps"));
        bundle.putString("pushType", data.getString("pushType"));
        bundle.putString("pushMedia", data.getString("pushMedia"));
        bundle.putString("btn", data.getString("btn"));
        bundle.putString("mainAction", data.getString("mainAction"));
        bundle.putString("sm", data.getString("sm"));
        return bundle;
    }

    /**
     * Copies the six payload keys into a Data builder for a worker request. The builder is
     * returned unbuilt, so callers can add flags such as NeedsDecryption before calling build().
     */
    static Data.Builder dataFromBundle(Bundle bundle) {
        Data.Builder builder = new Data.Builder();

        builder.putString("aps", bundle.getString("aps"));
        builder.putString("pushType", bundle.getString("pushType"));
        builder.putString("pushMedia", bundle.getString("pushMedia"));
        builder.putString("btn", bundle.getString("btn"));
        builder.putString("mainAction", bundle.getString("mainAction"));
        builder.putString("sm", bundle.getString("sm"));

        return builder;
    }

    /**
     * Push display mode, carried by the integer "pushType" field of the payload.
     */
    enum DisplayType {
        Hidden(-1),
        NotificationOnly(0),
        ShowDialog(1);

        private final int id;

        DisplayType(int id) {
            this.id = id;
        }

        /**
         * Maps the payload integer to a constant. Any value other than -1, 0 or 1 gives null, so
         * displayType ends up null rather than causing an exception.
         */
        public static DisplayType fromInteger(int value) {
            switch (value) {
                case -1:
                    return Hidden;
                case 0:
                    return NotificationOnly;
                case 1:
                    return ShowDialog;
            }
            return null;
        }

        public int getValue() {
            return id;
        }

    }

    /**
     * Serialization format version, written first by writeExternal. readExternal compares the
     * stored value against 1.4, 1.5 and 3.4 to decide which fields follow.
     */
    double version = 3.4;

    String notificationTitle = "";
    String notificationBody = "";

    int badge = 0;
    String sound = "";

    /**
     * Action buttons from the top-level "btn" key. These are separate from the inherited buttons,
     * which are parsed from "sm.btn".
     */
    SMNotificationButton[] notificationButtons;

    String mediaUrl = "";
    String mediaType = "";

    /**
     * Set only when the payload's main action is something other than SMLinkAction.simple; null
     * otherwise.
     */
    SMNotificationButton mainButton;

    DisplayType displayType;

    /**
     * True only when the payload was encrypted and no security key was available, so the texts
     * were masked. PushManager uses it to skip storing the message and to fetch the key.
     */
    boolean needsDecryption = false;

    public NotificationMessage() {
    }

    /**
     * Rebuilds a JSON object by concatenating raw Bundle values, which are already JSON texts as
     * produced by bundleFromJson. A missing key concatenates as the literal null: if "pushType" is
     * absent the text contains , "pushType" : null, which init's isNull checks treat as absent.
     * Every message built this way is marked as a push.
     */
    NotificationMessage(Bundle data) {
        String json = "{ \"aps\" : " + data.getString("aps");
        json += ", \"pushType\" : " + data.getString("pushType");
        json += ", \"btn\" : " + data.get("btn");
        json += ", \"pushMedia\" : " + data.get("pushMedia");
        json += ", \"mainAction\" : " + data.get("mainAction");
        json += ", \"sm\" : " + data.getString("sm");
        json += " }";
        init(json);
        this.logicalType = LogicalType.push;
    }

    /**
     * Same as the Bundle constructor, but for the input data a worker receives; every value is
     * read with getString.
     */
    NotificationMessage(Data data) {
        String json = "{ \"aps\" : " + data.getString("aps");
        json += ", \"pushType\" : " + data.getString("pushType");
        json += ", \"btn\" : " + data.getString("btn");
        json += ", \"pushMedia\" : " + data.getString("pushMedia");
        json += ", \"mainAction\" : " + data.getString("mainAction");
        json += ", \"sm\" : " + data.getString("sm");
        json += " }";
        init(json);
        this.logicalType = LogicalType.push;
    }

    /**
     * Parses a complete payload JSON as it is; logicalType is not set here.
     */
    NotificationMessage(String json) {
        init(json);
    }

    /**
     * Reads fields in the exact order writeExternal writes them, guarded by the stored version. A
     * stream with version 1.4 reads the core fields, sound, badge and logicalType, then stops,
     * leaving media, buttons and displayType at their defaults. A 3.4 stream also reads the map
     * markers. Any failure is logged, and the fields read so far keep their values.
     */
    @Override
    public void readExternal(ObjectInput in) {

        try {
            final double readVersion = (Double) in.readObject();
            this.notificationTitle = (String)in.readObject();
            this.notificationBody = (String)in.readObject();
            this.title = (String)in.readObject();
            this.body = (String)in.readObject();
            this.messageId = (String)in.readObject();
            this.messageType = (SMMessageType)in.readObject();
            this.timestamp = (Long)in.readObject();
            this.buttons = (SMNotificationButton[])in.readObject();
            this.customProperties = (Hashtable<String, String>) in.readObject();

            // Streams older than 1.4 carry a boolean here in place of logicalType; it must be
            // consumed at this point to keep later reads aligned.
            if (readVersion < 1.4) {
                // replace isInAppMessage boolean by logicalType
                this.logicalType = ((Boolean) in.readObject()).booleanValue() ? LogicalType.inAppMessage : LogicalType.push;
            }

            this.sound = (String) in.readObject();
            this.badge = (Integer) in.readObject();

            // From 1.4 the boolean is absent and the enum follows sound and badge.
            if (readVersion >= 1.4) {
                this.logicalType = (LogicalType)in.readObject();
            }

            // Media, top-level buttons, main button and display type were added in format 1.5.
            if (readVersion >= 1.5) {
                this.mediaUrl = (String)in.readObject();
                this.mediaType = (String)in.readObject();
                this.notificationButtons = (SMNotificationButton[])in.readObject();
                this.mainButton = (SMNotificationButton)in.readObject();
                this.displayType = (DisplayType)in.readObject();
            }

            // Map markers appear only in streams written with version 3.4 or later.
            if (readVersion >= 3.4) {
                this.mapMarkers = (SMMapMarker[])in.readObject();
            }

        } catch (Exception e) {
            SMLog.e("SM_SDK", "NotificationMessage : error while deserializing", e);
        }
    }

    /**
     * Replaces visible text with a placeholder when content cannot be decrypted; notificationButtons values
     * are left unchanged, while buttons get both label and value masked.
     */
    void maskEncryptedContent() {
        this.notificationTitle = "(Encrypted)";
        this.notificationBody = "(Encrypted)";

        if (this.notificationButtons != null) {
            for (SMNotificationButton button : this.notificationButtons) {
                button.label = "(Encrypted)";
            }
        }

        this.title = "(Encrypted)";
        this.body = "(Encrypted)";

        if (this.buttons != null) {
            for (SMNotificationButton button : this.buttons) {
                button.label = "(Encrypted)";
                button.value = "(Encrypted)";
            }
        }
    }

    /**
     * Fills fields from the payload JSON in this order: "aps.alert" supplies the notification
     * title and body, "aps" the badge and sound, the top-level keys the buttons, media, main
     * action and display type, and "sm" the message id, title, body, type, custom data and
     * buttons. "aps", "aps.alert" and "sm" must be objects; if any is missing, parsing stops in
     * the outer catch. A failure at any later step leaves only the fields set before it.
     * Decryption runs last so that it sees every parsed text.
     */
    private void init(String jsonContent) {
        Gson gson = new Gson();

        try {
            JSONObject inputObject = new JSONObject(jsonContent);
            JSONObject jsonAPS = inputObject.getJSONObject("aps");
            JSONObject jsonAlert = jsonAPS.getJSONObject("alert");
            JSONObject jsonSM = inputObject.getJSONObject("sm");

            if (!jsonAlert.isNull("title")) {
                this.notificationTitle = jsonAlert.getString("title");
            }

            if (!jsonAlert.isNull("body")) {
                this.notificationBody = jsonAlert.getString("body");
            }

            if (!jsonAPS.isNull("badge")) {
                this.badge = jsonAPS.getInt("badge");
            }

            if (!jsonAPS.isNull("sound")) {
                this.sound = jsonAPS.getString("sound");
            }

            if (!inputObject.isNull("btn")) {
                // get().toString() turns the JSON array back into text for Gson. An empty text
                // leaves notificationButtons null.
                String jsonBtn = inputObject.get("btn").toString();

                if (!TextUtils.isEmpty(jsonBtn)) {
                    this.notificationButtons = GsonInstrumentation.fromJson(gson, jsonBtn, SMNotificationButton[].class);
                }
            }

            if (!inputObject.isNull("pushMedia")) {
                JSONObject jsonMedia = inputObject.getJSONObject("pushMedia");
                this.mediaUrl = jsonMedia.getString("url");

                try {
                    // The numeric media type is stored as text, so 2 becomes "2". A missing or
                    // non-integer type is logged, and mediaType keeps its prior value while
                    // mediaUrl is still kept.
                    this.mediaType = String.valueOf(jsonMedia.getInt("type"));
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "Could not retrieve push media type from " + jsonMedia, e);
                }
            }

            if (!inputObject.isNull("mainAction")) {
                SMNotificationButton btn = GsonInstrumentation.fromJson(gson, inputObject.getString("mainAction"), SMNotificationButton.class);

                // A simple main action is discarded, so mainButton is only set when the action
                // does something.
                if (btn.action != SMLinkAction.simple) {
                    this.mainButton = btn;
                }
            }

            if (!inputObject.isNull("pushType")) {
                int pushType = inputObject.getInt("pushType");
                this.displayType = DisplayType.fromInteger(pushType);
            }

            if (!jsonSM.isNull("id")) {
                this.messageId = jsonSM.getString("id");
            }

            // The message title falls back to the notification title when "sm.title" is absent.
            // The next step copies in the other direction when only the message title exists, so
            // both end up populated if either one is.
            if (!jsonSM.isNull("title")) {
                this.title = jsonSM.getString("title");
            } else if (this.notificationTitle != null && !this.notificationTitle.equals("")) {
                this.title = this.notificationTitle;
            }

            if (!this.title.equals("") && this.notificationTitle != null && this.notificationTitle.equals("")) {
                this.notificationTitle = this.title;
            }

            if (!jsonSM.isNull("body")) {
                this.body = jsonSM.getString("body");

                // For message type 4, the body holds a JSON array of map markers. It is parsed
                // into mapMarkers and the body is cleared so it is not shown as text.
                if (!this.body.isEmpty() && !jsonSM.isNull("type") && jsonSM.getInt("type") == 4) {
                    this.mapMarkers = GsonInstrumentation.fromJson(gson, this.body, SMMapMarker[].class);
                    this.body = "";
                }
            } else if (this.notificationBody != null && !this.notificationBody.equals("")) {
                this.body = this.notificationBody;
            }

            if (!jsonSM.isNull("type")) {
                String jsonType = jsonSM.get("type").toString();
                this.messageType = GsonInstrumentation.fromJson(gson, jsonType, SMMessageType.class);
            }

            if (!jsonSM.isNull("data")) {
                String jsonData = jsonSM.get("data").toString();

                if (!TextUtils.isEmpty(jsonData)) {
                    final Type type = new TypeToken<Hashtable<String, String>>(){}.getType();
                    this.customProperties = GsonInstrumentation.fromJson(gson, jsonData, type);
                }
            }

            if (!jsonSM.isNull("btn")) {
                String jsonBtn = jsonSM.get("btn").toString();

                if (!TextUtils.isEmpty(jsonBtn)) {
                    this.buttons = GsonInstrumentation.fromJson(gson, jsonBtn, SMNotificationButton[].class);
                }
            }

            // An encrypt object with a token marks the texts as encrypted. With no stored security
            // key, the texts are masked and needsDecryption is set. With a key, every text field
            // is decrypted in place.
            if (!jsonSM.isNull("encrypt")) {
                JSONObject encryptJSONObject = jsonSM.getJSONObject("encrypt");
                if (!encryptJSONObject.isNull("token")) {
                    if (SMManager.securityKey == null || SMManager.securityKey.isEmpty()) {
                        this.needsDecryption = true;
                        maskEncryptedContent();
                    } else {
                        try {
                            //Decrypt contents with the key
                            CryptographyHelper crypt = new CryptographyHelper();
                            // Sets up decryption from the app's security key and the payload
                            // token; this must happen before any decrypt call below.
                            crypt.initDecryption(SMManager.securityKey, encryptJSONObject.getString("token"));
                            this.notificationTitle = crypt.decrypt(this.notificationTitle);
                            this.notificationBody = crypt.decrypt(this.notificationBody);

                            if (this.mainButton != null) {
                                this.mainButton.value = crypt.decrypt(this.mainButton.value);
                            }

                            if (this.notificationButtons != null) {
                                for (SMNotificationButton button : this.notificationButtons) {
                                    button.label = crypt.decrypt(button.label);
                                    button.value = crypt.decrypt(button.value);
                                }
                            }

                            this.title = crypt.decrypt(this.title);
                            this.body = crypt.decrypt(this.body);

                            if (this.buttons != null) {
                                for (SMNotificationButton button : this.buttons) {
                                    button.label = crypt.decrypt(button.label);
                                    button.value = crypt.decrypt(button.value);
                                }
                            }
                        } catch(Exception e) {
                            // Any failure while decrypting falls back to masking the texts with
                            // the placeholder.
                            maskEncryptedContent();
                        }
                    }
                }
            }

        } catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    /**
     * Writes the fields in the fixed order readExternal expects for the current version. A new
     * field must be appended here, version raised, and the matching read guarded by the new
     * version.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.version);
        out.writeObject(this.notificationTitle);
        out.writeObject(this.notificationBody);
        out.writeObject(this.title);
        out.writeObject(this.body);
        out.writeObject(this.messageId);
        out.writeObject(this.messageType);
        out.writeObject(this.timestamp);
        out.writeObject(this.buttons);
        out.writeObject(this.customProperties);
        out.writeObject(this.sound);
        out.writeObject(this.badge);
        out.writeObject(this.logicalType);
        out.writeObject(mediaUrl);
        out.writeObject(mediaType);
        out.writeObject(notificationButtons);
        out.writeObject(mainButton);
        out.writeObject(displayType);
        out.writeObject(mapMarkers);
    }
}
