package com.melvarel.sdk;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OptionalDataException;
import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Model class for SM InAppContent.
 *
 */
@Instrumented
@SuppressWarnings("unused")
public class SMInAppContent extends BaseMessage implements Externalizable {

    /**
     * Bumping this breaks reading of instances already cached with the current value.
     */
    static final long serialVersionUID = 1;

    /**
     * The category of this <code>SMInAppContent</code>; not null, possibly empty
     */
    String category;

    /**
     * The creation date of this <code>SMInAppContent</code>
     */
    long creationDate;

    /**
     * The display mode of this <code>SMInAppContent</code>
     */
    DisplayMode displayMode;

    /**
     * The expiration date of this <code>SMInAppContent</code>
     */
    long expirationDate;

    /**
     * <code>true</code> if this <code>SMInAppContent</code> has been
     * seen by the user, <code>false</code> otherwise
     */
    boolean seen;

    /**
     *  <code>true</code> if this <code>SMInappContent</code> has been
     *  retrieved for the first time in the current session, <code>false</code> otherwise
     */
    boolean firstSeenInCurrentSession;

    /**
     * Format version for cache serialization
     */
    double formatVersion;

    /**
     * Buttons for this <code>SMInAppContent</code>
     */
    SMLink[] links;

    /**
     * <code>true</code> if this message has an
     * image that need to be downloaded
     */
    boolean download;

    /**
     * An Image for this message
     */
    transient Bitmap image;

    /**
     * The type of this <code>SMInAppContent</code>
     */
    SMContentType type;

    /**
     * Defaults hold for any field the JSON constructor or readExternal does not set; category
     * starts empty so it is never null.
     */
    public SMInAppContent() {
        super();
        this.category = "";
        // Written first by writeExternal; readers compare it against 1.5 to decide whether the
        // download flag and image follow.
        this.formatVersion = 3.4;
        this.links = null;
        this.seen = false;
        this.firstSeenInCurrentSession = false;
        this.download = false;
        this.image = null;
    }

    BitmapHelper createBitmapHelper() {
        return new BitmapHelper();
    }

    /**
     * Identity is the message id alone, so two copies with different seen flags or images are
     * equal. Subclasses never equal this class because getClass is compared exactly.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (this == object)
            isEqual = true;
        else if (object != null && SMInAppContent.class == object.getClass())
            isEqual = this.messageId.equals(((SMInAppContent)object).messageId);
        return isEqual;
    }

    /**
     * Gets the body of this <code>SMInAppContent</code>
     *
     * @return the body; maybe null
     */
    @SuppressWarnings("unused")
    public String getBody() {

        return this.body;
    }

    /**
     * Gets the category of this <code>SMInAppContent</code>
     *
     * @return the category; not null, possibly empty
     */
    public String getCategory() {
        return this.category;
    }

    /**
     * Gets the creation date of this <code>SMInAppContent</code>
     *
     * @return the creation date
     */
    public long getCreationDate() {
        return this.creationDate;
    }

    /**
     * Gets the display mode of this <code>SMInAppContent</code>
     *
     * @return the display mode
     */
    public DisplayMode getDisplayMode() {
        return this.displayMode;
    }

    /**
     * Gets the expiration date of this <code>SMInAppContent</code>
     *
     * @return the expiration date
     */
    public long getExpirationDate() {
        return this.expirationDate;
    }

    /**
     * Gets the identifier of this <code>SMInAppContent</code>
     *
     * @return the identifier
     */
    public String getId() {
        return this.messageId;
    }

    /**
     * Gets the image of this <code>SMInAppContent</code>
     *
     * @return the image; maybe null
     */
    public Bitmap getImage() {
        return this.image;
    }

    /**
     * Gets the buttons for this <code>SMInAppContent</code>, in ordinal position.
     *
     * @return the buttons of this <code>SMInAppContent</code>, possibly null
     */
    public SMLink[] getLinks() {
        return this.links;
    }

    /**
     * Gets the title of this <code>SMInAppContent</code>
     *
     * @return the title; maybe null
     */
    @SuppressWarnings("unused")
    public String getTitle() {
        return this.title;
    }

    /**
     * Gets the type of this <code>SMInAppContent</code>
     *
     * @return the type
     */
    public SMContentType getType() {
        return this.type;
    }

    /**
     * <p>
     * Indicates whether this <code>SMInappContent</code> has been retrieved for the first time or not
     * in the current session.<br>
     * You can check this property to indicates the new <code>SMInAppContent</code> to the user.
     * </p>
     *
     * @return a boolean indicates wether this <code>SMInappContent</code> has been retrieved for the first time or not
     * in the current session
     */
    public boolean hasBeenFirstSeenInCurrentSession() {
        return this.firstSeenInCurrentSession;
    }

    /**
     * <p>
     * Indicates whether this <code>SMInappContent</code> has been seen by the user or not.<br>
     * As soon as the user sees the <code>SMInAppContent</code> content, it's flagged as seen.
     * </p>
     *
     * @return a boolean indicates if the user has seen this content or not.
     */
    @SuppressWarnings("unused")
    public boolean hasBeenSeen() {
        return this.seen;
    }

    /**
     * Must stay consistent with equals; fails with NullPointerException when messageId is null.
     */
    @Override
    public int hashCode() {
        return this.messageId.hashCode();
    }

