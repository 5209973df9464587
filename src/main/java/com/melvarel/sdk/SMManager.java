package com.melvarel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.plotprojects.retail.android.Plot;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * <p>This class is the main endpoint to communicate with the SDK. It acts as
 * a Singleton and must never be instantiated with the constructor.</p>
 * <p>An instance of this class can be retrieved using
 * <code>SMManager.getInstance()</code></p>
 */
@Instrumented
public class SMManager {

	/**
	 * Version of the SDK
	 */
	public static final String VERSION_LIB = "4.0.1";

	public static boolean DEBUG = false;

	@Deprecated
	public static final String BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION = "SMEventWillDisplayNotification";

	@Deprecated
	public static final String BROADCAST_EVENT_WILL_DISMISS_NOTIFICATION = "SMEventWillDismissNotification";

	@Deprecated
	public static final String BROADCAST_EVENT_BUTTON_CLICKED = "SMEventButtonClicked";

	@Deprecated
	public static final String BROADCAST_EVENT_RECEIVED_GCM_TOKEN = "SMReceivedGCMToken";

	@Deprecated
	public static final String BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS = "SMReceivedInAppContent";

	@Deprecated
	public static final String BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE = "SMReceivedInAppMessage";

	@Deprecated
	public static final String BROADCAST_DATA_GCM_TOKEN = "SMDataGCMToken";

	@Deprecated
	public static final String BROADCAST_DATA_BUTTON = "SMDataButton";

	@Deprecated
	public static final String BROADCAST_DATA_IN_APP_CONTENTS = "SMDataInAppContents";

	@Deprecated
	public static final String BROADCAST_DATA_IN_APP_MESSAGES = "SMDataInAppMessages";

	public static Class<? extends Activity> NOTIFICATION_ACTIVITY = SMNotificationActivity.class;

	public static Class<? extends Activity> MAIN_ACTIVITY = null;

	/**
	 * The single instance is created eagerly at class load, and its constructor creates the
	 * observer manager.
	 */
	private static final SMManager INSTANCE = new SMManager();

	static String userAgent;

	static String privateKey = "";

	static String apiKey = "";

	static String clientId = "";

	static String securityKey = "";

	static String webServiceUrl = "";

	static SMClearCache clearCacheInterval = SMClearCache.Auto;

	static SMInAppRefreshType inAppMessageRefreshType = SMInAppRefreshType.None;

	static SMInAppRefreshType inAppContentRefreshType = SMInAppRefreshType.None;

	static SMRemoteMessageDisplayType remoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;

	static boolean enableNotifications = true;

	static boolean firstSetInfoSent = false;

	static boolean inAppContentEnabled = false;

	static boolean inAppMessagesEnabled = false;

	static boolean configureGeolocation = false;

	static boolean geolocationAvailable = false;

    static boolean loadCacheAsynchronously = false;

	static boolean doNotFetchToken = false;

	static boolean doNotListenToPush = false;

	static boolean addInAppMessageFromPush = false;

	static int googleServicesErrorCode = 0;

	/**
	 * It holds the stored registration token of the device
	 */
	static String registrationId = "";

	/**
	 * These static values outlive a reload and are shared by every caller of the singleton.
	 */
	static boolean startupFlag = false;

	static SMWebViewNavigationOverride webViewNavigationOverride = null;

	static boolean huaweiWithoutGms = false;

	static boolean apiKeyMode = false;

	static boolean deviceSupportsPush = false;

	static String notificationChannelId = "";

	static String notificationChannelName = "";

	static String notificationChannelDescription = "";

	static SMFrameworkType frameworkType = SMFrameworkType.none;

	private ApplicationStateHandler applicationStateHandler;
	/**
	 * It holds the instance of {@link Application} used by the SDK.
	 */
	Application application;

	private StorageManager storageManager;

	private WebServiceManager webServiceManager;

	private CacheManager cacheManager;

	private InAppContentManager inAppContentManager;

	private NotificationManagerCompat notificationManager;

	SMObserverManager observerManager;

	static long timestamp = 0;

	static boolean initFlag = false;

	/**
	 * This is set only by start or reload once the configuration validates, and reset to false
	 * when either of them throws.
	 */
	boolean sdkStarted;
	boolean reloading = false;

	SMManager() {
		observerManager = new SMObserverManager();
	}

	int smallIconResource = R.drawable.ic_stat_name;
	int largeIconResource;
	int notificationIconColor;

	/**
	 * Singleton method
	 *
	 * @return the instance of the manager
	 */
	public static SMManager getInstance() {
		return INSTANCE;
	}

	SMEventPushOpened createInAppContentOpenedEvent(String messageId, Hashtable<String, String> params, SMInAppContent.DisplayMode displayMode) {
		return new SMEventPushOpened(messageId, params, displayMode);
	}

	/**
	 * <p>Save the device infos of the user. </p>
	 *
	 * <p>Nothing is done when <code>smDeviceInfos</code> is null or when an API key is used.</p>
	 *
	 * @param smDeviceInfos the object containing the device infos.
	 *
	 *@see SMDeviceInfos SMDeviceInfos
	 */
	@Deprecated
	public void sendDeviceInfos(SMDeviceInfos smDeviceInfos) {

		// Only ExternalId is compared and stored. The SetInfo that follows carries no key list.
		if (smDeviceInfos == null || apiKeyMode) {
			return;
		}

		try {
			HashMap<String, String> infos = new HashMap<>();
			infos.put("SMExternalId", smDeviceInfos.ExternalId);

			HashMap<String, String> initiatorsValues = filterChangedInfos(infos);

			// A SetInfo is sent only when ExternalId differs from the stored value.
			if (initiatorsValues.size() > 0) {
				storeInfos(initiatorsValues);

				SMEventSetInfo infoEvent = new SMEventSetInfo();
				getWebServiceManager().sendEvent(application, infoEvent);
			}

		} catch (Exception ex) {
			SMLog.e("SM_SDK", "An error occurred while sending an event", ex);
		}
	}

