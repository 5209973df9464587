/*
 * Records a click on a message button: besides the push fields inherited from the action event it
 * carries the button's id, label and extra data, and sets the action type to ClickButton.
 * Serialization appends buttonVersion and the three button fields after the parent's data, and
 * readExternal reads them back in the same order, so the two methods must change together.
 * Equality treats two null button fields as equal.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Class representing a button click on a message
 */
class SMEventButtonClick extends SMEventAction {

    static final long serialVersionUID = 1L;

    /**
     * Written to the stream; readExternal reads the stored value back but does not branch on it.
     */
    double buttonVersion = 1.3D;

    /**
     * The ButtonID will come here
     */
    public String BtnID;

    /**
     * The ButtonLabel will come here
     */
    public String BtnLabel;
    /**
     * The button data will come here
     */
    public Hashtable<String, String> BtnData;

    /**
     * Instantiates a new SM event button click.
     */
    public SMEventButtonClick() {
    }

    /**
     * Instantiates a new SM event button click with custom button data.
     */
    public SMEventButtonClick(String buttonId, String buttonLabel, String pushId, BaseMessage.LogicalType logicalType, Hashtable<String, String> data, Hashtable<String, String> btnData) {
        super(pushId, logicalType, data);
        // Replaces the UserCustomEvent default of the base class once the parent constructor has
        // run.
        this.actionType = SMEventActionEnum.ClickButton;
        this.BtnID = buttonId;
        this.BtnLabel = buttonLabel;
        this.BtnData = btnData;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o))
            return false;

        SMEventButtonClick that = (SMEventButtonClick) o;

        // A null field matches only another null field.
        if (BtnID != null ? !BtnID.equals(that.BtnID) : that.BtnID != null)
            return false;
        if (BtnLabel != null ? !BtnLabel.equals(that.BtnLabel) : that.BtnLabel != null)
            return false;
        return BtnData != null ? BtnData.equals(that.BtnData) : that.BtnData == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (BtnID != null ? BtnID.hashCode() : 0);
        result = 31 * result + (BtnLabel != null ? BtnLabel.hashCode() : 0);
        result = 31 * result + (BtnData != null ? BtnData.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The parent reads its whole part first; the button fields follow in the order
        // writeExternal uses.
        super.readExternal(in);
        double version = (Double) in.readObject();
        BtnID = (String) in.readObject();
        BtnLabel = (String) in.readObject();
        BtnData = (Hashtable<String, String>) in.readObject();

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(buttonVersion);
        out.writeObject(BtnID);
        out.writeObject(BtnLabel);
        out.writeObject(BtnData);
    }
}
