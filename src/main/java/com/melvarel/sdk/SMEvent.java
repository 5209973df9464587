package com.melvarel.sdk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Objects;
import java.util.UUID;

/**
 * Class representing the base message structure used to communicate with the remote server
 */
public class SMEvent implements Externalizable {

    /**
     * Subclasses append their own fields after these, so the field order here fixes where every
     * subclass's data starts.
     */
    static final long serialVersionUID = 1L;

    /**
     * The status of the message
     */
    enum Status {
        Failed,
        Sending
    }

    /**
     * The Callback will come here
     */
    public SMCallback Callback;
    /**
     * The hashtable will come here
     */
    public Hashtable<String, String> Data;

    /**
     * The SDK version will come here
     */
    double sdkVersion = 4.0D;

    /**
     * The format version of the serialized object
     */
    int formatVersion = 1;

    /**
     * The status of the message
     */
    Status status = Status.Sending;


    /**
     * The uuid come here, it will be used to compare messages
     */
    UUID uuid = UUID.randomUUID();

    /**
     * The timestamp will come here (the time of the creation of the object)
     */
    long timestamp;

    /**
     * The type of the action will come here.
     */
    SMEventActionEnum actionType = SMEventActionEnum.UserCustomEvent;

    /**
     * The name of the event.
     */
    String eventName = "SLGNT_CUSTOM_EVENT";

    /**
     * The getter for the actionType
     */
    protected SMEventActionEnum getActionType() {
        return this.actionType;
    }

    /**
     * Instantiates a new SM event.
     */
    public SMEvent() {
        this.timestamp = this.getCurrentTime();
    }

    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    protected Status getStatus() {
        return status;
    }

    /**
     * Instantiates a new SM event.
     *
     * @param value    the data
     * @param callback the callback
     */
    @Deprecated
    public SMEvent(Hashtable<String, String> value, SMCallback callback) {
        this.Data = value;
        this.Callback = callback;
        this.timestamp = this.getCurrentTime();
    }

    /**
     * Instantiates a new SM event with a custom name
     */
    public SMEvent(String eventName, Hashtable<String, String> value, SMCallback callback) {
        this.Data = value;
        this.Callback = callback;
        this.timestamp = this.getCurrentTime();
        if (eventName != null && eventName.equals("") == false) {
            this.eventName = eventName;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        SMEvent event = (SMEvent) o;

        if (timestamp != event.timestamp) return false;
        if (actionType != event.actionType)
            return false;
        if (!uuid.equals(event.uuid))
            return false;
        if (!eventName.equals(event.eventName))
            return false;
        return Objects.equals(Data, event.Data);
    }

    @Override
    public int hashCode() {
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + actionType.hashCode();
        result = 31 * result + (Data != null ? Data.hashCode() : 0);
        result = 31 * result + uuid.hashCode();
        result = 31 * result + eventName.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // Each field is written with writeObject, so reads must keep the same order and types as
        // writeExternal.
        double version = (Double) in.readObject();

        actionType = (SMEventActionEnum) in.readObject();
        Data = (Hashtable<String, String>) in.readObject();
        timestamp = (Long) in.readObject();

        // Older streams lack later fields; each version threshold adds the fields written from
        // that version on, in that order.
        if (version >= 1.43)
            formatVersion = (Integer) in.readObject();

        if(version >= 4.0){
            uuid = (UUID) in.readObject();
            eventName = (String) in.readObject();
        }
        // Every deserialized event is marked Failed, whatever state it was written in.
        status = Status.Failed;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(sdkVersion);
        out.writeObject(actionType);
        out.writeObject(Data);
        out.writeObject(timestamp);
        out.writeObject(formatVersion);
        out.writeObject(uuid);
        out.writeObject(eventName);
    }

    /**
     * Set the status of the message
     */
    protected void setStatus(Status status) {
        this.status = status;
    }
}
