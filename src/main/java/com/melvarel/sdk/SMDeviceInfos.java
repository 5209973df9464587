package com.melvarel.sdk;

/**
 * Infos about the user of the device, sent with {@link SMManager#sendDeviceInfos(SMDeviceInfos)}.
 */
public class SMDeviceInfos {

    /**
     * The id of the user in the app's own systems
     */
    public String ExternalId;
}
