/*
 * An event telling the platform that a push arrived, given its push id, its logical type and extra
 * data.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Class representing the reception of a push
 */
class SMEventPushReceived extends SMEventAction {

    static final long serialVersionUID = 1L;

    /**
     * This no-argument form leaves the action type unset.
     */
    public SMEventPushReceived() {
    }

    public SMEventPushReceived(String pushID, BaseMessage.LogicalType logicalType, Hashtable<String, String> data) {
        super(pushID, logicalType, data);
        this.actionType = SMEventActionEnum.PushReceived;
    }
}
