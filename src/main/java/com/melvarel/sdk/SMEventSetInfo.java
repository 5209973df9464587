/*
 * Carries a set-info request with action type SetInfo: a replace flag, an enabled flag and a list
 * of info strings, depending on the constructor used. Its serialized tail follows the base fields
 * as protocolVersion, enabled, replace and infoList. readExternal reads each item only when the
 * stored version is high enough for it.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Class representing a setInfo event.
 */
class SMEventSetInfo extends SMEvent {
    static final long serialVersionUID = 1L;
    /**
     * Written as 4.0, so a stream produced here passes every version gate in readExternal.
     */
    double protocolVersion = 4.0D;
    boolean enabled = false;
    boolean replace;
    /**
     * Starts empty so the no-argument constructor leaves a list that equals and hashCode can use.
     */
    ArrayList<String> infoList = new ArrayList<>();


    public SMEventSetInfo() {
        // Passing null data and callback keeps the base default event name.
        super(null, null);
        actionType = SMEventActionEnum.SetInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || SMEventSetInfo.class != o.getClass()) return false;
        if (!super.equals(o))
            return false;

        SMEventSetInfo that = (SMEventSetInfo) o;

        if (enabled != that.enabled)
            return false;
        if (replace != that.replace)
            return false;
        return infoList.equals(that.infoList);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (replace ? 1 : 0);
        result = 31 * result + infoList.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        //In order to deserialize in any version of the SDK
        try {
            double version = (Double) in.readObject();
            if (version >= 1.41)
                enabled = (Boolean) in.readObject();
            // replace is written as a primitive with writeBoolean, unlike the other items, so it
            // must be read with readBoolean.
            if (version >= 1.5)
                replace = in.readBoolean();
            if (version >= 4.0)
                infoList = (ArrayList<String>) in.readObject();

        } catch (Exception e) {
            // On any read failure the fields not yet read keep their defaults.
            SMLog.d("SM_SDK", "Deserialization of setInfo event");
        }

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(protocolVersion);
        out.writeObject(enabled);
        out.writeBoolean(replace);
        out.writeObject(infoList);
    }

    public SMEventSetInfo(SMCallback callback, boolean replace) {
        super(null, callback);
        this.actionType = SMEventActionEnum.SetInfo;
        this.replace = replace;
    }

    public SMEventSetInfo(ArrayList<String> infoList) {
        super(null, null);
        this.actionType = SMEventActionEnum.SetInfo;
        this.infoList = infoList;
    }
}
