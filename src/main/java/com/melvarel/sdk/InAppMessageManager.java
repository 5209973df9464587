/*
 * Fetches In-App messages from the platform into the cache and gives the cached ones to the app.
 * Every read or change first calls loadInAppMessagesCache and does its work inside that callback,
 * so callers always get their results asynchronously. A fetch runs only while In-App messages are
 * enabled and a refresh is due; the fetched messages are added to the cache, posted to the
 * observers and broadcast.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Fetches the In-App messages from the platform into the cache, and reads, shows and updates the
 * cached ones.
 */
class InAppMessageManager extends InAppManager {

    InAppMessageManager() {
        super("InAppMessage");
    }

    CacheManager getCacheManager() {
        return getSmManager().getCacheManager();
    }

    NotificationMessageDisplayer createDisplayer() {
        return new NotificationMessageDisplayer();
    }

    /**
     * Fetches only while In-App messages are enabled and the refresh type says a fetch is due.
     */
    void fetchMessages(Context context) {
        if (!SMManager.inAppMessagesEnabled) {
            return;
        }

        // -1 means no refresh is due; any other value is handed to getInAppMessages along with the
        // request.
        long lastFetch = getLastFetchIfRefreshDue(context, SMManager.inAppMessageRefreshType);
        if (lastFetch == -1) {
            SMLog.i("SM_SDK", "In-App messages are up to date");
            return;
        }

        // The time is taken before the request but saved only after the whole answer parses, so a
        // failed call or an unreadable answer leaves the last fetch time unchanged and the next
        // call fetches again.
        final long fetchTime = getTimeMillis();
        getWebServiceManager().getInAppMessages(context, lastFetch, new SMCallback() {
            @Override
            public void onSuccess(String answer) {
                try {
                    JSONArray json = new JSONArray(answer);
                    ArrayList<SMInAppMessage> messages = new ArrayList<>();
                    for (int i = 0; i < json.length(); i++) {
                        messages.add(new SMInAppMessage(json.getJSONObject(i).toString()));
                    }
                    saveLastFetch(context, fetchTime);

                    // The cache is loaded before the new messages are added, so they join the
                    // stored messages instead of replacing them. Observers then receive an array
                    // and the broadcast receives the list.
                    getCacheManager().loadInAppMessagesCache(context, loaded -> {
                        getCacheManager().addInAppMessages(context, messages);
                        getSmManager().getObserverManager().getInAppMessagesEvent().postValue(messages.toArray(new SMInAppMessage[0]));
                        sendBroadcast(context, "SMReceivedInAppMessage", "SMDataInAppMessages", messages);
                    });
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "An error occurred while reading the In-App messages", e);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                SMLog.e("SM_SDK", "The In-App messages could not be fetched", exception);
            }
        });
    }

    void getMessages(Context context, GlobalCallback<ArrayList<SMInAppMessage>> callback) {
        getCacheManager().loadInAppMessagesCache(context, loaded -> callback.onAfterProcess(getCacheManager().getInAppMessages()));
    }

    void displayMessage(String messageId, Activity activity) {
        // An id with no cached message is only logged, and nothing is shown.
        getCacheManager().loadInAppMessagesCache(activity.getApplicationContext(), loaded -> {
            SMInAppMessage message = getCacheManager().getInAppMessage(messageId);
            if (message != null) {
                createDisplayer().display(activity, message);
            } else {
                SMLog.d("SM_SDK", "No In-App message with the id " + messageId);
            }
        });
    }

    void deleteMessage(Context context, String messageId) {
        deleteMessages(context, new String[]{messageId});
    }

    void deleteMessages(Context context, String[] messageIds) {
        // Removing an id that is not cached changes nothing, and the cache is saved once, after
        // all removals.
        getCacheManager().loadInAppMessagesCache(context, loaded -> {
            for (String messageId : messageIds) {
                getCacheManager().inAppMessagesCache.remove(messageId);
            }
            getCacheManager().saveInAppMessagesCache(context);
        });
    }

    void setMessageAsSeen(Context context, SMInAppMessage message) {
        setMessageSeen(context, message, true);
    }

    void setMessageAsUnseen(Context context, SMInAppMessage message) {
        setMessageSeen(context, message, false);
    }

    /**
     * The app may hold another copy of the message than the cache, so both are updated.
     */
    private void setMessageSeen(Context context, SMInAppMessage message, boolean seen) {
        // The caller's copy changes immediately, while the cached copy changes only after the
        // load; the cache is saved only when it holds a message with that id.
        message.seen = seen;
        getCacheManager().loadInAppMessagesCache(context, loaded -> {
            SMInAppMessage cached = getCacheManager().getInAppMessage(message.messageId);
            if (cached != null) {
                cached.seen = seen;
                getCacheManager().saveInAppMessagesCache(context);
            }
        });
    }

    void onAppForeground(Activity activity) {
        fetchMessages(activity.getApplicationContext());
    }
}