	/**
	 * <p>Disable Geolocation, the user's location will no longer be used by the
	 * OS.</p>
	 *
	 * <p>If {@link SMSettings#ConfigureGeolocation} was deactivated in the
	 * {@link SMSettings} when the SDK was started, this method will do
	 * nothing!</p>
	 */
	public void disableGeolocation() {

		// Geolocation calls do nothing unless it was configured at start and geolocationAvailable
		// is set. Plot is probed with Class.forName first, so a missing dependency is only logged.
		if (configureGeolocation && geolocationAvailable) {
			try {
				Class.forName("com.plotprojects.retail.android.Plot");
				// The state is saved and reported only when it actually changes, so repeated calls
				// send no extra SetInfo.
				if (Plot.isEnabled()) {
					Plot.disable();
					SMLog.i("SM_SDK", "Geolocation disabled");

					getStorageManager().savePreference(application, "SMLocationEnabled", "0");
					SMEventSetInfo infoEvent = new SMEventSetInfo();
					getWebServiceManager().sendEvent(application, infoEvent);
				}
			} catch (ClassNotFoundException e) {
				// Plot class not available, nothing is done
				SMLog.d("SM_SDK",
						"WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
			} catch (Exception e) {
				SMLog.e("SM_SDK", "WARNING: an error occured when using the PlotProjects API.", e);
			}

		} else {
			SMLog.d("SM_SDK", "WARNING: You cannot disable geolocation if it wasn't activated on SMSettings when starting the SDK");
		}

	}

	/**
	 * Checks if In-app messages are enabled.
	 *
	 * @return true if messages are enabled, false otherwise
	 */
	public boolean areInAppMessagesEnabled() {
		boolean result = false;
		try {
			StorageManager storage = getStorageManager();
			// Any error, including a missing application, yields false.
			result = storage.getPreference(application, "InAppMessageEnabled")
					.equals("true");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the In App Messages status", e);
		}
		return result;
	}

	/**
	 * Checks if the subscriber has enabled the notifications from his app.
	 *
	 * @return true if notifications are enabled, false otherwise
	 */
	public boolean areNotificationEnabled() {
		boolean result = false;

		try {
			StorageManager storage = getStorageManager();
			result = storage.getPreference(application,
					"NotificationEnabled").equals("true");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the notifications status", e);
		}

		return result;
	}

	/**
	 * Checks if the the notifications are allowed by the OS.
	 *
	 * @return true if notifications are allowed by the OS, false otherwise
	 */
	public boolean areNotificationsAllowedByOS() {
		boolean result = false;

		try {
			result = getDeviceManager().areNotificationsAllowed(application);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the notifications status", e);
		}

		return result;
	}

	/**
	 * Return the application state handler
	 *
	 * @return the application state handler
	 */
	ApplicationStateHandler getApplicationStateHandler() {
		if (applicationStateHandler == null) {
			applicationStateHandler = new ApplicationStateHandler();
		}
		return applicationStateHandler;

	}

	/**
	 * Return the button factory
	 *
	 * @return the button factory
	 */
	ButtonFactory getButtonFactory() {
		return new ButtonFactory();
	}

	/**
	 * This method allows you to trigger the display of an in-app message
	 * received through a notification.
	 * <br>
	 * Nothing is done when the intent has no notification id or when the
	 * application was launched from history.
	 *
	 * @param intent  the intent triggered by the notification
	 * @param context the context from which the method is called
	 * @see #checkAndDisplayMessage(Intent, Context, SMInAppMessageDisplay)
	 */
	public void checkAndDisplayMessage(Intent intent, Context context) {
		checkAndDisplayMessage(intent, context, null);
	}

	/**
	 * Returns a reference to the cache manager
	 *
	 * @return the cache manager
	 */
	CacheManager getCacheManager() {
		if (cacheManager == null) {
			cacheManager = new CacheManager();
		}
		return cacheManager;
	}

	/**
	 * Deletes the In-App message with the specified id.
	 *
	 * @param idMessage the id of the message to delete
	 */
	public void deleteInAppMessage(String idMessage) {
		try {
			getInAppMessageManager().deleteMessage(application, idMessage);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while deleting the In-App message", e);
		}
	}

	/**
	 * Deletes the In-App messages from the list specified.
	 *
	 * @param idMessages an array of the id of the messages to delete
	 */
	public void deleteInAppMessages(String[] idMessages) {
		try {
			getInAppMessageManager().deleteMessages(application, idMessages);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while deleting the In-App messages", e);
		}
	}

	/**
	 * Disables the In-App messages.
	 */
	public void disableInAppMessages() {
		try {

			StorageManager storage = getStorageManager();
			WebServiceManager web = getWebServiceManager();

			// This returns early unless the stored value is exactly "true", so an empty preference
			// also counts as already disabled.
			if (!storage.getPreference(application, "InAppMessageEnabled").equals("true")) {
				SMLog.i("SM_SDK", "In-App messages already disabled.");
				return;
			}

			SMLog.i("SM_SDK", "Disabling In-App messages...");

			// The preference is saved before the static fields are reset, so the next start reads
			// "false" and does not re-enable messages from the settings.
			storage.savePreference(application, "InAppMessageEnabled", "false");
			storage.savePreference(application, "InAppMessageRefreshType", "None");

			inAppMessagesEnabled = false;
			inAppMessageRefreshType = SMInAppRefreshType.None;

			// The opt-out event is sent only when using the private key. The iam_enabled SetInfo
			// is sent in both modes.
			if (!apiKeyMode) {
				SMEventInAppOptOut inAppOptOutEvent = new SMEventInAppOptOut();
				web.sendEvent(application, inAppOptOutEvent);
			}

			SMEventSetInfo infoEvent = new SMEventSetInfo(new ArrayList<String>(Collections.singletonList("iam_enabled")));
			web.sendEvent(application, infoEvent);

		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while disabling the In App Messages", e);
		}
	}

	/**
	 * Disables the notifications from the app.
	 */
	public void disableNotifications() {

		try {

			// Anything other than a stored "true" is treated as already disabled.
			if (!getStorageManager().getPreference(application,
					"NotificationEnabled").equals("true")) {
				SMLog.i("SM_SDK", "Notifications already disabled.");
				return;
			}

			SMLog.i("SM_SDK", "Disabling notifications...");

			getStorageManager().savePreference(application, "NotificationEnabled",
					"false");

			SMEventSetInfo infoEvent = new SMEventSetInfo(
					new ArrayList<String>(Collections.singletonList("push_optin")));
			getWebServiceManager().sendEvent(application, infoEvent);

		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while disabling the notifications", e);
		}

	}

	/**
	 * Displays the last received remote push notification, if any.
	 *
	 * @param activity the activity from which the message is displayed
	 */
	public void displayLastReceivedRemotePushNotification(Activity activity) {
		try {
			NotificationMessage message = getCacheManager().getNotificationMessage();
			if (message != null) {
				getNotificationMessageDisplayer().display(activity, message);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while trying to display a message", e);
		}
	}

	/**
	 * Displays the In-App message with the specified id.
	 *
	 * @param idMessage the id of the message to display
	 * @param activity  the activity from which the message is displayed
	 */
	public void displayMessage(String idMessage, Activity activity) {
		try {
			getInAppMessageManager().displayMessage(idMessage, activity);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while trying to display a message", e);
		}
	}

	/**
	 * Handles the push contained in the intent.
	 *
	 * @param context the current context
	 * @param intent  the intent containing the push
	 */
	public void displayNotification(Context context, Intent intent) {
		try {
			getPushManager().handleIntent(intent, context);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occured while treating the push.", e);
		}
	}

	/**
	 * Return the Device manager
	 *
	 * @return the device manager
	 */
	DeviceManager getDeviceManager() {
		return new DeviceManager();
	}

	/**
	 * <p>Enable Geolocation, the user's location will be used by the OS.</p>
	 *
	 * <p>If {@link SMSettings#ConfigureGeolocation} was deactivated in the
	 * {@link SMSettings} when the SDK was started, this method will do
	 * nothing!</p>
	 */
	public void enableGeolocation() {

		if (configureGeolocation && geolocationAvailable) {

			try {
				Class.forName("com.plotprojects.retail.android.Plot");
				// As in disableGeolocation, the preference and SetInfo are updated only on a real
				// state change.
				if (!Plot.isEnabled()) {
					Plot.enable();
					SMLog.i("SM_SDK", "Geolocation enabled");

					getStorageManager().savePreference(application, "SMLocationEnabled", "1");
					SMEventSetInfo infoEvent = new SMEventSetInfo();
					getWebServiceManager().sendEvent(application, infoEvent);
				}
			} catch (ClassNotFoundException e) {
				// Plot class not available, nothing is done
				SMLog.d("SM_SDK",
						"WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
			} catch (Exception e) {
				SMLog.e("SM_SDK", "WARNING: an error occured when using the PlotProjects API.", e);
			}

		} else {
			SMLog.d("SM_SDK", "WARNING: You cannot enable geolocation if it wasn't activated on SMSettings when starting the SDK");
		}

	}

	/**
	 * Enables the In-App Messages service with the defined method for
	 * refreshing data
	 *
	 * @param refreshType the type of the refresh to use
	 */
	public void enableInAppMessages(SMInAppRefreshType refreshType) {
		try {

			if (sdkStarted) {

				StorageManager storage = getStorageManager();

				// The refresh type is saved and a fetch is started even when messages were already
				// enabled, so calling this method again changes the refresh type.
				if (storage.getPreference(application, "InAppMessageEnabled").equals("true")) {
					SMLog.i("SM_SDK", "In-App messages already enabled.");
				} else {
					SMLog.i("SM_SDK", "Enabling In-App messages..");
					WebServiceManager web = getWebServiceManager();
					storage.savePreference(application, "InAppMessageEnabled", "true");

					// The same opt-out event class is sent when enabling as when disabling, and
					// only when using the private key.
					if (!apiKeyMode) {
						SMEventInAppOptOut inAppOptOutEvent = new SMEventInAppOptOut();
						getWebServiceManager().sendEvent(application, inAppOptOutEvent);
					}

					SMEventSetInfo infoEvent = new SMEventSetInfo(new ArrayList<String>(Collections.singletonList("iam_enabled")));
					web.sendEvent(application, infoEvent);
				}

				storage.savePreference(application, "InAppMessageRefreshType",
						refreshType.toString());
				inAppMessagesEnabled = true;
				inAppMessageRefreshType = refreshType;
				getInAppMessageManager().fetchMessages(application);
			} else {
				SMLog.d("SM_SDK", "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.");
			}

		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while enabling the In App Messages", e);
		}
	}

	/**
	 * Enables notifications for the app.
	 */
	public void enableNotifications() {
		try {

			if (sdkStarted) {
				String notificationEnabledPref = getStorageManager().getPreference(application,
						"NotificationEnabled");
				String notificationAllowedPref = getStorageManager().getPreference(application,
						"NotificationAllowedByOS");
				String currentNotificationAllowed = String.valueOf(getDeviceManager().areNotificationsAllowed(application));
				// Notifications count as already enabled only when the app flag is "true" and the
				// stored OS permission matches the current one. A changed OS permission therefore
				// sends push_optin again.
				boolean alreadyInState = notificationEnabledPref.equals("true") && notificationAllowedPref.equals(currentNotificationAllowed);

				if (alreadyInState) {
					SMLog.i("SM_SDK", "Notifications already enabled.");
				} else {
					SMLog.i("SM_SDK", "Enabling notifications...");
					getStorageManager().savePreference(application, "NotificationEnabled", "true");
					getStorageManager().savePreference(application, "NotificationAllowedByOS", currentNotificationAllowed);

					SMEventSetInfo infoEvent = new SMEventSetInfo(new ArrayList<String>(Collections.singletonList("push_optin")));
					getWebServiceManager().sendEvent(application, infoEvent);
				}
			} else {
				SMLog.d("SM_SDK", "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.");
			}

		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while enabling the notifications", e);
		}
	}

	/**
	 * This method executes the action defined by an {@link SMNotificationButton}
	 * inside an {@link SMInAppMessage}.
	 *
	 * @param context       the context from which the method is called
	 * @param smNotificationButton the button from which the action will be retrieved
	 * @param smInAppMessage       the notification where the button was found
	 */
	public void executeButtonAction(Context context, SMNotificationButton smNotificationButton, SMInAppMessage smInAppMessage) {

		try {
			getButtonFactory().onButtonClick(context, smNotificationButton, smInAppMessage);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while executing the action of the button", e);
		}
	}

	/**
	 * This method executes the action defined by an {@link SMLink}
	 * inside an {@link SMInAppContent}.
	 *
	 * @param context      the context from which the method is called
	 * @param smLink       the link from which the action will be retrieved
	 * @param smInAppContent the content where the link was found
	 */
	public void executeLinkAction(Context context, SMLink smLink, SMInAppContent smInAppContent) {
		try {
			getButtonFactory().onButtonClick(context, smLink, smInAppContent);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while executing the action of the link", e);
		}
	}

	/**
	 * Return the firebase instance
	 *
	 * @return a reference to the firebase instance
	 */
	FirebaseMessaging getFirebaseMessaging() {
		return FirebaseMessaging.getInstance();
	}

	/**
	 * Return the In App Content Manager
	 *
	 * @return the In App Content Manager
	 */
	InAppContentManager getInAppContentManager() {
		if (inAppContentManager == null) {
			inAppContentManager = new InAppContentManager();
		}
		return inAppContentManager;
	}

	/**
	 * Returns the unique id that we get from the web service
	 *
	 * @return the unique id, or an empty string if we could not retrieve it or it was not sent yet
	 */
	public String getDeviceId() {
		String id = "";
		try {
			StorageManager storage = getStorageManager();
			id = storage.getPreference(application, "SMUniqueID");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the stored device id", e);
		}

		return id;
	}

	/**
	 * Get GCM token
	 *
	 * @return the stored token of the application or an empty string if it could not be retrieved
	 */
	public String getGCMToken() {
		String registrationId = "";
		try {
			StorageManager storage = getStorageManager();
			registrationId = storage.getPreference(application, "RegistrationID");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the stored GCM token", e);
		}

		return registrationId;

	}

	/**
	 * Get the list of In-App Contents filtered by the logical type and with the
	 * number of elements specified
	 *
	 * @param logicalType the logical type to get
	 * @param smContentType content type
	 * @param count       the number of elements desired
	 * @return an ArrayList of elements corresponding to the criterias or an empty ArrayList if there is an error
	 */
	public ArrayList<SMInAppContent> getInAppContents(String logicalType, SMContentType smContentType, int count) {
		ArrayList<SMInAppContent> results = new ArrayList<>();
		try {
			results = getInAppContentManager().getContents(logicalType, smContentType, count);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving and filtering the In App Contents", e);
		}

		return results;

	}

	/**
	 * Get the list of In-App messages
	 *
	 * @param smInAppMessageReturn a callback to retrieve the messages
	 */
	public void getInAppMessages(SMInAppMessageReturn smInAppMessageReturn) {
		try {
			// If starting the lookup fails, the callback receives null instead of an empty list.
			getInAppMessageManager().getMessages(application, smInAppMessages -> {
				if (smInAppMessageReturn != null) {
					smInAppMessageReturn.onRetrieve(smInAppMessages);
				}
			});
		} catch (Exception e) {
			if (smInAppMessageReturn != null) {
				smInAppMessageReturn.onRetrieve(null);
			}
			SMLog.e("SM_SDK", "An error occurred while retrieving the In App Messages", e);
		}
	}

	/**
	 * This method resolves the id of the notification and the title from the
	 * latest notification received by the application
	 *
	 * @return an HashMap containing the notification's id and title or
	 * <code>null</code>
	 */
	public HashMap<String, String> getLastRemotePushNotification() {

		HashMap<String, String> notification = null;
		try {
			NotificationMessage message = getCacheManager().getNotificationMessage();
			if (message != null) {
				notification = new HashMap<>();
				notification.put("id", message.messageId);
				notification.put("title", message.notificationTitle);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while retrieving the latest notification", e);
		}

		return notification;
	}

	public int getNotificationIconColor() {
		return this.notificationIconColor;
	}

	public Bitmap getNotificationLargeIcon() {
		Bitmap largeIcon = null;
		try {
			// With no large icon set, the resource id is 0, which makes the decode return null or
			// fail into the catch; either way the result is null.
			largeIcon = BitmapFactoryInstrumentation.decodeResource(application.getResources(),largeIconResource);
		} catch (Exception e) {
			SMLog.e("SM_SDK","An error occurred while decoding the resource for the notification large icon",e);
		}
		return largeIcon;
	}

	public int getNotificationSmallIcon() {
		return smallIconResource;
	}

	/**
	 * Returns the ObserverManager instance
	 *
	 * @return the ObserverManager singleton
	 */
	public SMObserverManager getObserverManager() {
		// observerManager is already created by the constructor; this check only matters if the
		// field is cleared later.
		if (observerManager == null) {
			observerManager = new SMObserverManager();
		}
		return observerManager;
	}

	public SMRemoteMessageDisplayType getRemoteMessagesDisplayType() {
		return remoteMessageDisplayType;
	}

	/**
	 * Return the InAppMessageManager
	 *
	 * @return the instance of the InAppMessageManager
	 */
	InAppMessageManager getInAppMessageManager() {
		return new InAppMessageManager();
	}

	/**
	 * Get the Notification Manager.
	 *
	 * @return a reference to the Notification Manager instance
	 */
	NotificationManagerCompat getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = NotificationManagerCompat.from(application);
		}
		return this.notificationManager;
	}

	/**
	 * Checks if an explanation is needed before requesting the notification permission on Android 13 and greater.
	 *
	 * @param activity the activity from which this method is called
	 * @return true if an explanation is needed, false otherwise
	 */
	public boolean isExplanationNeededForPostNotificationPermission(Activity activity) {
		try {
			// Below Android 13 there is no runtime notification permission, so no explanation is
			// ever needed.
			if (getDeviceManager().getApiLevel() >= Build.VERSION_CODES.TIRAMISU) {
				return getPermissionManager().shouldShowRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
			} else {
				return false;
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while checking if an explanation is needed before requesting the notification permission", e);
			return false;
		}
	}

	/**
	 * Returns whether the geolocation is currently enabled.
	 *
	 * @return true if the geolocation is enabled, false otherwise
	 */
	public boolean isGeolocationEnabled() {
		boolean isEnabled = false;
		if (configureGeolocation && geolocationAvailable) {
			try {
				Class.forName("com.plotprojects.retail.android.Plot");
				isEnabled = Plot.isEnabled();
			} catch (ClassNotFoundException e) {
				// Plot class not available, nothing is done
				SMLog.d(
						"SM_SDK",
						"WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
			} catch (Exception e) {
				SMLog.e("SM_SDK", "WARNING: an error occured when using the PlotProjects API.", e);
			}
		}

		return isEnabled;
	}

	/**
	 * Checks if the post notification permission is granted on Android 13 and greater.
	 *
	 * @return true if the permission is granted, false otherwise
	 */
	public boolean isPostNotificationPermissionGranted() {
		try {
			// Below Android 13 the permission is reported as granted, and a failure of the check
			// also returns true.
			if (getDeviceManager().getApiLevel() >= Build.VERSION_CODES.TIRAMISU) {
				return getPermissionManager().hasPermissions(application, new String[]{Manifest.permission.POST_NOTIFICATIONS});
			} else {
				return true;
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while checking the post notification permission", e);
			return true;
		}
	}

	/**
	 * Get the notification message displayer
	 *
	 * @return the notification message displayer.
	 */
	NotificationMessageDisplayer getNotificationMessageDisplayer() {
		return new NotificationMessageDisplayer();
	}

	PermissionManager getPermissionManager() {
		return new PermissionManager();
	}

	/**
	 * Return the Push manager
	 *
	 * @return the push manager
	 */
	PushManager getPushManager() {
		return new PushManager();
	}

	/**
	 * Get the registration manager
	 *
	 * @return the registration manager
	 */
	RegistrationManager getRegistrationManager() {
		return new RegistrationManager();
	}

	/**
	 * Return the SM Notification manager
	 *
	 * @return the SM notification manager
	 */
	SMNotificationManager getSMNotificationManager() {
		return new SMNotificationManager();
	}

	/**
	 * Returns a reference to the StorageManager
	 *
	 * @return the StorageManager
	 */
	StorageManager getStorageManager() {
		if (storageManager == null) {
			storageManager = new StorageManager();
		}
		return storageManager;
	}

	/**
	 * Get the OS Version
	 *
	 * @return the OS version
	 */
	String getOsVersion() {

		return Build.VERSION.RELEASE;

	}

	/**
	 * Get the time zone
	 *
	 * @return the time zone
	 */
	TimeZone getTimeZone() {
		return TimeZone.getDefault();

	}

	/**
	 * Reloads the SDK with the given settings. When the client id, the private key
	 * or the API key changed, the stored events and the device id are reset and a
	 * first SetInfo is sent again.
	 *
	 * @param smSettings the settings
	 * @param smCallback the callback notified of the result of the first SetInfo
	 */
	public void reload(SMSettings smSettings, SMCallback smCallback) {

		SMLog.i("SM_SDK", "Reloading...");

		try {
			boolean updated = false;
			// Any change of client id, private key or API key is treated as a new identity. Stored
			// custom-event values, the device id and the caches are wiped, and a first SetInfo is
			// sent again below.
			if (!clientId.equals(smSettings.ClientId) || !privateKey.equals(smSettings.PrivateKey) || !apiKey.equals(smSettings.apiKey)) {
				updated = true;
			}

			StorageManager storage = getStorageManager();
			if (updated) {
				// Clearing SMEventParams makes sendSMEvent treat every later custom event as
				// changed, so none is skipped against values recorded under the previous identity.
				SharedPreferences prefUserEvent = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefUserEvent.edit();
				editor.clear();
				editor.apply();

				storage.savePreference(application, "SMUniqueID", "");

				getCacheManager().resetCaches(application);
			}

			if (smSettings.WebServiceUrl.lastIndexOf("/") == smSettings.WebServiceUrl.length() - 1) {
				webServiceUrl = smSettings.WebServiceUrl.substring(0, smSettings.WebServiceUrl.length() - 1);
			} else {
				webServiceUrl = smSettings.WebServiceUrl;
			}

			clientId = smSettings.ClientId;
			apiKey = smSettings.apiKey;
			privateKey = smSettings.PrivateKey;
			clearCacheInterval = smSettings.ClearCacheIntervalValue;

			remoteMessageDisplayType = smSettings.RemoteMessageDisplayType;
			inAppMessageRefreshType = smSettings.InAppMessageRefreshType;
			inAppContentRefreshType = smSettings.InAppContentRefreshType;
			loadCacheAsynchronously = smSettings.LoadCacheAsynchronously;
			doNotFetchToken = smSettings.DoNotFetchTheToken;
			doNotListenToPush = smSettings.DoNotListenToThePush;
			addInAppMessageFromPush = smSettings.AddInAppMessageFromPushToInAppMessageList;

			notificationChannelId = smSettings.NotificationChannelId;
			notificationChannelName = smSettings.NotificationChannelName;
			notificationChannelDescription = smSettings.NotificationChannelDescription;

			// apiKeyMode is recomputed after apiKey is replaced, because sendSMEvent, SetInfo
			// parsing and the info fields all branch on it.
			apiKeyMode = (apiKey != null && !apiKey.equals(""));

			// Unlike start, an invalid configuration here returns early and leaves sdkStarted at
			// its previous value.
			if (!isConfigurationValid()) {
				SMLog.d("SM_SDK", "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.");
				return;
			}

			sdkStarted = true;
			SMLog.i("SM_SDK", "Melvarel Mobile SDK started correctly.");

			if (updated) {
				// A non-null refresh type from the settings means in-app messages are enabled for
				// the new identity. The toString of the settings value is stored so that start can
				// later read it back with valueOf.
				if (inAppMessageRefreshType != null) {
					storage.savePreference(application, "InAppMessageEnabled", "true");
					storage.savePreference(application, "InAppMessageRefreshType", smSettings.InAppMessageRefreshType.toString());
				} else {
					storage.savePreference(application, "InAppMessageEnabled", "false");
				}

				sendFirstSetInfo(smCallback);
			}

			getSMNotificationManager().createNotificationChannel(application);
		} catch (Exception ex) {
			sdkStarted = false;
			SMLog.e("SM_SDK", "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.", ex);
		}
	}


	/**
	 * Requests the permission to display notifications on Android 13 and greater.
	 *
	 * @param activity    the activity from which this method is called
	 * @param requestCode the request code
	 */
	public void requestPostNotificationPermission(Activity activity, int requestCode) {
		try {
			// On older Android versions nothing is requested and no result callback arrives.
			if (getDeviceManager().getApiLevel() >= Build.VERSION_CODES.TIRAMISU) {
				getPermissionManager().requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while requesting the post notification permission", e);
		}
	}

	/**
	 * It allows retrieving a notification message object from the extras of an Intent.
	 * <p>This method has no effect if the data does not come from a Melvarel Mobile push.
	 * <br>
	 * If the push is encrypted, the security key is retrieved first and the callback is
	 * then called with the message or with an error.</p>
	 *
	 * @param intent                                 the intent containing the push
	 * @param onSMNotificationMessageRetrieved the callback to call when the message is retrieved
	 */
	public void retrieveNotificationMessage(Intent intent, OnSMNotificationMessageRetrieved onSMNotificationMessageRetrieved) {

		if (intent == null) {
			SMLog.e("SM_SDK", "The intent cannot be null", new IllegalArgumentException("The intent cannot be null"));
			return;
		}

		if (onSMNotificationMessageRetrieved == null) {
			SMLog.e("SM_SDK", "The notificationMessageRetrieved cannot be null", new IllegalArgumentException("The notificationMessageRetrieved cannot be null"));
			return;
		}

		try {
			Bundle bundle = intent.getExtras();

			SMNotificationMessage smNotificationMessage = null;
			if (bundle != null) {
				smNotificationMessage = new SMNotificationMessage(bundle);
			}

			// A bundle without a messageId is not treated as a push from this SDK, and the
			// callback is never called in that case.
			if (smNotificationMessage == null || smNotificationMessage.messageId == null || smNotificationMessage.messageId.equals("")) {
				SMLog.d("SM_SDK", "Not the payload of a Melvarel push, nothing is done.");
				return;
			}

			// An encrypted push is parsed a second time once the security key has been fetched,
			// because the first parse had no key to decrypt with.
			if (smNotificationMessage.needsDecryption) {
				SMLog.i("SM_SDK", "The message needs decrypting");
				retrieveSecurityKey(new SMCallback() {
					@Override
					public void onSuccess(String answer) {
						// create the object again to decrypt it
						SMNotificationMessage smNotificationMessageRetrieved = new SMNotificationMessage(bundle);
						onSMNotificationMessageRetrieved.onSuccess(smNotificationMessageRetrieved);
					}

					@Override
					public void onError(int statusCode, Exception exception) {
						SMLog.e("SM_SDK", "Error while retrieving the security key", exception);
						onSMNotificationMessageRetrieved.onError(exception);
					}
				});
			} else {
				onSMNotificationMessageRetrieved.onSuccess(smNotificationMessage);
			}
		} catch (Exception e) {
			onSMNotificationMessageRetrieved.onError(e);
		}
	}

	/**
	 * Return the web Service manager
	 *
	 * @return the Web Service manager
	 */
	WebServiceManager getWebServiceManager() {
		if (webServiceManager == null) {
			webServiceManager = new WebServiceManager();
		}
		return webServiceManager;
	}

	/**
	 * <p>
	 * Send an event to the Melvarel Marketing Cloud. A custom event whose
	 * values did not change since the last time they were sent is not sent.
	 * </p>
	 *
	 * @param smEvent the event to send
	 * @see SMEvent event
	 */
	public void sendSMEvent(SMEvent smEvent) {
		try {

			// Check if nothing has changed
			if (smEvent.actionType == SMEventActionEnum.UserCustomEvent && !apiKeyMode && smEvent.Data != null) {
				boolean sameValue = true;

				SharedPreferences prefUserEvent = application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefUserEvent.edit();
				for (Map.Entry<String, String> entry : smEvent.Data.entrySet()) {
					String oldValue = prefUserEvent.getString(entry.getKey(), "");
					// A null value in Data throws here and the event is dropped by the catch
					// below.
					if (!entry.getValue().equals(oldValue)) {
						editor.putString(entry.getKey(), entry.getValue());
						sameValue = false;
					}
				}

				// The event is skipped only when every value is unchanged. When at least one
				// changed, all the changed values are saved before sending, even if the send later
				// fails.
				if (sameValue) {
					SMLog.i("SM_SDK", "No value changed since the last time they were sent so this custom event will not be sent");
					return;
				} else {
					editor.apply();
				}
			}

			// In API-key mode the event is queued in memory, persisted to the cache, and then
			// handed to SMUserEventService to send. The other mode sends it directly.
			if (apiKeyMode) {
				getCacheManager().eventQueue.add(smEvent);
				// The event is both queued in memory and persisted, so it can still be retried
				// after the process dies.
				getCacheManager().addEvent(application, smEvent);
				Intent service = new Intent(application, SMUserEventService.class);
				application.startService(service);
			} else {
				getWebServiceManager().sendEvent(application, smEvent);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while sending an event", e);
		}
	}

	/**
	 * Sets the initial application's context
	 *
	 * @param application the application
	 */
	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * This method sends a button click event with the data of the button.
	 *
	 * @param smNotificationMessage the notification message
	 * @param smNotificationButton  the clicked button
	 */
	public void setButtonAsClicked(SMNotificationMessage smNotificationMessage, SMNotificationButton smNotificationButton) {

		if (smNotificationMessage == null) {
			SMLog.e("SM_SDK", "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
			return;
		}

		if (smNotificationButton == null) {
			SMLog.e("SM_SDK", "notificationButton cannot be null", new IllegalArgumentException("notificationButton cannot be null"));
			return;
		}

		try {
			SMEventButtonClick smEvent = new SMEventButtonClick(smNotificationButton.id, smNotificationButton.label,
					smNotificationMessage.messageId, smNotificationMessage.logicalType, smNotificationMessage.customProperties, smNotificationButton.data);

			sendSMEvent(smEvent);
		} catch (Exception ex) {
			SMLog.e("SM_SDK", "An error occurred when sending the pushReceived event", ex);
		}
	}

	/**
	 * This method sends the registration token to the SDK which sends it to the Melvarel Mobile server
	 *
	 * @param token the token
	 */
	public void setFirebaseToken(String token) {
		try {
			getRegistrationManager().updateToken(application, token);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occured while seeting the token", e);
		}
	}

	/**
	 * Set the In App Content as seen
	 *
	 * @param smInAppContent the content
	 */
	public void setInAppContentAsSeen(SMInAppContent smInAppContent) {
		try {
			// An item already marked as seen sends no second opened event.
			if (smInAppContent.seen) {
				return;
			}

			getInAppContentManager().setContentAsSeen(application, smInAppContent);

			SMEventPushOpened smPushOpenedEvent = createInAppContentOpenedEvent(smInAppContent.messageId, smInAppContent.customProperties,
					smInAppContent.displayMode);
			getWebServiceManager().sendEvent(application, smPushOpenedEvent);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while marking the In App Content as seen", e);
		}
	}

	/**
	 * Set the In App message as seen
	 *
	 * @param smInAppMessageToShow the message
	 */
	public void setInAppMessageAsSeen(SMInAppMessage smInAppMessageToShow) {
		try {
			if (smInAppMessageToShow.seen) {
				return;
			}

			getInAppMessageManager().setMessageAsSeen(application, smInAppMessageToShow);

			// In-app message opens are sent with the inAppMessage logical type.
			SMEventPushOpened smPushOpenedEvent = createInAppOpenedEvent(smInAppMessageToShow.messageId, smInAppMessageToShow.customProperties);

			getWebServiceManager().sendEvent(application, smPushOpenedEvent);
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while marking the In App message as seen", e);
		}
	}

	/**
	 * Set the In App message as unseen
	 *
	 * @param smInAppMessageToShow the message
	 */
	public void setInAppMessageAsUnseen(SMInAppMessage smInAppMessageToShow) {
		try {
			// Only a seen message is changed, so no call is made for an unseen one.
			if (smInAppMessageToShow.seen) {
				getInAppMessageManager().setMessageAsUnseen(application, smInAppMessageToShow);
			}
		} catch (Exception e) {
			SMLog.e("SM_SDK", "An error occurred while marking the In App message as unseen", e);
		}
	}

	public void setNotificationIconColor(int color) {
		this.notificationIconColor = color;
	}

	public void setNotificationLargeIcon(int largeIconId) {
		this.largeIconResource = largeIconId;
	}

	/**
	 * This method sends a pushReceived event.
	 *
	 * @param smNotificationMessage the notification message
	 */
	public void setNotificationMessageAsReceived(SMNotificationMessage smNotificationMessage) {

		if (smNotificationMessage == null) {
			SMLog.e("SM_SDK", "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
			return;
		}

		try {
			SMEvent smEvent = new SMEventPushReceived(smNotificationMessage.messageId, smNotificationMessage.logicalType, smNotificationMessage.customProperties);

			sendSMEvent(smEvent);
		} catch (Exception ex) {
			SMLog.e("SM_SDK", "An error occurred when sending the pushReceived event", ex);
		}
	}

	/**
	 * This method sends a pushOpened event.
	 *
	 * @param smNotificationMessage the received notification message
	 */
	public void setNotificationMessageAsSeen(SMNotificationMessage smNotificationMessage) {

		if (smNotificationMessage == null) {
			SMLog.e("SM_SDK", "notificationMessage cannot be null", new IllegalArgumentException("notificationMessage cannot be null"));
			return;
		}

		try {
			SMEvent smEvent = new SMEventPushOpened(smNotificationMessage.messageId, smNotificationMessage.logicalType, smNotificationMessage.customProperties);

			sendSMEvent(smEvent);
		} catch (Exception ex) {
			SMLog.e("SM_SDK", "An error occurred when sending the pushReceived event", ex);
		}
	}

	public void setNotificationSmallIcon(int smallIconId) {
		this.smallIconResource = smallIconId;
	}

	/**
	 * <p>This method is used to start the library.</p>
	 *
	 * @param smSettings the settings
	 * @see SMSettings SMSettings
	 */
	public void start(SMSettings smSettings) {
		start(smSettings, null);
	}

	/**
	 * Checks the validity of the configuration.
	 *
	 * @return true if the configuration is valid, false otherwise
	 */
	boolean isConfigurationValid() {
		// Every check runs even after one has failed, so all missing values are logged at once.
		boolean valid = true;
		if (application == null) {
			SMLog.d("SM_SDK", "The instance of Application is missing, the Melvarel Mobile SDK will not start correctly");
			valid = false;
		}

		if (webServiceUrl == null || webServiceUrl.equals("")) {
			SMLog.d("SM_SDK", "The web service URL is missing, the Melvarel Mobile SDK will not start correctly");
			valid = false;
		}

		if (clientId == null || clientId.equals("")) {
			SMLog.d("SM_SDK", "The client id is missing, the Melvarel Mobile SDK will not start correctly");
			valid = false;
		}

		// Either key is enough; a configuration is invalid only when both the private key and the
		// API key are empty.
		if ((privateKey == null || privateKey.equals("")) && (apiKey == null || apiKey.equals(""))) {
			SMLog.d("SM_SDK", "The API key and the legacy private key are both missing, you need one of them. The Melvarel Mobile SDK will not start correctly");
			valid = false;
		}

		return valid;
	}

	/**
	 * Stores the user agent of a WebView on devices older than Android 4.3
	 */
	void updateUserAgent() {

		// The user agent is only captured below Android 4.3; on newer devices userAgent stays
		// null.
		if (getDeviceManager().getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}

		// Creation of a WebView
		WebView webView = new WebView(application);
		// Getting the WebSettings
		WebSettings settings = webView.getSettings();
		// Using a WebSettings, get the User Agent used by the WebView
		userAgent = settings.getUserAgentString();
	}

    SMEventPushOpened createInAppOpenedEvent(String messageId, Hashtable<String, String> params) {
        return new SMEventPushOpened(messageId, BaseMessage.LogicalType.inAppMessage, params);
    }

	/**
	 * Return an instance of Huawei service to be able to get the device token.
	 *
	 * @return a reference to the instance of the Huawei service
	 */
	HmsInstanceId getHmsInstanceId(Context context) {
		return HmsInstanceId.getInstance(context);
	}


	public void checkAndDisplayMessage(Intent intent, Context context, SMInAppMessageDisplay smInAppMessageDisplay) {
		String smInAppMessageId = intent.getStringExtra("NotificationId");
		// Both conditions must hold: the intent has to carry a non-empty NotificationId, and
		// FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY must be clear. An activity reopened from the recents
		// list gets its old intent back, and without this check it would replay the same push.
		if (smInAppMessageId != null && !smInAppMessageId.equals("")
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {

			NotificationManagerCompat notificationManager = getNotificationManager();
			// The notification is cancelled by tag (the message id) with id 0, so only a
			// notification posted under that same tag and id is removed.
			notificationManager.cancel(smInAppMessageId, 0);

			final Bundle extras = intent.getExtras();
			try {
				if (extras != null) {
					final NotificationMessage notificationMessage = new NotificationMessage(extras);
					String buttonIntentId = extras.getString("buttonId", "");

					boolean isPushOpenEvent = true;
					// The message is shown as an in-app message only when the push asked for it
					// and the tap did not come from an action button. A button tap always takes
					// the button path below instead.
					if (extras.getBoolean("DisplayMessage") && buttonIntentId.equals("")) {

						final SMInAppMessage inAppMessage = new SMInAppMessage(notificationMessage);
						boolean canInAppMessageDisplay = true;
						if (smInAppMessageDisplay != null) {
							SMLog.i("SM_SDK", "In-app message given to the app");
							canInAppMessageDisplay = smInAppMessageDisplay.onBeforeDisplay(inAppMessage);
						}

						if (canInAppMessageDisplay) {
							SMLog.i("SM_SDK", "In-app message displayed by the SDK");
							// The cast assumes the caller passed an Activity whenever a display is
							// requested; any other Context throws and ends up in the catch below.
							getNotificationMessageDisplayer().display((Activity) context, notificationMessage);
							// When the SDK displays the message itself, no push-opened event is
							// sent from here. When the app vetoes the display or no display was
							// requested, push-opened is sent instead, so exactly one of the two
							// paths reports the open.
							isPushOpenEvent = false;
						} else {
							SMLog.i("SM_SDK", "In-app message not displayed by the SDK because onBeforeDisplay returned false");
						}
					}

					if (isPushOpenEvent) {
						getWebServiceManager().sendEvent(application, new SMEventPushOpened(notificationMessage.messageId, notificationMessage.logicalType, notificationMessage.customProperties));
					}

					if (!buttonIntentId.equals("") && notificationMessage.notificationButtons != null) {
						for (SMNotificationButton notificationButton : notificationMessage.notificationButtons) {
							// Only the first button whose id matches the tapped one is handled;
							// the break stops any later duplicate ids from firing twice.
							if (notificationButton.id.equals(buttonIntentId)) {
								// Deep-link buttons only send a click event here and are not
								// passed to the button factory. Every other action goes through
								// onButtonClick.
								if (notificationButton.action != SMLinkAction.deeplink) {
									getButtonFactory().onButtonClick(context, notificationButton, notificationMessage);
								} else {
									SMEventButtonClick buttonEvent = new SMEventButtonClick(buttonIntentId, notificationButton.label,
											notificationMessage.messageId, BaseMessage.LogicalType.push, notificationMessage.customProperties, notificationButton.data);
									getWebServiceManager().sendEvent(application, buttonEvent);
								}
								break;
							}
						}
					} else if (notificationMessage.mainButton != null && notificationMessage.mainButton.action != SMLinkAction.deeplink) {
						getButtonFactory().onButtonClick(context, notificationMessage.mainButton, notificationMessage);
					} else if (notificationMessage.mainButton != null) {
						// A deep-link main button is reported with an empty button id, an empty
						// label and null data, so the server can tell a body tap from a named
						// button.
						SMEventButtonClick buttonEvent = new SMEventButtonClick("", "", notificationMessage.messageId, BaseMessage.LogicalType.push,
								notificationMessage.customProperties, null);
						getWebServiceManager().sendEvent(application, buttonEvent);
					}
				}
				// The extras are cleared once handled so that the same intent delivered again does
				// nothing. This runs even when extras were null, but it is skipped if any step
				// above throws.
				intent.replaceExtras((Bundle) null);
			} catch (Exception e) {
				SMLog.e("SM_SDK", "An error occurred while trying to display a message", e);
			}
		}
	}

	/**
	 * <p>This method is used to start the library.</p>
	 *
	 * @param smSettings the settings
	 * @param application the application, registered for the activity lifecycle callbacks when not null
	 * @see SMSettings SMSettings
	 */
	public void start(SMSettings smSettings, Application application) {
		try {

			SMLog.i("SM_SDK", "Starting Melvarel SDK...");

			// start only fills values that are still empty. If reload or an earlier start already
			// set the URL, client id, keys or cache interval, the new settings do not overwrite
			// them.
			if (webServiceUrl == null || webServiceUrl.equals("")) {
				if (smSettings.WebServiceUrl.lastIndexOf("/") == smSettings.WebServiceUrl.length() - 1) {
					webServiceUrl = smSettings.WebServiceUrl.substring(0, smSettings.WebServiceUrl.length() - 1);
				} else {
					webServiceUrl = smSettings.WebServiceUrl;
				}
			}

			if (clientId == null || clientId.equals("")) {
				clientId = smSettings.ClientId;
			}

			if (apiKey == null || apiKey.equals("")) {
				apiKey = smSettings.apiKey;
				// apiKeyMode is derived only when apiKey is taken from these settings; an apiKey
				// that was already set keeps its earlier mode.
				apiKeyMode = apiKey != null && !apiKey.equals("");
			}

			if (privateKey == null || privateKey.equals("")) {
				privateKey = smSettings.PrivateKey;
			}

			// Auto is treated as unset, so a non-Auto interval that was set earlier is kept.
			if (clearCacheInterval == null || clearCacheInterval.equals(SMClearCache.Auto)) {
				clearCacheInterval = smSettings.ClearCacheIntervalValue;
			}

			if (smSettings.InAppMessageRefreshType != null) {
				inAppMessageRefreshType = smSettings.InAppMessageRefreshType;
			}

			if (smSettings.InAppContentRefreshType != null) {
				inAppContentRefreshType = smSettings.InAppContentRefreshType;
			}

			configureGeolocation = smSettings.ConfigureGeolocation;
			loadCacheAsynchronously = smSettings.LoadCacheAsynchronously;
			remoteMessageDisplayType = smSettings.RemoteMessageDisplayType;
			doNotFetchToken = smSettings.DoNotFetchTheToken;
			doNotListenToPush = smSettings.DoNotListenToThePush;
			enableNotifications = smSettings.EnableNotifications;
			addInAppMessageFromPush = smSettings.AddInAppMessageFromPushToInAppMessageList;
			webViewNavigationOverride = smSettings.WebViewNavigationOverride;

			notificationChannelId = smSettings.NotificationChannelId;
			notificationChannelName = smSettings.NotificationChannelName;
			notificationChannelDescription = smSettings.NotificationChannelDescription;

			frameworkType = smSettings.FrameworkType;

			if (application != null) {
				// Overwrite application
				this.application = application;
				// The lifecycle callbacks are registered each time start is called with a non-null
				// application, so calling it twice registers the same handler twice.
				this.application.registerActivityLifecycleCallbacks(getApplicationStateHandler());
			}

			if (!isConfigurationValid()) {
				SMLog.d("SM_SDK", "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.");
			} else {
				sdkStarted = true;
				initFlag = true;
				timestamp = System.currentTimeMillis();
				SMLog.i("SM_SDK", "Melvarel Mobile SDK started correctly.");
			}

			// Everything below needs a valid configuration. Token fetching, caches and SetInfo are
			// not attempted when validation failed.
			if (!sdkStarted) {
				//don't go further if configuration isn't valid
				return;
			}

			deviceSupportsPush = getDeviceManager().supportsPush(this.application);

			huaweiWithoutGms = isHuaweiServicesOnly(this.application);

			updateUserAgent();

			// Updates the security provider on devices older than Android 5.0
			if (getDeviceManager().getApiLevel() < Build.VERSION_CODES.LOLLIPOP) {
				try {
					Class.forName("com.google.android.gms.security.ProviderInstaller");
					ProviderInstaller.installIfNeeded(this.application);
				} catch (GooglePlayServicesRepairableException e) {
					googleServicesErrorCode = e.getConnectionStatusCode();
				} catch (GooglePlayServicesNotAvailableException e) {
					SMLog.e("SM_SDK", "SecurityException --- Google Play Services not available.", e);
				} catch (Exception e) {
					SMLog.e("SM_SDK", "Error while trying to update the security provider.", e);
				}
			}

			WebServiceManager webServiceManager = getWebServiceManager();

			StorageManager storageManager = getStorageManager();

			// registrationId and firstSetInfoSent are read before the caches load and before
			// SetInfo. The first-SetInfo decision below depends on the stored "sent" status.
			registrationId = storageManager.getPreference(this.application, "RegistrationID");
			firstSetInfoSent = storageManager.getPreference(this.application, "SMFirstSetInfoStatus")
					.equals("sent");

			final Application app = this.application;
			// In the asynchronous mode, stored events are retried only after the events cache
			// reports that it has loaded, so the retry never runs against an empty queue. The
			// notifications cache loads in parallel with no callback.
			if (loadCacheAsynchronously) {
				getCacheManager().loadEventsCache(this.application, success -> {
					SMLog.i("SM_SDK", "...starting SDK => will check and retry sending events");
					webServiceManager.retryStoredEvents(app);
				});
				getCacheManager().loadNotificationsCache(this.application, null);
			} else {
				getCacheManager().loadAllCaches(this.application);

				SMLog.i("SM_SDK", "...starting SDK => will check and retry sending events");
				webServiceManager.retryStoredEvents(this.application);
			}


			// The opt-in of the settings is stored on the first start only; later the stored choice holds.
			if (storageManager.getPreference(this.application, "NotificationEnabled").equals("")) {
				storageManager.savePreference(this.application, "NotificationEnabled", String.valueOf(enableNotifications));
			}

			//InAppMessages set as enabled only if it's mean to be
			String inAppEnabledPref = storageManager.getPreference(this.application, "InAppMessageEnabled");
			// A stored "true" takes priority over the settings. The stored refresh type must be a
			// valid enum name, otherwise valueOf throws and the whole start fails.
			if (inAppEnabledPref.equals("true")) {
				inAppMessagesEnabled = true;
				inAppMessageRefreshType = SMInAppRefreshType.valueOf(storageManager.getPreference(this.application,"InAppMessageRefreshType"));
			} else if (inAppEnabledPref.equals("") && smSettings.InAppMessageRefreshType != null) {
				inAppMessagesEnabled = true;
				inAppMessageRefreshType = smSettings.InAppMessageRefreshType;
				storageManager.savePreference(this.application, "InAppMessageEnabled", "true");
				storageManager.savePreference(this.application, "InAppMessageRefreshType", inAppMessageRefreshType.toString());
			}

			if (smSettings.InAppContentRefreshType != null) {
				inAppContentEnabled = true;
			}

			HashMap<String, String> infos = getInfoCurrentValues();

			HashMap<String, String> initiatorsValues = filterChangedInfos(infos);

			// SetInfo is sent when any tracked info changed or when the first SetInfo never
			// succeeded. The changed values are stored before sending, so a failed send is not
			// repeated on the next start unless the first one is still pending.
			if (initiatorsValues.size() > 0 || !firstSetInfoSent) {

				storeInfos(initiatorsValues);

				SMLog.i("SM_SDK", "Sending setInfo...");

				if (firstSetInfoSent) {
					// When the only change is the OS notification permission, it is reported only
					// if the user has notifications enabled in the app; otherwise the stored value
					// is updated silently.
					if (initiatorsValues.size() == 1 && initiatorsValues.containsKey("NotificationAllowedByOS")) {
						if (storageManager.getPreference(this.application, "NotificationEnabled").equals("true")) {
							SMEventSetInfo infoEvent = new SMEventSetInfo(new ArrayList<String>(initiatorsValues.keySet()));
							webServiceManager.sendEvent(this.application, infoEvent);
						}
					} else {
						SMEventSetInfo infoEvent = new SMEventSetInfo(new ArrayList<String>(initiatorsValues.keySet()));
						webServiceManager.sendEvent(this.application, infoEvent);
					}
				} else {
					// Until the first SetInfo succeeds, a full first SetInfo is sent instead of a
					// partial one, with no callback.
					sendFirstSetInfo(null);
				}
			} else {
				SMLog.i("SM_SDK", "Infos did not change, setInfo not sent.");
				SMLog.i("SM_SDK", "Currently stored token is: " + storageManager.getPreference(this.application, "RegistrationID"));
			}

			// Exactly one token source is used: Huawei push on HMS-only devices, Firebase
			// everywhere else.
			if (huaweiWithoutGms) {
				fetchHuaweiToken(this.application);
			} else {
				fetchFirebaseToken(this.application);
			}

			getSMNotificationManager().createNotificationChannel(this.application);
			getSMNotificationManager().noOp();

		} catch (Exception e) {
			sdkStarted = false;
			SMLog.e("SM_SDK", "Melvarel Mobile SDK is not correctly started! Please check the documentation or contact the support.", e);
		}
	}

	/**
	 * Return the class used to read the AG Connect Services configuration
	 *
	 * @return a reference to an instance of the AG Connect Services configuration
	 */
	AGConnectServicesConfig getAgConnectServicesConfig() {
		return new AGConnectServicesConfig();
	}

	/**
	 * Extract the device id value from the setInfo response
	 * @param setInfoResponse the json String of the setInfo response
	 * @return the device id, or an empty string if it could not be parsed
	 */
	String parseDeviceId(String setInfoResponse) {
		try {
			// The device id key depends on the mode: "device_id" with an API key, "Id" with the
			// private key.
			return new JSONObject(setInfoResponse).getString(apiKeyMode ? "device_id" : "Id");

		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while parsing the json returned by the SetInfo", e);
			return "";
		}
	}

	/**
	 * Store the infos in the shared preferences
	 * @param infos the initiators to store
	 */
	void storeInfos(HashMap<String, String> infos) {
		StorageManager storageManager = getStorageManager();
		for (Map.Entry<String, String> initiator : infos.entrySet()) {
			storageManager.savePreference(application, initiator.getKey(), initiator.getValue());
		}
	}

	/**
	 * Check if we should use Huawei only or not
	 *
	 * @param context the current context
	 * @return true if the device works with Huawei services only, false otherwise
	 */
	boolean isHuaweiServicesOnly(Context context) {
		boolean hms = false;
		try {
			Class.forName("com.huawei.hms.api.ConnectionResult");
			// The availability result is compared against a fixed set of status codes. Any code
			// outside that set counts as the service being usable. If the HMS classes are missing,
			// the flag stays false.
			hms = !Arrays.asList(com.huawei.hms.api.ConnectionResult.SERVICE_DISABLED, com.huawei.hms.api.ConnectionResult.SERVICE_MISSING, com.huawei.hms.api.ConnectionResult.SERVICE_INVALID).contains(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context));
		} catch (Exception e) {
			SMLog.d("SM_SDK", "Huawei HMS not available");
		}

		boolean gms = false;
		try {
			// Play Services are checked with the same code set. Any failure leaves gms false,
			// which on its own is enough to make a device with HMS count as Huawei-only.
			gms = !Arrays.asList(ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_INVALID).contains(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
		} catch (Exception e) {
			SMLog.d("SM_SDK", "Google Play Services not available");
		}

		// Huawei-only means HMS is usable and Google Play Services are not. A device with both
		// uses Firebase for the token.
		return hms && !gms;
	}

	/**
	 * Get the list of In-App Contents filtered by the logical type and with the
	 * number of elements specified
	 *
	 * @param logicalType the logical types to get
	 * @param smContentType content type
	 * @param count       the number of elements desired
	 * @param smInAppContentReturn callback to be called when the result is ready
	 */
	public void getInAppContents(String logicalType, SMContentType smContentType, int count, SMInAppContentReturn smInAppContentReturn) {
		try {
			// As with in-app messages, a failure to start the lookup gives the callback null.
			getInAppContentManager().getContentsAsync(application, logicalType, smContentType,count, smInAppContents -> {
				if (smInAppContentReturn != null) {
					smInAppContentReturn.onRetrieve(smInAppContents);
				}
			});

		} catch (Exception e) {
			if (smInAppContentReturn != null) {
				smInAppContentReturn.onRetrieve(null);
			}
			SMLog.e("SM_SDK", "An error occurred while retrieving and filtering the In App Contents", e);
		}
	}

	/**
	 * Return a HashMap containing the infos that changed since last time they were stored in the shared preferences
	 * @param infos the infos to check
	 * @return a HashMap containing the changes
	 */
	HashMap<String, String> filterChangedInfos(HashMap<String, String> infos) {
		HashMap<String, String> changedInfos = new HashMap<>();

		StorageManager storageManager = getStorageManager();
		for (Map.Entry<String, String> item : infos.entrySet()) {
			String currentPref = storageManager.getPreference(application, item.getKey());
			// A stored value that differs, including an absent one, marks the key as changed. A
			// null value in infos throws.
			if (!item.getValue().equals(currentPref)) {
				changedInfos.put(item.getKey(), item.getValue());
			}
		}

		return changedInfos;
	}

	void retrieveSecurityKey(final SMCallback smCallback) {
		getWebServiceManager().fetchSecurityKey(application, new SMCallback() {
			@Override
			public void onError(int statusCode, Exception exception) {
				SMLog.e("SM_SDK", "Could not retrieve the security key", exception);
				smCallback.onError(statusCode, exception);
			}

			@Override
			public void onSuccess(String answer) {
				// The parsed key is stored in the static securityKey before the caller is
				// notified. A response without EncryptionKey stores "".
				securityKey = parseEncryptionKey(answer);
				smCallback.onSuccess(securityKey);
			}
		});
	}

	/**
	 * Extract the EncryptionKey value from the security key response
	 *
	 * @param securityKeyResponse the json string of the security key response
	 * @return the encryption key or empty string if it was not found
	 */
	String parseEncryptionKey(String securityKeyResponse) {
		try {
			JSONObject response = new JSONObject(securityKeyResponse);
			return response.getString("EncryptionKey");
		} catch (Exception e) {
			SMLog.e("SM_SDK", "Error while parsing the json containing the security key", e);
		}
		return "";
	}

	/**
	 * Send the first SetInfo event to the web service
	 *
	 * @param smCallback a callback to notify of the result of the event
	 */
	void sendFirstSetInfo(SMCallback smCallback) {
		SMLog.d("SM_SDK", "Sending first SetInfo...");
		SMCallback internalCallback = new SMCallback() {
			@Override
			public void onError(int statusCode, Exception exception) {
				if (smCallback != null) {
					smCallback.onError(statusCode, exception);
				}
			}

			@Override
			public void onSuccess(String answer) {
				handleSetInfoResponse(answer);
				if (smCallback != null) {
					// The caller receives "" rather than the raw response; the device id is
					// already stored by then.
					smCallback.onSuccess("");
				}
			}
		};

		SMEventSetInfo infoEvent = new SMEventSetInfo(internalCallback, true);
		getWebServiceManager().sendEvent(application, infoEvent);
	}

	/**
	 * Fetch the token using the Huawei push service in a new thread to avoid blocking the main thread
	 *
	 * @param context the current context
	 */
	void fetchHuaweiToken(final Context context) {
		if (doNotFetchToken) {
			return;
		}

		// The Huawei token call runs on a separate thread because getToken blocks. Its result is
		// passed to the registration manager from that thread.
		new Thread() {
			@Override
			public void run() {
				try {
					SMLog.i("SM_SDK", "Fetching Huawei token...");

					Class.forName("com.huawei.hms.aaid.HmsInstanceId");
					// The app id is read from the AG Connect configuration, and a null there leads
					// to the NullPointerException branch below.
					String appId = getAgConnectServicesConfig().fromContext(context).getString("client/app_id");
					String token = getHmsInstanceId(context).getToken(appId, "HCM");

					SMLog.i("SM_SDK", "Huawei token:" + token);

					if (token != null && !token.equals("")) {
						getRegistrationManager().updateToken(context, token);
					} else {
						SMLog.d("SM_SDK", "Result of Huawei token fetch is empty");
					}
				} catch (NullPointerException e) {
					SMLog.e("SM_SDK", "Huawei token retrieval failed, this can happen when \"apply plugin: 'com.huawei.agconnect'\" is missing from the app gradle file", e);
				} catch (ApiException e) {
					SMLog.e("SM_SDK", "Huawei token retrieval failed, this can happen when you are not connected in AppGallery on the device you are using", e);
				} catch (Exception e) {
					SMLog.e("SM_SDK", "Huawei token retrieval failed, a dependency might be missing", e);
				}
			}
		}.start();
	}

	/**
	 * Handle the response of the first SetInfo to extract the device id and store it in the shared preferences
	 *
	 * @param answer the json string of the SetInfo response
	 */
	void handleSetInfoResponse(String answer) {
		StorageManager storageManager = getStorageManager();
		String id = parseDeviceId(answer);
		// An empty id means the SetInfo response could not be parsed. In that case nothing is
		// marked as sent, so the next start sends a first SetInfo again.
		if (!id.equals("")) {
			firstSetInfoSent = true;

			storageManager.savePreference(application, "SMUniqueID", id);
			storageManager.savePreference(application, "SMFirstSetInfoStatus", "sent");

			getObserverManager().getDeviceIdEvent().postValue(id);

			// Stored events, contents and messages are fetched only after the device id exists,
			// since they are sent under that id.
			getWebServiceManager().retryStoredEvents(application);

			getInAppContentManager().fetchContents(application);

			getInAppMessageManager().fetchMessages(application);

			if (configureGeolocation && geolocationAvailable) {
				try {
					Class.forName("com.plotprojects.retail.android.Plot");
					Plot.setStringSegmentationProperty("MelvarelId", id);
				} catch (ClassNotFoundException e) {
					// Plot class not available, nothing is done
					SMLog.d("SM_SDK", "WARNING: The SDK tried to use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
				} catch (Exception e) {
					SMLog.e("SM_SDK", "WARNING: an error occurred when using the PlotProjects API.", e);
				}
			}
		}
	}

	void fetchFirebaseToken(final Context context) {
		if (doNotFetchToken) {
			return;
		}

		try {
			// Throws when getToken is not available in the Firebase dependency
			Class.forName("com.google.firebase.messaging.FirebaseMessaging").getMethod("getToken");

			SMLog.i("SM_SDK", "Fetching Firebase token...");
			getFirebaseMessaging().getToken()
					.addOnCompleteListener(task -> {
						if (!task.isSuccessful()) {
							SMLog.e("SM_SDK", "Token not retrieved", task.getException());
							return;
						}

						String token = task.getResult();

						// A null token is only logged and no update is made. An empty string is
						// still passed on.
						if (token != null) {
							getRegistrationManager().updateToken(context, token);
						} else {
							SMLog.d("SM_SDK", "Result of token fetch is null");
						}
					});
		} catch (Exception e) {
			SMLog.d("SM_SDK", "Cannot retrieve token using FirebaseMessaging.getInstance().getToken(), Firebase dependency probably too old or the app is minified and a ProGuard rule is missing");
		}
	}

	String getSdkVersion() {
		return VERSION_LIB;
	}

	/**
	 * These values are compared with the stored preferences by filterChangedInfos. Each key
	 * doubles as a preference name, and every value must be non-null, because equals is called on
	 * it.
	 */
	private HashMap<String, String> getInfoCurrentValues() {

		HashMap<String, String> infos = new HashMap<>();

		// FirstLaunch is always "false", so it counts as changed only until "false" has been
		// stored once.
		infos.put("FirstLaunch", "false");
		infos.put("SMLocationPermission",
				getPermissionManager().hasPermissions(application, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}) ? "true" : "false");
		infos.put("NotificationAllowedByOS", getDeviceManager().areNotificationsAllowed(application) ? "true" : "false");
		infos.put("SMSDKVersion", getSdkVersion());
		infos.put("SMSystemVersion", getOsVersion());
		// The zone name is taken in English so that a change of device locale does not look like a
		// time zone change and trigger a SetInfo.
		String timezoneDisplayName = getTimeZone().getDisplayName(Locale.ENGLISH);
		infos.put("SMTimeZone", timezoneDisplayName);

		// API-key mode reports language, app version and feature flags; the other mode reports
		// only the country.
		if (apiKeyMode) {
			String language = getDeviceManager().getLanguage(application);
			infos.put("language", language);

			String appVersion = getDeviceManager().getAppVersion(application);
			infos.put("app_version", appVersion);

			infos.put("iac_enabled", String.valueOf(inAppContentEnabled));

			infos.put("geo_enabled",
					String.valueOf(configureGeolocation));
			infos.put("iam_enabled",
					String.valueOf(inAppMessagesEnabled));
		} else {
			infos.put("SMCountry", getDeviceManager().getCountry(application));
		}

		return infos;
	}
}
