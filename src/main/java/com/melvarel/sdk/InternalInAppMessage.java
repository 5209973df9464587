/*
 * In-app message model built from a JSON payload and persisted through Java externalization. The
 * JSON constructor parses fields from a nested "sm" object when present, otherwise from the top
 * level, and then marks the logical type. readExternal must read in writeExternal's order, and the
 * leading version number lets it skip the three fields that exist from version 3.4 on when reading
 * older data.
 */
package com.melvarel.sdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

@Instrumented
class InternalInAppMessage extends BaseMessage implements Externalizable {
    /**
     * Changing this makes previously stored instances fail to deserialize.
     */
    static final long serialVersionUID = 1;

    /**
     * Written first by writeExternal; readExternal reads the stored number into a local, so this
     * field keeps 3.4 after reading.
     */
    double            version   = 3.4;
    SMMessageType     messageType;
    SMNotificationButton[] buttons   = null;
    long              timestamp = 0;
    SMMapMarker[] mapMarkers = null;
    long creationTime = 0;
    long expirationTime = 0;

    public InternalInAppMessage() {
    }

    private void init(String jsonString) {
        Gson gson = new Gson();
        try {
            JSONObject json   = new JSONObject(jsonString);
            JSONObject messageJson = json;
            // Without an "sm" wrapper the top-level object itself holds the fields.
            if (!json.isNull("sm")) {
                messageJson = json.getJSONObject("sm");
            }

            if (!messageJson.isNull("title")) {
                title = messageJson.getString("title");
            }

            if (!messageJson.isNull("body")) {
                this.body = messageJson.getString("body");
                // Messages of type 4 carry their map markers in the body
                if(!this.body.isEmpty()
				   && !messageJson.isNull("type")
                   && messageJson.get("type") instanceof Integer
                   && (int) messageJson.get("type") == 4) {
                    // The check needs type as a JSON integer, so a string "4" keeps the body; the
                    // body is then cleared so the marker JSON is not shown as text.
                    mapMarkers = GsonInstrumentation.fromJson(gson, this.body, SMMapMarker[].class);
                    this.body = "";
                }
            }

            if (!messageJson.isNull("id"))
                messageId = messageJson.getString("id");

            if (!messageJson.isNull("type")) {
                // The type value is turned back into text and parsed by Gson into the enum.
                messageType = GsonInstrumentation.fromJson(gson, messageJson.get("type").toString(), SMMessageType.class);
            }

            if (!messageJson.isNull("data")) {
                String customPropertiesStr = messageJson.getString("data");
                // An empty string leaves customProperties unchanged.
                if (!customPropertiesStr.equals("")) {
                    customProperties = GsonInstrumentation.fromJson(gson, customPropertiesStr, new TypeToken<Hashtable<String, String>>() {
                    }.getType());
                }
            }

            if (!messageJson.isNull("btn") || !messageJson.isNull("links")) {
                // When both keys are present, "links" is used and "btn" is ignored.
                String buttonStr = (messageJson.isNull("links")) ? messageJson.getString("btn") : messageJson.getString("links");
                if (!buttonStr.equals("")) {
                    buttons = GsonInstrumentation.fromJson(gson, buttonStr, SMNotificationButton[].class);
                }
            }

            if(!messageJson.isNull("creation")) {
                Object creation = messageJson.get("creation");
                // JSONObject yields Integer for small numbers and Long for larger ones.
                if(creation instanceof Number) {
                    creationTime = ((Number) creation).longValue();
                } else {
                    // A value that is neither a number nor a string throws ClassCastException
                    // here, caught below.
                    creationTime = parseDate((String)messageJson.get("creation"));
                }
            }

            if(!messageJson.isNull("expiration")) {
                Object expiration = messageJson.get("expiration");
                if(expiration instanceof Number) {
                    expirationTime = ((Number) expiration).longValue();
                } else {
                    expirationTime = parseDate((String)messageJson.get("expiration"));
                }
            }

        } catch (Exception e) {
            // Parsing stops at the first failure, so fields after it keep their defaults.
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Data written before 3.4 ends after logicalType, so markers and times keep their
        // defaults.
        double version  = ((Double) in.readObject()).doubleValue();
        title = (String) in.readObject();
        body = (String) in.readObject();
        messageId = (String) in.readObject();
        messageType = (SMMessageType) in.readObject();
        timestamp = (Long) in.readObject();
        buttons = (SMNotificationButton[]) in.readObject();
        customProperties = (Hashtable<String, String>) in.readObject();
        logicalType = (BaseMessage.LogicalType) in.readObject();

        if(version >= 3.4) {
            mapMarkers = (SMMapMarker[]) in.readObject();
            creationTime = (Long) in.readObject();
            expirationTime = (Long) in.readObject();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeObject boxes the primitives, matching the Double and Long casts in readExternal;
        // new fields go at the end and need a version check there.
        out.writeObject(version);
        out.writeObject(title);
        out.writeObject(body);
        out.writeObject(messageId);
        out.writeObject(messageType);
        out.writeObject(timestamp);
        out.writeObject(buttons);
        out.writeObject(customProperties);
        out.writeObject(logicalType);
        out.writeObject(mapMarkers);
        out.writeObject(creationTime);
        out.writeObject(expirationTime);
    }

    /**
     * logicalType is set after init, whatever the parse outcome.
     */
    InternalInAppMessage(String jsonString){
        init(jsonString);
        logicalType = LogicalType.inAppMessage;
    }
}
