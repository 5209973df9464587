package com.melvarel.sdk;

/**
 * The settings given to {@link SMManager#start(SMSettings)} and
 * {@link SMManager#reload(SMSettings, SMCallback)}. The web service URL, the client id and one of
 * the two keys (the private key or the API key) are required.
 */
public class SMSettings {

    public String WebServiceUrl = "";

    /**
     * An empty value leaves the SDK not started, and even later events send nothing.
     */
    public String ClientId = "";

    /**
     * The legacy private key, used to sign the requests
     */
    public String PrivateKey = "";

    /**
     * The API key; when set, it is used instead of the private key
     */
    public String apiKey = "";

    public SMClearCache ClearCacheIntervalValue = SMClearCache.Auto;

    public SMRemoteMessageDisplayType RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;

    /**
     * When set, In-App messages are enabled and refreshed at this rate
     */
    public SMInAppRefreshType InAppMessageRefreshType;

    /**
     * When set, In-App contents are enabled and refreshed at this rate
     */
    public SMInAppRefreshType InAppContentRefreshType;

    public boolean LoadCacheAsynchronously = false;

    public boolean DoNotFetchTheToken = false;

    public boolean DoNotListenToThePush = false;

    public boolean AddInAppMessageFromPushToInAppMessageList = false;

    public String NotificationChannelId = "";

    public String NotificationChannelName = "";

    public String NotificationChannelDescription = "";

    public boolean ConfigureGeolocation = false;

    public boolean EnableNotifications = true;

    public SMWebViewNavigationOverride WebViewNavigationOverride;

    public SMFrameworkType FrameworkType = SMFrameworkType.none;
}
