// Stand-in for the Plot geofencing library's notification (not served): the notification that Plot
// sent or that was opened, with its id ("message;geofence") and the id of its match.
package com.plotprojects.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

public class SentNotification implements Parcelable {

    private final String id;
    private final String matchId;

    public SentNotification(String id, String matchId) {
        this.id = id;
        this.matchId = matchId;
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(matchId);
    }

    public static final Creator<SentNotification> CREATOR = new Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel parcel) {
            return new SentNotification(parcel.readString(), parcel.readString());
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };
}
