/*
 * Holds one map pin's title, description and coordinates, filled from JSON by Gson under the keys
 * desc, lat and lng, and cached through Externalizable. writeExternal writes the format version,
 * longitude, latitude, description and title as objects, and readExternal reads them back in that
 * same order, so the two methods must change together.
 */
package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Model class for SM MapMarker
 *
 */

public class SMMapMarker implements Externalizable {

    static final long serialVersionUID = 4;

    /**
     * The description of this <code>SMMapMarker</code>
     */
    @SerializedName(value = "desc")
    String description;

    /**
     * Location latitude
     */
    @SerializedName(value = "lat")
    double latitude;

    /**
     * Location longitude
     */
    @SerializedName(value = "lng")
    double longitude;

    /**
     * The title of this <code>SMMapMarker</code>
     */
    String title;

    /**
     * Format version for cache serialization
     */
    double formatVersion = 3.4;

    public String getDescription() {
        return this.description;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The stored version is read to move the stream past it; no field depends on its value.
        double version = (Double)in.readObject();
        // Longitude precedes latitude, matching writeExternal; changing one side alone would swap
        // the coordinates.
        this.longitude = (Double)in.readObject();
        this.latitude = (Double)in.readObject();
        this.description = (String)in.readObject();
        this.title = (String)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // formatVersion is autoboxed to a Double, which readExternal casts back.
        out.writeObject(this.formatVersion);
        out.writeObject(this.longitude);
        out.writeObject(this.latitude);
        out.writeObject(this.description);
        out.writeObject(this.title);
    }
}
