/*
 * Records that a push or in-app content was opened, with action type PushOpened. The second
 * constructor fixes the logical type to inAppContent and stores a display mode, which takes part
 * in equality and hash. The serialized tail after the parent data is smVersion followed by the
 * display mode.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventPushOpened extends SMEventAction {

    SMInAppContent.DisplayMode displayMode;
    static final long serialVersionUID = 1L;

    private double smVersion = 1.4;


    public SMEventPushOpened() {
    }

    /**
     * Instantiates a new SM event action.
     */
    public SMEventPushOpened(String pushID, BaseMessage.LogicalType logicalType, Hashtable<String, String> data) {
        super(pushID, logicalType, data);
        this.actionType = SMEventActionEnum.PushOpened;
    }

    public SMEventPushOpened(String pushID, Hashtable<String, String> data, SMInAppContent.DisplayMode displayMode) {
        super(pushID, BaseMessage.LogicalType.inAppContent, data);
        this.actionType = SMEventActionEnum.PushOpened;
        this.displayMode = displayMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares against this exact class, so instances of any subclass never equal it.
        if (o == null || SMEventPushOpened.class != o.getClass()) return false;
        if (!super.equals(o))
            return false;

        SMEventPushOpened that = (SMEventPushOpened) o;

        return displayMode == that.displayMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (displayMode != null ? displayMode.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // A missing or unreadable tail is logged and swallowed, leaving displayMode null while the
        // parent fields already read are kept.
        try {
            double version = (Double) in.readObject();
            // The display mode is read only for versions 1.4 and later; writeExternal writes 1.4,
            // so streams produced here carry it.
            if (version >= 1.4)
                displayMode = (SMInAppContent.DisplayMode) in.readObject();
        } catch (Exception e) {
            SMLog.d("SM_SDK", "Deserialization of 1.3 event in 1.4");
            //Probably from an old serialized object. Do nothing
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion);
        out.writeObject(displayMode);
    }
}
