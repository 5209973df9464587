package com.melvarel.sdk;

/**
 * Class representing a change of the In-App messages opt-in
 */
class SMEventInAppOptOut extends SMEvent {

    static final long serialVersionUID = 1L;

    public SMEventInAppOptOut() {
        // No name and no data; only the action type set below identifies this event.
        super(null, null);
        this.actionType = SMEventActionEnum.InAppOptOut;
    }
}
