/*
 * Turns SDK events and fetch calls into HTTP requests for a WebServiceCaller, in one of two
 * formats chosen by SMManager.apiKeyMode. dispatchEvent builds a RequestProperties, either with
 * buildEventRequest (an envelope with headers, type and dataschema) or with buildLegacyRequest (a
 * flat map), caches the event, turns the map into JSON with Gson and passes it to sendRequest.
 * Every request in this class goes through sendRequest. It checks that the device can send and
 * that the first SetInfo went out, unless the request is itself a replacing SetInfo, and appends
 * the stored device id to the path. Failed events stay cached with status Failed until
 * retryStoredEvents sends them again, with formatVersion counting the attempts.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Wrapper around the Web Services
 */
@Instrumented
class WebServiceManager {
    /**
     * Created on first use by getDeviceManager and getStorageManager. The methods below always
     * reach these through the getters, so they are never read while still null.
     */
    private DeviceManager deviceManager;
    private StorageManager storageManager;

    /**
     * The clock, manager, time zone, caller and executor are all obtained through these small
     * methods, so each is the one place where this class gets that dependency.
     */
    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    DeviceManager getDeviceManager() {
        if (deviceManager == null) {
            deviceManager = new DeviceManager();
        }
        return deviceManager;
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = new StorageManager();
        }
        return storageManager;
    }

    TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * A new caller is created for every request. No caller instance is shared between calls.
     */
    WebServiceCaller createWebServiceCaller() {
        return new WebServiceCaller();
    }

    /**
     * Runnables given to this executor run on the main thread of the application.
     */
    Executor getExecutor(Context context) {
        return ContextCompat.getMainExecutor(context);
    }

    /**
     * Send request to the web services
     */
    boolean sendRequest(Context context, String url, String method, String message, String actionType,
                        SMCallback callback, String subPath, boolean isSetinfoReplace) {

        // Read before the checks because the offline branch needs it to set the reloading flag.
        SMManager smManager = getSMManager();
        // If the device cannot send, nothing is queued here. The manager is flagged as reloading,
        // and false tells dispatchEvent to mark the event Failed.
        if (getDeviceManager().canSendRequests(context)) {
            // Until the first SetInfo has gone out, only a replacing SetInfo may pass. Example: a
            // PushOpened event arriving before that point is logged and refused with false.
            if (SMManager.firstSetInfoSent || (actionType.equals("SetInfo") && isSetinfoReplace)) {
                SMLog.d("SM_SDK", "Execute call: " + actionType);

                WebServiceCaller webServiceCaller = createWebServiceCaller();
                // Registration is the one URL sent without a device suffix. Every other call gets
                // "/" plus the stored SMUniqueID. If that preference was never saved,
                // getPreference returns "", so the suffix is only "/".
                if (url.equals("/Devices/Register")) {
                    webServiceCaller.execute(url, method, message, actionType, subPath, "", context, callback);
                } else {
                    webServiceCaller.execute(url, method, message, actionType, subPath, "/" + getStorageManager().getPreference(context, "SMUniqueID"), context, callback);
                }
                // True only means the call was handed to the caller. The outcome comes later
                // through the callback.
                return true;
            } else {
                SMLog.d("SM_SDK", "1st SetInfo not done yet. Call not executed: " + actionType);
                return false;
            }
        } else {
            smManager.reloading = true;
            return false;
        }
    }

    /**
     * Retry all stored failed events
     */
    void retryStoredEvents(Context context) {
        // Nothing is retried while the device cannot send or before the first SetInfo, so the
        // failed events stay cached for a later call.
        if (getDeviceManager().canSendRequests(context) && SMManager.firstSetInfoSent) {
            CacheManager cacheManager = getSMManager().getCacheManager();
            @SuppressWarnings("unchecked")
            CopyOnWriteArrayList<SMEvent> smEvents = cacheManager.getEvents();
            // The user-event queue is emptied and rebuilt during the loop: user events in API-key
            // mode are re-queued for the service, while other failed events are dispatched again.
            // All of them stay in the events cache until sent or finally refused.
            cacheManager.eventQueue.clear(); // replace cache by actual events list and update
            SMLog.d("SM_SDK", "Retry sending " + smEvents.size() + " stored events");
            // A CopyOnWriteArrayList iterates over a snapshot, so events that callbacks remove
            // from the cache while the loop runs do not disturb it. Events that are not Failed are
            // skipped.
            for(SMEvent event: smEvents) {
                if (event.getStatus() == SMEvent.Status.Failed) {
                    if (SMManager.apiKeyMode && event.actionType.toString().startsWith("User")) {
                        cacheManager.eventQueue.add(event);
                        Intent serviceIntent = new Intent(context.getApplicationContext(), SMUserEventService.class);
                        // The service is started through the main-thread executor instead of on
                        // the calling thread.
                        getExecutor(context.getApplicationContext()).execute(() -> context.startService(serviceIntent));
                    } else {
                        // formatVersion counts send attempts. Example: an event first sent with 1
                        // is sent again with 2, and buildEventRequest then reports retrycount 1.
                        event.formatVersion++;
                        // skipCache is true here, since the event is still in the cache.
                        dispatchEvent(context, event, true, null);
                    }
                }
            }
            // Saved once after the loop so the persisted cache holds the retry counts.
            cacheManager.saveEventsCache(context);
        }
    }

    /**
     * Add event and send it to the server
     */
    void sendEvent(Context context, final SMEvent event) {
        // A new event always goes through the cache (skipCache false) and has no extra callback.
        dispatchEvent(context, event, false, null);
    }

    /**
     * Dispatch event to the server, caching it unless told otherwise
     *
     * @param context Android context
     * @param event Event to send
     * @param skipCache true to bypass cache management
     * @param callback Optional callback
     */
    void dispatchEvent(Context context, SMEvent event, boolean skipCache, SMCallback callback) {
        // Stops early before any request is built or cached, so an event dispatched before the SDK
        // starts is dropped with no callback at all.
        if (!getSMManager().sdkStarted) {
            SMLog.d("SM_SDK", "The SDK is not correctly started! No event was sent. Please check the documentation or contact the support.");
            return;
        }

        Enum<SMEventActionEnum> actionType = event.getActionType();
        // The cast runs only when the action is SetInfo, because the && stops the check early for
        // any other event.
        boolean isSetinfoReplace = actionType == SMEventActionEnum.SetInfo && ((SMEventSetInfo)event).replace;

        RequestProperties requestProperties;
        if (SMManager.apiKeyMode) {
            requestProperties = buildEventRequest(event, context);
        } else {
            requestProperties = buildLegacyRequest(event, context);
        }

        // A replacing SetInfo is never cached, so retryStoredEvents will not resend it. Retries
        // pass skipCache true because their event is already in the cache.
        if (!skipCache && !isSetinfoReplace) {
            getSMManager().getCacheManager().addEvent(context, event);
        }

        // build json from requestProperties data
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Without this call Gson would escape characters such as < and = inside the payload
        // values.
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        String json = GsonInstrumentation.toJson(gson, requestProperties.data);

        SMLog.d("SM_SDK", "Sending event " + actionType.toString() + " with data : " + json);

        // The request goes out with basePath as its URL, and the map's JSON string is the message
        // body.
        if(!sendRequest(context, requestProperties.basePath, requestProperties.httpMethod, json, actionType.toString(), new SMCallback() {
            @Override
            public void onError(int statusCode, Exception e) {
                // Below 500 the event is dropped from the cache for good, and a status of 0 also
                // lands here. A status of 500 or higher only marks the event Failed, so it stays
                // cached for retryStoredEvents.
                if (statusCode < 500) {
                    // remove from cache on codes below 500
                    getSMManager().getCacheManager().removeEvent(context, event);
                } else {
                    event.setStatus(SMEvent.Status.Failed);
                }
                if (event.Callback != null) {
                    // Each callback is wrapped on its own, so an exception in the event's callback
                    // is logged and does not keep the caller's callback from running.
                    try {
                        event.Callback.onError(statusCode, e);
                    } catch (Exception e2) {
                        SMLog.e("SM_SDK", "Error while executing event callback", e2);
                    }
                }
                if (callback != null) {
                    try {
                        callback.onError(statusCode, e);
                    } catch (Exception e2) {
                        SMLog.e("SM_SDK", "Error while executing callback", e2);
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                // The event leaves the cache before any callback runs, so a callback that throws
                // cannot keep it queued.
                getSMManager().getCacheManager().removeEvent(context, event);
                if (event.Callback != null) {
                    try {
                        event.Callback.onSuccess(response);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "Error while executing event callback", e);
                    }
                }
                if (callback != null) {
                    try {
                        callback.onSuccess(response);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "Error while executing callback", e);
                    }
                }
            }
        }, requestProperties.subPath, isSetinfoReplace)) {
            // The request was refused locally, so the event stays cached as Failed and both
            // callbacks get status 0 with an "Event not sent" exception.
            event.setStatus(SMEvent.Status.Failed);
            if (event.Callback != null) {
                try {
                    event.Callback.onError(0, new Exception("Event not sent"));
                }  catch (Exception e) {
                    SMLog.e("SM_SDK", "Error while executing event callback", e);
                }
            }
            if (callback != null) {
                try {
                    callback.onError(0, new Exception("Event not sent"));
                }  catch (Exception e) {
                    SMLog.e("SM_SDK", "Error while executing callback", e);
                }
            }
        }
    }

    /**
     * Build request properties for API-Key mode
     */
    RequestProperties buildEventRequest(SMEvent event, Context context) {

        // A LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are
        // put here, with the headers first.
        LinkedHashMap<String, Object> requestData = new LinkedHashMap<>();
        String httpMethod = "POST";
        String basePath = "/api/mobile/v1/sdk/devices";
        String subPath;
        SMEventActionEnum eventAction = event.getActionType();

        if (eventAction == SMEventActionEnum.SetInfo) {
            SMEventSetInfo setInfoEvent = (SMEventSetInfo) event;
            // A replacing SetInfo is POSTed and a partial one is PUT. Both go to the devices base
            // path with an empty subPath.
            httpMethod = setInfoEvent.replace ? "POST" : "PUT";
            addSetInfoFields(requestData, setInfoEvent, context);
            subPath = "";

        } else { // not SetInfo
            LinkedHashMap<String, Object> eventData = new LinkedHashMap<>();

            // Every event other than SetInfo starts from the common envelope headers.
            addEventHeaders(requestData, event, context);

            switch (eventAction) {
                case ClickButton:
                case PushReceived:
                case PushOpened:
                    SMEventAction actionEvent = (SMEventAction) event;
                    // If the action string is "PushReceived", lowercasing gives "pushreceived",
                    // and dropping four characters gives the type suffix "received". A ClickButton
                    // type gets its type and dataschema replaced further down.
                    String actionType = eventAction.toString().toLowerCase();
                    requestData.put("type", "sdc.mobile.sdk.events." + actionType.substring(4));
                    requestData.put("dataschema", "#/sdc/events/mobilesdk/" + actionType + "/v1");
                    eventData.put("external_reference", actionEvent.PushID);
                    // Put additional message type headers
                    String messageType;
                    // In-app messages become "iam" and in-app content "iac". Every other logical
                    // type is reported as "push".
                    switch (actionEvent.logicalType) {
                        case inAppMessage:
                            messageType = "iam";
                            break;
                        case inAppContent:
                            messageType = "iac";
                            break;
                        default:
                            messageType = "push";
                            break;
                    }
                    eventData.put("message_type", messageType);

                    if (event.Data != null) {
                        eventData.put("data", event.Data);
                    }

                    if (eventAction == SMEventActionEnum.ClickButton) {
                        SMEventButtonClick eventBtnClick = (SMEventButtonClick) event;
                        // These two puts replace the type and dataschema set above, because a
                        // LinkedHashMap keeps the key's first position but takes the new value.
                        requestData.put("type", "sdc.mobile.sdk.events.clicked");
                        requestData.put("dataschema", "#/sdc/events/mobilesdk/pushclicked/v1");
                        eventData.put("button_id", eventBtnClick.BtnID);
                        if (eventBtnClick.BtnData != null) {
                            eventData.put("button_data", eventBtnClick.BtnData);
                        }
                    }
                    break;

                case UserRegistration:
                case UserUnregistration:
                case UserLogin:
                case UserLogout:
                    // User actions add the profile and then fall through into the custom-event
                    // fields. UserCustomEvent itself gets only the name and properties.
                    SMEventUser eventUser = (SMEventUser) event;
                    eventData.put("profile", eventUser.Profile);
                    // fall through to next case
                case UserCustomEvent:
                    eventData.put("name", event.eventName);
                    eventData.put("properties", event.Data);
                    requestData.put("type", "sdc.mobile.sdk.events.custom");
                    requestData.put("dataschema", "#/sdc/events/mobilesdk/customevent/v1");
                    break;

                // Other actions still get the headers and an empty data object, but no type or
                // dataschema.
                default:
                    break;
            }

            requestData.put("data", eventData);

            // Retry fields are added only after the first attempt. Example: formatVersion 3 adds
            // the current time and retrycount 2.
            if (event.formatVersion > 1) {
                requestData.put("lastretrytime", formatDate(getCurrentTime()));
                requestData.put("retrycount", event.formatVersion - 1);
            }
            subPath = "/events";
        }

        return new RequestProperties(basePath, subPath, httpMethod, requestData);
    }

    /**
     * Build request properties for Legacy mode
     */
    RequestProperties buildLegacyRequest(SMEvent event, Context context) {

        String url = "/Events";
        LinkedHashMap<String, Object> requestData = new LinkedHashMap<>();
        SMEventActionEnum eventAction = event.getActionType();
        StorageManager storageManager = getStorageManager();
        DeviceManager deviceManager = getDeviceManager();

        // Event data goes in first, and the fields shared by every action are appended at the end.
        if (event.Data != null) {
            requestData.put("Data", event.Data);
        }

        switch (eventAction) {
            case SetInfo:
                url = "/Devices/Register";
                requestData.put("PlatformName", deviceManager.getPlatformName());
                requestData.put("ProviderName", SMManager.huaweiWithoutGms ? "Huawei" : "Google");
                String registrationId = SMManager.registrationId;
                requestData.put("DeviceToken", registrationId == null ? "" : registrationId);
                requestData.put("Identity", Build.MODEL + "");
                requestData.put("SystemVersion", Build.VERSION.RELEASE + "");
                requestData.put("DeviceType", Build.MANUFACTURER + " " + Build.MODEL);
                requestData.put("Country", deviceManager.getCountry(context));
                requestData.put("SDKVersion", "4.0.1");
                requestData.put("TimeZone", getDefaultTimeZone().getDisplayName(Locale.ENGLISH));
                // Opt-out flags are "0" only when the preference reads exactly "true". A missing
                // preference reads as "", so it counts as opted out ("1"). Push additionally needs
                // the OS to allow notifications.
                requestData.put("OptOut", storageManager.getPreference(context, "NotificationEnabled").equals("true") && deviceManager.areNotificationsAllowed(context) ? "0" : "1");
                requestData.put("IAMOptOut", storageManager.getPreference(context, "InAppMessageEnabled").equals("true") ? "0" : "1");
                requestData.put("IACOptOut", SMManager.inAppContentEnabled ? "0" : "1");
                requestData.put("GeofencingOptOut", getSMManager().isGeolocationEnabled() ? "0" : "1");
                requestData.put("LocationPermission", storageManager.getPreference(context, "SMLocationPermission").equals("true") ? "1" : "0");
                requestData.put("ExternalId", storageManager.getPreference(context, "SMExternalId"));
                break;

            case UserRegistration:
            case UserUnregistration:
            case UserLogin:
            case UserLogout:
                SMEventUser userEvent = (SMEventUser) event;
                // The profile is used when it is non-null and non-empty. Otherwise the email is
                // sent in its place.
                requestData.put("Email", userEvent.Profile != null && !userEvent.Profile.equals("") ? userEvent.Profile : userEvent.Email);
                break;

            case InAppOptOut:
                // This is the inverse of the preference: "1" unless InAppMessageEnabled is "true".
                requestData.put("InAppOptOut", !storageManager.getPreference(context, "InAppMessageEnabled").equals("true") ? "1" : "0");
                break;

            // This fall-through chain is meant to stack. ClickButton adds BtnLabel, both button
            // actions add BtnData and BtnID, and all four add PushID and the in-app flags.
            case ClickButton:
                SMEventButtonClick clickEvent = (SMEventButtonClick) event;
                requestData.put("BtnLabel", clickEvent.BtnLabel);
                // fall through to next case, adding BtnData and BtnID
            case ClickButtonCancel:
                SMEventButtonClick buttonEvent = (SMEventButtonClick) event;
                if (buttonEvent.BtnData != null) {
                    requestData.put("BtnData", buttonEvent.BtnData);
                }
                requestData.put("BtnID", buttonEvent.BtnID);
                // fall through to next case, adding PushID (and additional IAM data)
            case PushReceived:
            case PushOpened:
                SMEventAction actionEvent = (SMEventAction) event;
                requestData.put("PushID", actionEvent.PushID);

                switch (actionEvent.logicalType) {
                    case inAppMessage:
                        requestData.put("IsIAM", true);
                        break;
                    case inAppContent:
                        requestData.put("IsIAC", true);
                        // DisplayMode is sent as the enum ordinal, and only for an opened in-app
                        // content that has a display mode.
                        if (eventAction.equals(SMEventActionEnum.PushOpened)) {
                            SMEventPushOpened pushOpenedEvent = (SMEventPushOpened) actionEvent;
                            SMInAppContent.DisplayMode displayMode = pushOpenedEvent.displayMode;
                            if (displayMode != null) {
                                requestData.put("DisplayMode", displayMode.ordinal());
                            }
                        }
                        break;
                }
                break;

            default:
                break;
        }

        // These are appended to every legacy request. TryCount is formatVersion as is, unlike the
        // API-key format, which sends formatVersion minus one.
        requestData.put("Action", eventAction.toString());
        requestData.put("DeviceID", storageManager.getPreference(context, "SMUniqueID"));
        requestData.put("Time", event.timestamp);
        requestData.put("LastTry", getCurrentTime());
        requestData.put("TryCount", event.formatVersion);
        return new RequestProperties(url, "", "POST", requestData);
    }

    /**
     * Update device key
     */
    void fetchSecurityKey(Context context, SMCallback callback) {
        // Goes through the same gate as events. It is refused before the first SetInfo and gets
        // the device id suffix, because "/Devices" is not the registration URL.
        sendRequest(context, "/Devices", "GET", "", "Get security key", callback, "", false);
    }

    /**
     * Add SetInfo information
     */
    void addSetInfoFields(LinkedHashMap<String, Object> requestData, SMEventSetInfo setInfoEvent, Context context) {
        StorageManager storageManager = getStorageManager();
        DeviceManager deviceManager = getDeviceManager();

        // An empty list is filled with all 16 default keys. This changes the event itself, so a
        // later retry of the same event sends the same full set.
        if (setInfoEvent.infoList.size() == 0) {
            String[] infoList = new String[] {
                    "operating_system",
                    "provider",
                    "device_name",
                    "device_identity",
                    "app_id",
                    "push_token",
                    "system_version",
                    "language",
                    "sdk_version",
                    "timezone",
                    "push_optin",
                    "iam_enabled",
                    "iac_enabled",
                    "geo_enabled",
                    "app_version",
                    "framework_type"
            };
            setInfoEvent.infoList.addAll(Arrays.asList(infoList));
        }

        // Keys are looked up one by one, in list order. Several aliases (such as "SMTimeZone" for
        // "timezone") write the same output field, and unknown keys are skipped because the switch
        // has no default.
        for(String info: setInfoEvent.infoList) {
            switch(info) {
                case "operating_system":
                    requestData.put("operating_system", "android");
                    break;
                case "provider":
                    requestData.put("provider", SMManager.huaweiWithoutGms ? "huawei" : "google");
                    break;
                case "device_name":
                    requestData.put("device_name", Build.MODEL + "");
                    break;
                case "device_identity":
                    requestData.put("device_identity",Build.MANUFACTURER + " " + Build.MODEL);
                    break;
                case "app_id":
                    requestData.put("app_id", SMManager.clientId);
                    break;
                case "push_token":
                    String token = SMManager.registrationId;
                    // A missing push token is sent as an empty string rather than as null.
                    if (token == null) token = "";
                    requestData.put("push_token", token);
                    break;
                case "system_version":
                case "SMSystemVersion":
                    requestData.put("system_version", Build.VERSION.RELEASE + "");
                    break;
                case "language":
                    requestData.put("language", deviceManager.getLanguage(context));
                    break;
                case "sdk_version":
                case "SMSDKVersion":
                    requestData.put("sdk_version", "4.0.1");
                    break;
                case "timezone":
                case "SMTimeZone":
                    requestData.put("timezone", deviceManager.getTimeZone());
                    break;
                case "push_optin":
                case "NotificationAllowedByOS":
                    requestData.put("push_optin", (storageManager.getPreference(context, "NotificationEnabled").equals("true") && deviceManager.areNotificationsAllowed(context)) ? "optin" : "optout");
                    break;
                case "iam_enabled":
                    requestData.put("iam_enabled", storageManager.getPreference(context, "InAppMessageEnabled").equals("true"));
                    break;
                case "iac_enabled":
                    requestData.put("iac_enabled", SMManager.inAppContentEnabled);
                    break;
                case "geo_enabled":
                case "SMLocationPermission":
                    // Geolocation counts as enabled only if the manager allows it and the stored
                    // location-permission preference is "true".
                    requestData.put("geo_enabled", getSMManager().isGeolocationEnabled() && storageManager.getPreference(context, "SMLocationPermission").equals("true"));
                    break;
                case "app_version":
                    requestData.put("app_version", deviceManager.getAppVersion(context));
                    break;
                case "framework_type":
                    requestData.put("framework_type", SMManager.frameworkType);
                    break;
            }
        }
    }

    /**
     * Add event's headers
     */
    void addEventHeaders(LinkedHashMap<String, Object> requestData, SMEvent event, Context context) {
        StorageManager storageManager = getStorageManager();
        // The device id fills both the source path and sdkdevice. When it was never saved it reads
        // as "", so the source ends in a bare slash.
        String deviceId = storageManager.getPreference(context, "SMUniqueID");
        // The event's uuid becomes the envelope id, and time is the event's own timestamp, not the
        // moment of sending.
        requestData.put("id", event.uuid.toString());
        requestData.put("source", "sdc/mobile/sdk/device/" + deviceId);
        requestData.put("datacontenttype","application/json");
        requestData.put("time", formatDate(event.timestamp));
        requestData.put("specversion", "1.0");
        requestData.put("sdktype", "android-library");
        requestData.put("sdkos", "android");
        requestData.put("sdkversion", "4.0.1");
        requestData.put("sdkdevice", deviceId);
    }

    /**
     * Return a string representation of the date in UTC, in the format expected
     * by the server: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    String formatDate(long timestamp) {
        // A new formatter is built on every call, with its zone set to UTC, so the literal 'Z' is
        // accurate. Example: a timestamp of 0 gives "1970-01-01T00:00:00.000Z".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(timestamp));
    }

    /**
     * Retrieve list of In-App messages from the server
     * Behaviour differs depending on API-Key mode
     */
    void getInAppMessages(Context context, long since, SMCallback callback) {
        if (SMManager.apiKeyMode) {
            // A since value of 0 fetches everything with subPath "/iam". Any other value adds
            // "/date/" and the UTC time, such as "/iam/date/1970-01-01T00:00:01.000Z" for 1000.
            // Legacy mode ignores since.
            sendRequest(context, "/api/mobile/v1/sdk/devices", "GET", "", "Get In-App messages", callback, "/iam" + (since == 0 ? "" : "/date/" + formatDate(since)), false);
        } else {
            sendRequest(context, "/IAM", "GET", "", "Get In-App messages", callback, "", false);
        }
    }
    /**
     * Fetches in-app content the same way. Under API-key mode it uses the devices base path with
     * "/iac", and in legacy mode "/IAC" with no subPath.
     */
    void getInAppContent(Context context, SMCallback callback) {
        if (SMManager.apiKeyMode) {
            sendRequest(context, "/api/mobile/v1/sdk/devices", "GET", "", "Get In-App content", callback, "/iac", false);
        } else {
            sendRequest(context, "/IAC", "GET", "", "Get In-App content", callback, "", false);
        }
    }

    /**
     * Successively built properties of the request object
     */
    static class RequestProperties {
        /**
         * basePath is used as the request URL and subPath is appended after the device segment.
         * The constructor takes subPath before httpMethod, which is not the order of these fields.
         */
        String basePath; // url
        String httpMethod; // method
        String subPath; // subPath
        /**
         * The map is stored by reference, not copied. Gson turns it into the request body.
         */
        LinkedHashMap<String, Object> data; // message

        RequestProperties(String basePath, String subPath, String httpMethod, LinkedHashMap<String, Object> requestData) {
            this.basePath = basePath;
            this.httpMethod = httpMethod;
            this.subPath = subPath;
            this.data = requestData;
        }
    }
}
