/*
 * Extends the base event with a push identifier and a logical message type and appends both to the
 * serialized form. writeExternal writes the base fields, then actionVersion, PushID and
 * logicalType; readExternal reads the same order after the base part. For a stored version below
 * 1.4 it reads a boolean instead, mapping true to inAppMessage and false to push. Equality and
 * hash add both fields to the base ones.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Base class for subtypes
 */
class SMEventAction extends SMEvent {

    static final long serialVersionUID = 1L;

    /**
     * Written after the base fields so a reader can tell whether a LogicalType or the older
     * boolean follows.
     */
    double actionVersion = 1.4D;
    BaseMessage.LogicalType logicalType = BaseMessage.LogicalType.push;

    /**
     * The PushID will come here
     */
    public String PushID;

    /**
     * Instantiates a new SM event action.
     */
    public SMEventAction() {
    }

    /**
     * Instantiates a new SM event action.
     */
    public SMEventAction(String pushID, BaseMessage.LogicalType logicalType, Hashtable<String, String> data) {
        // Uses the base constructor that keeps the default event name, with no callback.
        super(data, null);
        this.PushID = pushID;
        this.logicalType = logicalType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o))
            return false;

        SMEventAction that = (SMEventAction) o;
        if (logicalType != that.logicalType)
            return false;
        return PushID.equals(that.PushID);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + PushID.hashCode();
        result = 31 * result + logicalType.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        double version = (Double) in.readObject();
        PushID = (String) in.readObject();

        // Any version from 1.4 on, including the 1.4 written here, is followed by the LogicalType
        // object.
        if (version >= 1.4)
            logicalType = (BaseMessage.LogicalType) in.readObject();
        else {
            boolean isInAppMessage = (Boolean) in.readObject();

            if (isInAppMessage)
                logicalType = BaseMessage.LogicalType.inAppMessage;
            else
                logicalType = BaseMessage.LogicalType.push;
        }

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(actionVersion);
        out.writeObject(PushID);
        out.writeObject(logicalType);
    }
}
