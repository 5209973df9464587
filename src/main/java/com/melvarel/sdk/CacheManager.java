/*
 * Keeps in-memory caches of in-app messages keyed by message id, in-app contents keyed by
 * category, pending events and the last notification, and persists each one through StorageManager
 * under a fixed object name. loadAllCaches loads every cache at once in the calling thread; the
 * per-cache loaders read asynchronously, using loading and loaded flags so a second read does not
 * start and running callbacks queued during the read when it ends. Every object read back first
 * passes through adaptCachedObject, which converts older stored shapes. In-app messages also
 * expire under a policy fixed at construction and are cleared at most about once a day.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

class CacheManager {
    private StorageManager storageManager;

    /**
     * Entries older than the policy interval, or past their own expirationTime, are dropped by
     * clearExpiredCache.
     */
    HashMap<String, SMInAppMessage> inAppMessagesCache = new HashMap<>();
    /**
     * Each category's list is ordered newest creationDate first after addInAppContents runs.
     */
    HashMap<String, ArrayList<SMInAppContent>> inAppContentCache = new HashMap<>();
    /**
     * Iterators of a CopyOnWriteArrayList see a snapshot, so adds and removes during iteration do
     * not throw.
     */
    CopyOnWriteArrayList<SMEvent> eventsCache = new CopyOnWriteArrayList<>();
    ConcurrentLinkedQueue<SMEvent> eventQueue = new ConcurrentLinkedQueue<>();

    NotificationMessage notificationMessage;
    SMClearCache clearCachePolicy;

    /**
     * Callbacks waiting on an async load that is in progress. Each list is set to null after its
     * load has run them.
     */
    ArrayList<GlobalCallback> contentCallbacks = new ArrayList<>();
    ArrayList<GlobalCallback> messageCallbacks = new ArrayList<>();

    /**
     * For each pair, loading is true only while an async read is outstanding. loaded becomes true
     * once stored data, or an empty instance, is in place.
     */
    boolean inAppMessagesLoaded = false;
    boolean inAppMessagesLoading = false;
    boolean inAppContentLoaded = false;
    boolean inAppContentLoading = false;
    boolean eventsLoaded = false;
    boolean notificationsLoaded = false;

    /**
     * The policy is fixed here. A later change to SMManager.clearCacheInterval takes effect only
     * if initClearCachePolicy runs again.
     */
    CacheManager() {
        initClearCachePolicy();
    }

    private CopyOnWriteArrayList<SMEvent> convertArrayListToCopyOnWriteArrayList(ArrayList<SMEvent> events) {
        return new CopyOnWriteArrayList<>(events);
    }

    /**
     * Wraps each older InternalInAppMessage in a new SMInAppMessage under the same key.
     */
    private HashMap<String, SMInAppMessage> convertInternalInAppMessagesToSMInAppMessages(HashMap<String, InternalInAppMessage> oldInAppMessages) {
        HashMap<String, SMInAppMessage> newInAppMessages = new HashMap<>();

        for (String key : oldInAppMessages.keySet()) {
            newInAppMessages.put(key, new SMInAppMessage(oldInAppMessages.get(key)));
        }

        return newInAppMessages;
    }

    <T> void loadCacheAsync(Context applicationContext, Class<T> cacheClass, String objectName, GlobalCallback callback) {
        // A null result is replaced by a new instance of cacheClass, such as an empty HashMap, so
        // the callback receives a non-null cache. If that instantiation throws, the error is
        // logged and the callback is not invoked.
        try {
            getStorageManager().readObjectAsync(applicationContext, objectName, result -> {
                Object object = adaptCachedObject(result, objectName);

                if (object == null) {
                    try {
                        object = cacheClass.newInstance();
                        callback.onAfterProcess(object);
                    } catch (Exception ex) {
                        SMLog.e("SM_SDK", "An error occurred while instantiating a cache object", ex);
                    }
                } else {
                    callback.onAfterProcess(object);
                }
            });
        } catch (Exception e) {
            // Only errors thrown while starting the read land here; errors inside the result
            // handler are handled there.
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }
    }

    void clearExpiredCache(Context applicationContext) {
        long currentTime = getCurrentTime();
        long interval = 0;

        // A policy not listed here, such as None, leaves interval at 0. Month counts as 30 days
        // and Quarter as 90 days.
        switch (clearCachePolicy) {
            case Day:
                interval = 1000L * 60 * 60 * 24;
                break;
            case Week:
                interval = 1000L * 60 * 60 * 24 * 7;
                break;
            case Month:
                interval = 1000L * 60 * 60 * 24 * 30;
                break;
            case Quarter:
                interval = 1000L * 60 * 60 * 24 * 30 * 3;
                break;
        }

        long oldestValidTimestamp = 0;

        // With interval 0, oldestValidTimestamp stays 0, so no timestamp is older than it and only
        // messages with a past expirationTime are removed.
        if (interval > 0) {
            oldestValidTimestamp = currentTime - interval;
        }

        Iterator<Map.Entry<String, SMInAppMessage>> iterator = inAppMessagesCache.entrySet().iterator();
        boolean clearCache = false;

        while(iterator.hasNext()) {
            Map.Entry<String, SMInAppMessage> entry = iterator.next();
            InternalInAppMessage inAppMessage = entry.getValue();

            // Example under Day with currentTime 100000000: oldestValidTimestamp is 13600000. A
            // message with expirationTime 0 and timestamp 10000000 is removed, while one with
            // expirationTime 200000000 is kept whatever its timestamp.
            if ((inAppMessage.expirationTime > 0 && inAppMessage.expirationTime < currentTime) ||
                    (inAppMessage.expirationTime == 0 && inAppMessage.timestamp < oldestValidTimestamp)) {
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // HashMap.
                iterator.remove();
                clearCache = true;
            }
        }

        // The map is written only when something was removed, but the last clear time below is
        // stored either way.
        if (clearCache) {
            saveInAppMessagesCache(applicationContext);
        }

        getStorageManager().savePreference(applicationContext, "SMLastClearTime", String.valueOf(currentTime));
    }

    boolean isCacheClearDue(Context applicationContext) {
        String smLastClearTimeString = getStorageManager().getPreference(applicationContext, "SMLastClearTime");

        // An empty or missing SMLastClearTime counts as due. Otherwise the clear is due once more
        // than 86400000 ms have passed: a last clear at 1000 with now at 86401001 is due, because
        // the difference is 86400001.
        return TextUtils.isEmpty(smLastClearTimeString) || getCurrentTime() - Long.parseLong(smLastClearTimeString) > 1000L * 60 * 60 * 24;
    }

    /**
     * Marking each cache loaded makes later per-cache load calls run their callbacks at once.
     * Expired messages are then cleared if a clear is due.
     */
    void loadAllCaches(Context applicationContext) {
        SMLog.i("SM_SDK", "All cache loading...");
        StorageManager storageManager = getStorageManager();

        //In-App message cache
        inAppMessagesCache = readCache(applicationContext, HashMap.class, "SMInAppMessagesCache");
        inAppMessagesLoaded = true;

        //In-App content cache
        inAppContentCache = readCache(applicationContext, HashMap.class, "SMInAppContentCache");
        inAppContentLoaded = true;

        //Events cache
        eventsCache = readCache(applicationContext, CopyOnWriteArrayList.class, "SMEventsCache");
        eventsLoaded = true;

        //Notification cache
        try {
            // The notification cache is read without adaptCachedObject. Any failure leaves it null
            // and still marks it loaded.
            notificationMessage = (NotificationMessage)storageManager.loadObject(applicationContext, "SMNotificationsCache");
        } catch (Exception e) {
            notificationMessage = null;
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }

        notificationsLoaded = true;

        SMLog.i("SM_SDK", "All cache loaded");

        if (isCacheClearDue(applicationContext)) {
            clearExpiredCache(applicationContext);
        }
    }

    SMClearCache resolveClearCachePolicy() {
        // Auto becomes Week when in-app messages are enabled and Day otherwise. An explicit
        // setting is used as it is.
        if (SMManager.clearCacheInterval == SMClearCache.Auto) {
            return SMManager.inAppMessagesEnabled ? SMClearCache.Week : SMClearCache.Day;
        } else {
            return SMManager.clearCacheInterval;
        }
    }

    void saveInAppContentCache(Context applicationContext) {
        try {
            // A copy of the map is written, so the object handed to storage is not the live cache
            // that changes later.
            getStorageManager().writeObject(applicationContext, "SMInAppContentCache",
                    new HashMap<>(inAppContentCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = new StorageManager();
        }

        return storageManager;
    }

    long getCurrentTime() {
        return System.currentTimeMillis();
    }

    void initClearCachePolicy() {
        clearCachePolicy = resolveClearCachePolicy();
    }

    NotificationMessage getNotificationMessage() {
        return notificationMessage;
    }

    void saveInAppMessagesCache(Context applicationContext) {
        try {
            getStorageManager().writeObject(applicationContext, "SMInAppMessagesCache",
                    new HashMap<>(inAppMessagesCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    void loadInAppMessagesCache(Context applicationContext, GlobalCallback callback) {
        // The first call starts the read and queues its callback. Calls made while loading only
        // queue their callback. Calls made after loading run the callback at once with null.
        if (!inAppMessagesLoaded && !inAppMessagesLoading) {
            inAppMessagesLoading  = true;

            if (callback != null) {
                messageCallbacks.add(callback);
            }

            SMLog.i("SM_SDK", "Loading In-App message cache...");

            loadCacheAsync(applicationContext, HashMap.class, "SMInAppMessagesCache", result -> {
                //In case new In-App messages were cached in the meantime
                if (inAppMessagesCache.isEmpty()) {
                    // When messages were added during the read, the in-memory map is kept and the
                    // stored messages are not merged in.
                    inAppMessagesCache = (HashMap)result;
                }

                inAppMessagesLoaded = true;
                inAppMessagesLoading = false;

                SMLog.i("SM_SDK", "In-App message cache loaded");

                if (isCacheClearDue(applicationContext)) {
                    clearExpiredCache(applicationContext);
                }

                // Callbacks receive null rather than the cache and read state through the getters.
                // An exception in one callback is logged, so the rest still run.
                for (GlobalCallback callbackToBeExecuted : messageCallbacks) {
                    try {
                        callbackToBeExecuted.onAfterProcess(null);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "Error while executing callback", e);
                    }
                }

                messageCallbacks = null;
            });
        } else if (!inAppMessagesLoaded && callback != null) {
            messageCallbacks.add(callback);
        } else if (inAppMessagesLoaded && callback != null) {
            callback.onAfterProcess(null);
        }
    }

    void saveEventsCache(Context applicationContext) {
        try {
            // Nothing is written until the stored events have been loaded, so an early add does
            // not overwrite the stored list with only the new events. loadEventsCache later merges
            // them.
            if (eventsLoaded) {
                getStorageManager().writeObject(applicationContext, "SMEventsCache",
                        new ArrayList<>(eventsCache));
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    <T> T readCache(Context applicationContext, Class<T> cacheClass, String objectName) {
        // Returns the stored object after adaptCachedObject, or a new cacheClass instance when the
        // read fails or finds nothing. It returns null only if that instantiation also fails. The
        // cast to T is unchecked.
        Object cachedObject = null;

        try {
            cachedObject = adaptCachedObject(getStorageManager().loadObject(applicationContext, objectName), objectName);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while reading the cache", e);
        }

        if (cachedObject == null) {
            try {
                cachedObject = cacheClass.newInstance();
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while instantiating a cache object", e);
            }
        }

        return (T)cachedObject;
    }

    void loadInAppContentCache(Context applicationContext, GlobalCallback callback) {
        // Same three-way pattern as loadInAppMessagesCache, but no expiry clearing follows this
        // load.
        if (!inAppContentLoaded && !inAppContentLoading) {
            inAppContentLoading  = true;

            if (callback != null) {
                contentCallbacks.add(callback);
            }

            SMLog.i("SM_SDK", "Loading In-App content cache...");

            loadCacheAsync(applicationContext, HashMap.class, "SMInAppContentCache", result -> {
                if (inAppContentCache.isEmpty()) {
                    // The stored content map is used only when no content was added during the
                    // read.
                    inAppContentCache = (HashMap)result;
                }

                inAppContentLoading = false;
                inAppContentLoaded = true;

                SMLog.i("SM_SDK", "In-App content cache loaded");

                for (GlobalCallback callbackToBeExecuted : contentCallbacks) {
                    try {
                        callbackToBeExecuted.onAfterProcess(null);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "Error while executing callback", e);
                    }
                }

                contentCallbacks = null;
            });
        } else if (!inAppContentLoaded && callback != null) {
            contentCallbacks.add(callback);
        } else if (inAppContentLoaded && callback != null) {
            callback.onAfterProcess(null);
        }
    }

    //Converts cached objects stored in an older format to avoid a ClassCastException
    Object adaptCachedObject(Object object, String objectName) {
        //Events cached as an ArrayList are changed to a CopyOnWriteArrayList
        if (objectName.equals("SMEventsCache") && object instanceof ArrayList) {
            return convertArrayListToCopyOnWriteArrayList((ArrayList)object);
        } else if (objectName.equals("SMInAppMessagesCache")) {
            //In-App messages cached as InternalInAppMessage are changed to SMInAppMessage
            HashMap cachedMessages = (HashMap)object;

            if (cachedMessages != null && !cachedMessages.isEmpty()) {
                // The type of the first value decides for the whole map. A null or empty map is
                // returned unchanged.
                Object currentObject = cachedMessages.get(cachedMessages.keySet().toArray()[0]);

                if (!(currentObject instanceof SMInAppMessage)) {
                    return convertInternalInAppMessagesToSMInAppMessages(cachedMessages);
                }
            }
        }

        return object;
    }

    CopyOnWriteArrayList<SMEvent> getEvents() {
        return eventsCache;
    }

    ArrayList<SMInAppMessage> getInAppMessages() {
        // Returns a new list, so callers can change it without touching the cache; the message
        // objects themselves are still shared.
        return new ArrayList<>(inAppMessagesCache.values());
    }

    void loadNotificationsCache(Context applicationContext, GlobalCallback callback) {
        if (!notificationsLoaded) {
            SMLog.i("SM_SDK", "Loading notification cache...");
            getStorageManager().readObjectAsync(applicationContext, "SMNotificationsCache", result -> {
                // A notification saved while the read was running is kept in place of the stored
                // one.
                if (notificationMessage == null) {
                    notificationMessage = (NotificationMessage)result;
                }

                notificationsLoaded = true;

                SMLog.i("SM_SDK", "Notification cache loaded");

                if (callback != null) {
                    callback.onAfterProcess(null);
                }
            });
        } else if (callback != null) {
            callback.onAfterProcess(null);
        }
    }

    ArrayList<SMInAppContent> getInAppContents(String category) {
        // For a known category this returns the live list, so a caller's changes reach the cache.
        // An unknown category gets a new empty list.
        return inAppContentCache.containsKey(category) ? inAppContentCache.get(category) : new ArrayList<>();
    }

    HashMap<String, Bitmap> getInAppContentImages() {
        HashMap<String, Bitmap> contentImages = new HashMap<>();

        // Images from every category are keyed by messageId. A later content with the same id
        // overwrites an earlier one.
        for (Map.Entry<String, ArrayList<SMInAppContent>> contentCategory : inAppContentCache.entrySet()) {
            for (SMInAppContent inAppContent : contentCategory.getValue()) {
                if (inAppContent.image != null) {
                    contentImages.put(inAppContent.messageId, inAppContent.image);
                }
            }
        }

        return contentImages;
    }

    void addInAppMessage(Context applicationContext, SMInAppMessage inAppMessage) {
        // Under policy None no message is cached at all. Otherwise the timestamp set here starts
        // the expiry clock, an existing entry with the same id is replaced, and the map is saved
        // at once.
        if (clearCachePolicy != SMClearCache.None) {
            inAppMessage.timestamp = getCurrentTime();

            inAppMessagesCache.put(inAppMessage.messageId, inAppMessage);
            saveInAppMessagesCache(applicationContext);
        }
    }

    void removeEvent(Context applicationContext, SMEvent event) {
        eventsCache.remove(event);
        saveEventsCache(applicationContext);
    }

    void addInAppMessages(Context applicationContext, ArrayList<SMInAppMessage> inAppMessages) {
        if (clearCachePolicy != SMClearCache.None) {
            long currentTime = getCurrentTime();

            // All messages in the batch share one timestamp, and the map is saved once after the
            // loop.
            for (SMInAppMessage inAppMessage : inAppMessages) {
                inAppMessage.timestamp = currentTime;
                inAppMessagesCache.put(inAppMessage.messageId, inAppMessage);
            }

            saveInAppMessagesCache(applicationContext);
        }
    }

    SMInAppMessage getInAppMessage(String messageId) {
        return inAppMessagesCache.get(messageId);
    }

    void addInAppContents(ArrayList<SMInAppContent> inAppContents) {
        if (inAppContents != null) {
            for (SMInAppContent inAppContent : inAppContents) {
                // Contents are appended rather than matched by id, so adding the same content
                // twice keeps both copies.
                if (!inAppContentCache.containsKey(inAppContent.category)) {
                    inAppContentCache.put(inAppContent.category, new ArrayList<>());
                }

                inAppContentCache.get(inAppContent.category).add(inAppContent);
            }

            for (Map.Entry<String, ArrayList<SMInAppContent>> inAppContentData : inAppContentCache.entrySet()) {
                // Every category list is sorted newest first by creationDate, not only the lists
                // that changed. Dates 5, 9, 7 become 9, 7, 5, and equal dates keep their order
                // because Collections.sort is stable.
                Collections.sort(inAppContentData.getValue(), (contentLeft, contentRight) -> {
                    if (contentLeft.creationDate > contentRight.creationDate) {
                        return -1;
                    } else if (contentLeft.creationDate == contentRight.creationDate) {
                        return 0;
                    } else {
                        return 1;
                    }
                });
            }
        }
    }

    void clearInAppContents() {
        // The map is replaced in memory only; storage keeps the old contents until
        // saveInAppContentCache runs.
        inAppContentCache = new HashMap<>();
    }

    void loadEventsCache(Context applicationContext, GlobalCallback callback) {
        if (!eventsLoaded) {
            SMLog.i("SM_SDK", "Loading event cache...");

            loadCacheAsync(applicationContext, CopyOnWriteArrayList.class, "SMEventsCache", result -> {
                if (eventsCache.isEmpty()) { //no events sent in the meantime
                    eventsCache = (CopyOnWriteArrayList<SMEvent>)result;
                    SMLog.d("SM_SDK", "Cache finished loading (" + eventsCache.size() + "), no event sent in the meantime");
                } else { //events were sent in the meantime
                    // Events added before the stored list arrived are appended after the stored
                    // ones. For example, 3 stored events plus 2 new ones give 5, and the merged
                    // list is not saved here.
                    CopyOnWriteArrayList<SMEvent> events = eventsCache;
                    eventsCache = (CopyOnWriteArrayList<SMEvent>)result;
                    SMLog.d("SM_SDK", "Cache finished loading (" + eventsCache.size() + "), " + events.size() + " event(s) sent in the meantime");

                    eventsCache.addAll(events);
                    SMLog.d("SM_SDK", "Total events in cache: " + eventsCache.size());
                }

                eventsLoaded = true;

                SMLog.i("SM_SDK", "Event cache loaded");

                if (callback != null) {
                    callback.onAfterProcess(null);
                }
            });
        } else if (callback != null) {
            callback.onAfterProcess(null);
        }
    }

    void addEvent(Context applicationContext, SMEvent event) {
        // Every add, remove and clear writes the whole list at once, once eventsLoaded is true.
        eventsCache.add(event);
        saveEventsCache(applicationContext);
    }

    void clearEvents(Context applicationContext) {
        eventsCache.clear();
        saveEventsCache(applicationContext);
    }

    void saveNotificationMessage(Context applicationContext, NotificationMessage notification) {
        // The in-memory notification is updated even if the write below fails.
        notificationMessage = notification;

        try {
            getStorageManager().writeObject(applicationContext, "SMNotificationsCache", notificationMessage);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occurred while writing the cache", e);
        }
    }

    /**
     * Empties and saves every cache, for a new identity.
     */
    void resetCaches(Context applicationContext) {
        // eventQueue is emptied only in memory. Each other cache is emptied before its save, so
        // the saved copies are empty, and the notification cache is removed by deleting its file
        // rather than by writing null.
        eventQueue.clear();
        clearEvents(applicationContext);

        inAppMessagesCache.clear();
        saveInAppMessagesCache(applicationContext);

        clearInAppContents();
        saveInAppContentCache(applicationContext);

        notificationMessage = null;
        applicationContext.deleteFile("SMNotificationsCache");
    }
}
