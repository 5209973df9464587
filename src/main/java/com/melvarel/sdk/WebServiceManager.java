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
    private DeviceManager deviceManager;
    private StorageManager storageManager;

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

    WebServiceCaller createWebServiceCaller() {
        return new WebServiceCaller();
    }

    Executor getExecutor(Context context) {
        return ContextCompat.getMainExecutor(context);
    }

    /**
     * Send request to the web services
     */
    boolean sendRequest(Context activity, String url, String method, String message, String actionType,
                        SMCallback callback, String subPath, boolean isSetinfoReplace) {

        SMManager smManager = getSMManager();
        if (getDeviceManager().canSendRequests(activity)) {
            // Until the first SetInfo has gone through, only a replacing SetInfo may be sent;
            // every other call is refused and reported as false.
            if (SMManager.firstSetInfoSent || (actionType.equals("SetInfo") && isSetinfoReplace)) {
                SMLog.d("SM_SDK", "Execute call: " + actionType);

                WebServiceCaller webServiceCaller = createWebServiceCaller();
                // Registration is the only call made without the device id suffix, since the id is
                // not assumed to exist yet.
                if (url.equals("/Devices/Register")) {
                    webServiceCaller.execute(url, method, message, actionType, subPath, "", activity, callback);
                } else {
                    // An unset SMUniqueID yields a bare "/" suffix because getPreference returns
                    // "" for missing keys.
                    webServiceCaller.execute(url, method, message, actionType, subPath, "/" + getStorageManager().getPreference(activity, "SMUniqueID"), activity, callback);
                }
                return true;
            } else {
                SMLog.d("SM_SDK", "1st SetInfo not done yet. Call not executed: " + actionType);
                return false;
            }
        } else {
            // Marks the manager for a later reload when requests are not possible; the caller
            // still gets false and handles the failure.
            smManager.reloading = true;
            return false;
        }
    }

    /**
     * Retry all stored failed events
     */
    void retryStoredEvents(Context activity) {
        if (getDeviceManager().canSendRequests(activity) && SMManager.firstSetInfoSent) {
            CacheManager cacheManager = getSMManager().getCacheManager();
            @SuppressWarnings("unchecked")
            CopyOnWriteArrayList<SMEvent> smEvents = cacheManager.getEvents();
            // The user-event queue is emptied and rebuilt during the loop: user events in API-key
            // mode are re-queued for the service, while other failed events are dispatched again.
            // All of them stay in the events cache until sent or finally refused.
            cacheManager.eventQueue.clear(); // replace cache by actual events list and update
            SMLog.d("SM_SDK", "Retry sending " + smEvents.size() + " stored events");
            for(SMEvent event: smEvents) {
                if (event.getStatus() == SMEvent.Status.Failed) {
                    // In API-key mode, user events are handed to SMUserEventService instead of
                    // being dispatched here; one service start is posted per such event.
                    if (SMManager.apiKeyMode && event.actionType.toString().startsWith("User")) {
                        cacheManager.eventQueue.add(event);
                        Intent i = new Intent(activity.getApplicationContext(), SMUserEventService.class);
                        getExecutor(activity.getApplicationContext()).execute(() -> activity.startService(i));
                    } else {
                        // formatVersion doubles as the try counter; a first retry takes it from 1
                        // to 2, which later yields retrycount 1 in API-key requests.
                        event.formatVersion++;
                        // skipCache is true here, since the event is still in the cache.
                        dispatchEvent(activity, event, true, null);
                    }
                }
            }
            // Saved once after the loop so the persisted cache holds the retry counts.
            cacheManager.saveEventsCache(activity);
        }
    }

    /**
     * Add event and send it to the server
     */
    void sendEvent(Context context, final SMEvent event) {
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
        if (!getSMManager().sdkStarted) {
            SMLog.d("SM_SDK", "The SDK is not correctly started! No event was sent. Please check the documentation or contact the support.");
            return;
        }

        Enum<SMEventActionEnum> actionType = event.getActionType();
        // A replacing SetInfo is never cached and may bypass the first-SetInfo gate in
        // sendRequest.
        boolean isSetinfoReplace = actionType == SMEventActionEnum.SetInfo && ((SMEventSetInfo)event).replace;

        RequestProperties requestProperties;
        if (SMManager.apiKeyMode) {
            requestProperties = buildEventRequest(event, context);
        } else {
            requestProperties = buildLegacyRequest(event, context);
        }

        // The event is cached before sending so that a crash or failure leaves it available for
        // retryStoredEvents.
        if (!skipCache && !isSetinfoReplace) {
            getSMManager().getCacheManager().addEvent(context, event);
        }

        // build json from requestProperties data
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        String json;
        if (gson instanceof Gson) {
            json = GsonInstrumentation.toJson(gson, requestProperties.data);
        } else {
            json = gson.toJson(requestProperties.data);
        }

        SMLog.d("SM_SDK", "Sending event " + actionType.toString() + " with data : " + json);

        if(!sendRequest(context, requestProperties.basePath, requestProperties.httpMethod, json, actionType.toString(), new SMCallback() {
            @Override
            public void onError(int statusCode, Exception e) {
                // Codes below 500, including 0, are treated as final and drop the event; 500 and
                // above mark it Failed so it stays cached for retry.
                if (statusCode < 500) {
                    // remove from cache on codes below 500
                    getSMManager().getCacheManager().removeEvent(context, event);
                } else {
                    event.setStatus(SMEvent.Status.Failed);
                }
                if (event.Callback != null) {
                    // Each user callback is isolated so an exception in one does not stop the
                    // other or break cache handling.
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
                // A successful send always removes the event from the cache before any callback
                // runs.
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
            // When the request is refused up front, the event stays cached, marked Failed, and
            // callbacks receive status code 0.
            event.setStatus(SMEvent.Status.Failed);
            if (event.Callback != null) {
                try {
                    event.Callback.onError(0, new Exception("Event not sent"));
                }  catch (Exception e2) {
                    SMLog.e("SM_SDK", "Error while executing event callback", e2);
                }
            }
            if (callback != null) {
                try {
                    callback.onError(0, new Exception("Event not sent"));
                }  catch (Exception e2) {
                    SMLog.e("SM_SDK", "Error while executing callback", e2);
                }
            }
        }
    }

    /**
     * Build request properties for API-Key mode
     */
    RequestProperties buildEventRequest(SMEvent event, Context activity) {

        LinkedHashMap<String, Object> cachedObjects = new LinkedHashMap<>();
        String httpMethod = "POST";
        String basePath = "/api/mobile/v1/sdk/devices";
        String subPath;
        SMEventActionEnum eventAction = event.getActionType();

        if (eventAction == SMEventActionEnum.SetInfo) {
            SMEventSetInfo setInfoEvent = (SMEventSetInfo) event;
            // SetInfo replace creates the device with POST; otherwise PUT updates existing fields.
            httpMethod = setInfoEvent.replace ? "POST" : "PUT";
            addSetInfoFields(cachedObjects, setInfoEvent, activity);
            subPath = "";

        } else { // not SetInfo
            LinkedHashMap<String, Object> cachedData = new LinkedHashMap<>();

            addEventHeaders(cachedObjects, event, activity);

            switch (eventAction) {
                case ClickButton:
                case PushReceived:
                case PushOpened:
                    SMEventAction eventAction2 = (SMEventAction) event;
                    String actionType = eventAction.toString().toLowerCase();
                    // substring(4) drops a four-letter prefix of the lowercased action name, e.g.
                    // "pushopened" gives "opened".
                    cachedObjects.put("type", "sdc.mobile.sdk.events." + actionType.substring(4));
                    cachedObjects.put("dataschema", "#/sdc/events/mobilesdk/" + actionType + "/v1");
                    cachedData.put("external_reference", eventAction2.PushID);
                    // Put additional message type headers
                    String messageType;
                    switch (eventAction2.logicalType) {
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
                    cachedData.put("message_type", messageType);

                    if (event.Data != null) {
                        cachedData.put("data", event.Data);
                    }

                    // Button clicks overwrite the type and dataschema set just above with their
                    // own values.
                    if (eventAction == SMEventActionEnum.ClickButton) {
                        SMEventButtonClick eventBtnClick = (SMEventButtonClick) event;
                        cachedObjects.put("type", "sdc.mobile.sdk.events.clicked");
                        cachedObjects.put("dataschema", "#/sdc/events/mobilesdk/pushclicked/v1");
                        cachedData.put("button_id", eventBtnClick.BtnID);
                        if (eventBtnClick.BtnData != null) {
                            cachedData.put("button_data", eventBtnClick.BtnData);
                        }
                    }
                    break;

                case UserRegistration:
                case UserUnregistration:
                case UserLogin:
                case UserLogout:
                    // User actions add the profile and then fall through so they share the
                    // custom-event fields below.
                    SMEventUser eventUser = (SMEventUser) event;
                    cachedData.put("profile", eventUser.Profile);
                    // fall through to next case
                case UserCustomEvent:
                    cachedData.put("name", event.eventName);
                    cachedData.put("properties", event.Data);
                    cachedObjects.put("type", "sdc.mobile.sdk.events.custom");
                    cachedObjects.put("dataschema", "#/sdc/events/mobilesdk/customevent/v1");
                    break;

                default:
                    break;
            }

            cachedObjects.put("data", cachedData);

            // Retry metadata is only added after at least one retry; formatVersion 3 gives
            // retrycount 2.
            if (event.formatVersion > 1) {
                cachedObjects.put("lastretrytime", formatDate(getCurrentTime()));
                cachedObjects.put("retrycount", event.formatVersion - 1);
            }
            subPath = "/events";
        }

        return new RequestProperties(basePath, subPath, httpMethod, cachedObjects);
    }

    /**
     * Build request properties for Legacy mode
     */
    RequestProperties buildLegacyRequest(SMEvent event, Context activity) {

        String url = "/Events";
        LinkedHashMap<String, Object> cachedObjects = new LinkedHashMap<>();
        SMEventActionEnum eventAction = event.getActionType();
        StorageManager storageManager = getStorageManager();
        DeviceManager deviceManager = getDeviceManager();

        if (event.Data != null) {
            cachedObjects.put("Data", event.Data);
        }

        switch (eventAction) {
            case SetInfo:
                url = "/Devices/Register";
                cachedObjects.put("PlatformName", deviceManager.getPlatformName());
                cachedObjects.put("ProviderName", SMManager.huaweiWithoutGms ? "Huawei" : "Google");
                String registrationId = SMManager.registrationId;
                cachedObjects.put("DeviceToken", registrationId == null ? "" : registrationId);
                cachedObjects.put("Identity", Build.MODEL + "");
                cachedObjects.put("SystemVersion", Build.VERSION.RELEASE + "");
                cachedObjects.put("DeviceType", Build.MANUFACTURER + " " + Build.MODEL);
                cachedObjects.put("Country", deviceManager.getCountry(activity));
                cachedObjects.put("SDKVersion", "4.0.1");
                cachedObjects.put("TimeZone", getDefaultTimeZone().getDisplayName(Locale.ENGLISH));
                // Opt-out is "0" only when the stored flag is "true" and the OS also allows
                // notifications; any missing preference counts as opted out.
                cachedObjects.put("OptOut", storageManager.getPreference(activity, "NotificationEnabled").equals("true") && deviceManager.areNotificationsAllowed(activity) ? "0" : "1");
                cachedObjects.put("IAMOptOut", storageManager.getPreference(activity, "InAppMessageEnabled").equals("true") ? "0" : "1");
                cachedObjects.put("IACOptOut", SMManager.inAppContentEnabled ? "0" : "1");
                cachedObjects.put("GeofencingOptOut", getSMManager().isGeolocationEnabled() ? "0" : "1");
                cachedObjects.put("LocationPermission", storageManager.getPreference(activity, "SMLocationPermission").equals("true") ? "1" : "0");
                cachedObjects.put("ExternalId", storageManager.getPreference(activity, "SMExternalId"));
                break;

            case UserRegistration:
            case UserUnregistration:
            case UserLogin:
            case UserLogout:
                SMEventUser event2 = (SMEventUser) event;
                // A non-empty Profile wins over Email for the Email field.
                cachedObjects.put("Email", event2.Profile != null && !event2.Profile.equals("") ? event2.Profile : event2.Email);
                break;

            case InAppOptOut:
                cachedObjects.put("InAppOptOut", !storageManager.getPreference(activity, "InAppMessageEnabled").equals("true") ? "1" : "0");
                break;

            case ClickButton:
                SMEventButtonClick event3 = (SMEventButtonClick) event;
                cachedObjects.put("BtnLabel", event3.BtnLabel);
                // fall through to next case, adding BtnData and BtnID
            case ClickButtonCancel:
                SMEventButtonClick event4 = (SMEventButtonClick) event;
                if (event4.BtnData != null) {
                    cachedObjects.put("BtnData", event4.BtnData);
                }
                cachedObjects.put("BtnID", event4.BtnID);
                // fall through to next case, adding PushID (and additional IAM data)
            case PushReceived:
            case PushOpened:
                SMEventAction event5 = (SMEventAction) event;
                cachedObjects.put("PushID", event5.PushID);

                switch (event5.logicalType) {
                    case inAppMessage:
                        cachedObjects.put("IsIAM", true);
                        break;
                    case inAppContent:
                        cachedObjects.put("IsIAC", true);
                        if (eventAction.equals(SMEventActionEnum.PushOpened)) {
                            SMEventPushOpened pushOpenedEvent = (SMEventPushOpened) event5;
                            SMInAppContent.DisplayMode displayMode = pushOpenedEvent.displayMode;
                            if (displayMode != null) {
                                // DisplayMode is sent as its ordinal, so reordering the enum
                                // changes the value the server receives.
                                cachedObjects.put("DisplayMode", displayMode.ordinal());
                            }
                        }
                        break;
                }
                break;

            default:
                break;
        }

        cachedObjects.put("Action", eventAction.toString());
        cachedObjects.put("DeviceID", storageManager.getPreference(activity, "SMUniqueID"));
        cachedObjects.put("Time", event.timestamp);
        cachedObjects.put("LastTry", getCurrentTime());
        // Legacy mode sends formatVersion as-is as TryCount, starting at whatever value the event
        // was created with.
        cachedObjects.put("TryCount", event.formatVersion);
        return new RequestProperties(url, "", "POST", cachedObjects);
    }

    /**
     * Update device key
     */
    void fetchSecurityKey(Context activity, SMCallback callback) {
        sendRequest(activity, "/Devices", "GET", "", "Get security key", callback, "", false);
    }

    /**
     * Add SetInfo information
     */
    void addSetInfoFields(LinkedHashMap<String, Object> cachedObjects, SMEventSetInfo eventAction, Context activity) {
        StorageManager storageManager = getStorageManager();
        DeviceManager deviceManager = getDeviceManager();

        // An empty list means every field; the defaults are added to the event itself, so a later
        // resend reuses the full list.
        if (eventAction.infoList.size() == 0) {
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
            eventAction.infoList.addAll(Arrays.asList(infoList));
        }

        for(String info: eventAction.infoList) {
            switch(info) {
                case "operating_system":
                    cachedObjects.put("operating_system", "android");
                    break;
                case "provider":
                    cachedObjects.put("provider", SMManager.huaweiWithoutGms ? "huawei" : "google");
                    break;
                case "device_name":
                    cachedObjects.put("device_name", Build.MODEL + "");
                    break;
                case "device_identity":
                    cachedObjects.put("device_identity",Build.MANUFACTURER + " " + Build.MODEL);
                    break;
                case "app_id":
                    cachedObjects.put("app_id", SMManager.clientId);
                    break;
                case "push_token":
                    String token = SMManager.registrationId;
                    if (token == null) token = "";
                    cachedObjects.put("push_token", token);
                    break;
                case "system_version":
                // Older key names are accepted as aliases but always written under the new key.
                case "SMSystemVersion":
                    cachedObjects.put("system_version", Build.VERSION.RELEASE + "");
                    break;
                case "language":
                    cachedObjects.put("language", deviceManager.getLanguage(activity));
                    break;
                case "sdk_version":
                case "SMSDKVersion":
                    cachedObjects.put("sdk_version", "4.0.1");
                    break;
                case "timezone":
                case "SMTimeZone":
                    cachedObjects.put("timezone", deviceManager.getTimeZone());
                    break;
                case "push_optin":
                case "NotificationAllowedByOS":
                    cachedObjects.put("push_optin", (storageManager.getPreference(activity, "NotificationEnabled").equals("true") && deviceManager.areNotificationsAllowed(activity)) ? "optin" : "optout");
                    break;
                case "iam_enabled":
                    cachedObjects.put("iam_enabled", storageManager.getPreference(activity, "InAppMessageEnabled").equals("true"));
                    break;
                case "iac_enabled":
                    cachedObjects.put("iac_enabled", SMManager.inAppContentEnabled);
                    break;
                case "geo_enabled":
                case "SMLocationPermission":
                    // Geolocation counts as enabled only when the feature is on and location
                    // permission was stored as "true".
                    cachedObjects.put("geo_enabled", getSMManager().isGeolocationEnabled() && storageManager.getPreference(activity, "SMLocationPermission").equals("true"));
                    break;
                case "app_version":
                    cachedObjects.put("app_version", deviceManager.getAppVersion(activity));
                    break;
                case "framework_type":
                    cachedObjects.put("framework_type", SMManager.frameworkType);
                    break;
            }
        }
    }

    /**
     * Add event's headers
     */
    void addEventHeaders(LinkedHashMap<String, Object> cachedObjects, SMEvent event, Context activity) {
        StorageManager storageManager = getStorageManager();
        String deviceId = storageManager.getPreference(activity, "SMUniqueID");
        cachedObjects.put("id", event.uuid.toString());
        // An unset device id leaves the source ending in a bare slash.
        cachedObjects.put("source", "sdc/mobile/sdk/device/" + deviceId);
        cachedObjects.put("datacontenttype","application/json");
        cachedObjects.put("time", formatDate(event.timestamp));
        cachedObjects.put("specversion", "1.0");
        cachedObjects.put("sdktype", "android-library");
        cachedObjects.put("sdkos", "android");
        cachedObjects.put("sdkversion", "4.0.1");
        cachedObjects.put("sdkdevice", deviceId);
    }

    /**
     * Return a string representation of the date in UTC, in the format expected
     * by the server: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    String formatDate(long timestamp) {
        // A new formatter per call avoids sharing SimpleDateFormat across threads; Locale.UK keeps
        // ASCII digits. Example: 0 formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(timestamp));
    }

    /**
     * Retrieve list of In-App messages from the server
     * Behaviour differs depending on API-Key mode
     */
    void getInAppMessages(Context activity, long since, SMCallback callback) {
        if (SMManager.apiKeyMode) {
            // since of 0 requests all messages; any other value limits the list to messages after
            // that UTC time.
            sendRequest(activity, "/api/mobile/v1/sdk/devices", "GET", "", "Get In-App messages", callback, "/iam" + (since == 0 ? "" : "/date/" + formatDate(since)), false);
        } else {
            sendRequest(activity, "/IAM", "GET", "", "Get In-App messages", callback, "", false);
        }
    }
    void getInAppContent(Context activity, SMCallback callback) {
        if (SMManager.apiKeyMode) {
            sendRequest(activity, "/api/mobile/v1/sdk/devices", "GET", "", "Get In-App content", callback, "/iac", false);
        } else {
            sendRequest(activity, "/IAC", "GET", "", "Get In-App content", callback, "", false);
        }
    }

    /**
     * Successively built properties of the request object
     */
    static class RequestProperties {
        String basePath; // url
        String httpMethod; // method
        String subPath; // subPath
        LinkedHashMap<String, Object> data; // message

        RequestProperties(String basePath, String subPath, String httpMethod, LinkedHashMap<String, Object> cachedObjects) {
            this.basePath = basePath;
            this.httpMethod = httpMethod;
            this.subPath = subPath;
            this.data = cachedObjects;
        }
    }
}