    /**
     * Fields must be read in exactly the order writeExternal writes them; adding a field means
     * appending it after the existing ones and guarding it with a version check.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Each primitive was boxed by writeObject, so it is read back as an object and unboxed; a
        // null here would throw.
        double version = (Double)in.readObject();
        this.title = (String)in.readObject();
        this.body = (String)in.readObject();
        this.messageId = (String)in.readObject();
        this.type = (SMContentType)in.readObject();
        this.category = (String)in.readObject();
        this.creationDate = (Long)in.readObject();
        this.expirationDate = (Long)in.readObject();
        this.logicalType = (LogicalType)in.readObject();
        this.displayMode = (DisplayMode)in.readObject();
        this.seen = (Boolean)in.readObject();
        this.customProperties = (Hashtable<String, String>)in.readObject();
        this.links = (SMLink[])in.readObject();
        // Data written with a format version below 1.5 ends after links, so download and image are
        // read only for newer data.
        if (version >= 1.5) {
            this.download = (Boolean)in.readObject();
            // The image slot may be absent: reading past the end of the data then throws
            // OptionalDataException and the image stays null. (available() only counts primitive
            // data, so it cannot tell that an object follows.)
            try {
                byte[] decoded = (byte[])in.readObject();
                this.image = createBitmapHelper().decodeBitmap(decoded);
            } catch (OptionalDataException e) {
                this.image = null;
            }
        }
    }

    /**
     * Primitives are boxed by writeObject; the order here is the contract readExternal relies on.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.formatVersion);
        out.writeObject(this.title);
        out.writeObject(this.body);
        out.writeObject(this.messageId);
        out.writeObject(this.type);
        out.writeObject(this.category);
        out.writeObject(this.creationDate);
        out.writeObject(this.expirationDate);
        out.writeObject(this.logicalType);
        out.writeObject(this.displayMode);
        out.writeObject(this.seen);
        out.writeObject(this.customProperties);
        out.writeObject(this.links);
        out.writeObject(this.download);
        // The transient Bitmap is not serialized directly; it is stored as JPEG bytes and decoded
        // again on read.
        out.writeObject(createBitmapHelper().compressToJpeg(this.image));
    }

    /**
     * Any parse error is logged and swallowed, leaving the instance partly filled with whatever
     * fields were set before the failure.
     */
    public SMInAppContent(String strMessage) {
        this();
        Gson gson = new Gson();
        try {
            JSONObject json = new JSONObject(strMessage);
            // Accepts either a wrapper object under "sm" or the bare message object.
            if (!json.isNull("sm")) {
                json = json.getJSONObject("sm");
            }
            if (!json.isNull("title")) {
                this.title = json.getString("title");
            }
            if (!json.isNull("body")) {
                this.body = json.getString("body");
            }
            if (!json.isNull("id")) {
                this.messageId = json.getString("id");
            }
            if (!json.isNull("type")) {
                // The raw value is passed to Gson so both numeric codes and names map through the
                // enum's SerializedName annotations.
                String jsonString = json.get("type").toString();
                this.type = GsonInstrumentation.fromJson(gson, jsonString, SMContentType.class);
            }
            if (!json.isNull("category")) {
                this.category = json.getString("category");
            }
            if (!json.isNull("creation")) {
                Object creation = json.get("creation");
                // Numeric timestamps are used as given; any other type is cast to String and
                // parsed.
                if (creation instanceof Number) {
                    this.creationDate = ((Number)creation).longValue();
                } else {
                    this.creationDate = parseDate((String)creation);
                }
            }
            if (!json.isNull("expiration")) {
                Object expiration = json.get("expiration");
                if (expiration instanceof Number) {
                    this.expirationDate = ((Number)expiration).longValue();
                } else {
                    this.expirationDate = parseDate((String)expiration);
                }
            }
            // Both the hyphen and the underscore key are accepted; when both are present,
            // "display-mode" wins.
            if (!json.isNull("display-mode") || !json.isNull("display_mode")) {
                String jsonString;
                if (json.isNull("display-mode")) {
                    jsonString = json.getString("display_mode");
                } else {
                    jsonString = json.get("display-mode").toString();
                }
                this.displayMode = GsonInstrumentation.fromJson(gson, jsonString, DisplayMode.class);
            }
            // The "data" field holds a JSON string of string-to-string pairs; an empty string
            // leaves customProperties untouched.
            if (!json.isNull("data")) {
                String jsonString = json.getString("data");
                if (!jsonString.equals("")) {
                    Type propertiesType = new TypeToken<Hashtable<String, String>>() { }.getType();
                    this.customProperties = GsonInstrumentation.fromJson(gson, jsonString, propertiesType);
                }
            }
            // "links" takes precedence over the short "lnks" key when both exist.
            if (!json.isNull("lnks") || !json.isNull("links")) {
                String jsonString;
                if (json.isNull("links")) {
                    jsonString = json.getString("lnks");
                } else {
                    jsonString = json.getString("links");
                }
                if (!jsonString.equals("")) {
                    this.links = GsonInstrumentation.fromJson(gson, jsonString, SMLink[].class);
                }
            }
            if (!json.isNull("download")) {
                // Only the integer 1 means true; any other number means false.
                this.download = json.getInt("download") == 1;
            }
            // Set last, so an exception earlier in parsing leaves logicalType unset.
            this.logicalType = LogicalType.inAppContent;
        } catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    /**
     * Display modes of an <code>SMInAppContent</code>.
     */
    public enum DisplayMode {
        /**
         * Gson accepts either the numeric code or the word, e.g. "0" or "once" both give OnlyOnce.
         */
        @SerializedName(alternate = {"once"}, value = "0")
        OnlyOnce,
        @SerializedName(alternate = {"always"}, value = "1")
        UntilReplaced
    }
}
