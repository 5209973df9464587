package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the In-App contents from the platform into the cache, and reads and updates the cached
 * ones.
 */
class InAppContentManager extends InAppManager {

    InAppContentManager() {
        super("InAppContent");
    }

    CacheManager getCacheManager() {
        return getSmManager().getCacheManager();
    }

    DownloadImage createDownloadImage() {
        return new DownloadImage();
    }

    /**
     * Fetches only while In-App contents are enabled and the refresh type says a fetch is due.
     */
    void fetchContents(Context context) {
        // A static flag, checked again on every call.
        if (!SMManager.inAppContentEnabled) {
            return;
        }

        // -1 means no fetch is due yet.
        if (getLastFetchIfRefreshDue(context, SMManager.inAppContentRefreshType) == -1) {
            SMLog.i("SM_SDK", "In-App contents are up to date");
            return;
        }

        // Taken before the call and saved only once the answer parses, so a failed or unreadable
        // answer leaves the refresh due.
        final long fetchTime = getTimeMillis();
        getWebServiceManager().getInAppContent(context, new SMCallback() {
            @Override
            public void onSuccess(String answer) {
                try {
                    JSONArray json = new JSONArray(answer);
                    ArrayList<SMInAppContent> contents = new ArrayList<>();
                    for (int i = 0; i < json.length(); i++) {
                        contents.add(new SMInAppContent(json.getJSONObject(i).toString()));
                    }
                    // Saved before the images download, so a failed download or cache step does
                    // not make a fetch due again.
                    saveLastFetch(context, fetchTime);
                    downloadImages(context, contents, 0);
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "An error occurred while reading the In-App contents", e);
                }
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                SMLog.e("SM_SDK", "The In-App contents could not be fetched", exception);
            }
        });
    }

    /**
     * Downloads the images of the contents flagged for it, one after the other, then caches the
     * contents.
     */
    void downloadImages(Context context, ArrayList<SMInAppContent> contents, int index) {
        // Chained through the callbacks, so only one image downloads at a time. With 3 contents
        // and only the second flagged, index 0 is skipped, 1 downloads, 2 is skipped, and 3
        // caches. An empty list caches straight away.
        if (index == contents.size()) {
            // The cache is loaded first, so the seen flags of the stored contents can be carried
            // over.
            getCacheManager().loadInAppContentCache(context, loaded -> cacheContents(context, contents));
        } else if (contents.get(index).download) {
            createDownloadImage().execute(contents.get(index).body, image -> {
                // A failed download stores null, and the chain goes on.
                contents.get(index).image = image;
                downloadImages(context, contents, index + 1);
            });
        } else {
            downloadImages(context, contents, index + 1);
        }
    }

    /**
     * The fetched contents replace the cached ones; a content already cached keeps its seen flag,
     * a new one is flagged as first seen in this session.
     */
    void cacheContents(Context context, ArrayList<SMInAppContent> contents) {
        CacheManager cacheManager = getCacheManager();
        HashMap<String, SMInAppContent> previous = new HashMap<>();
        // Keyed by messageId across every category; for a duplicate id, the last copy read wins.
        for (ArrayList<SMInAppContent> category : cacheManager.inAppContentCache.values()) {
            for (SMInAppContent content : category) {
                previous.put(content.messageId, content);
            }
        }

        for (SMInAppContent content : contents) {
            SMInAppContent cached = previous.get(content.messageId);
            // A content keeps seen only if it was cached and already seen.
            content.seen = cached != null && cached.seen;
            content.firstSeenInCurrentSession = cached == null;
        }

        // Cleared before adding, so a content missing from the answer drops out of the cache.
        cacheManager.clearInAppContents();
        cacheManager.addInAppContents(contents);
        cacheManager.saveInAppContentCache(context);

        // Counts per category after the replacement; an empty answer gives an empty map.
        HashMap<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, ArrayList<SMInAppContent>> category : cacheManager.inAppContentCache.entrySet()) {
            counts.put(category.getKey(), category.getValue().size());
        }
        // postValue, since this may run off the main thread; observing fragments re-read their
        // contents.
        getSmManager().getObserverManager().getInAppContentsEvent().postValue(counts);
        sendBroadcast(context, "SMReceivedInAppContent", "SMDataInAppContents", counts);
    }

    /**
     * The cached contents of the category and type, at most count of them (-1 for all).
     */
    ArrayList<SMInAppContent> getContents(String category, SMContentType type, int count) {
        ArrayList<SMInAppContent> results = new ArrayList<>();
        for (SMInAppContent content : getCacheManager().getInAppContents(category)) {
            // Checked before the type test, so the loop stops once count matches were found. A
            // count of 0 returns nothing, and -1 never stops the loop.
            if (count != -1 && results.size() >= count) {
                break;
            }
            if (content.type == type) {
                results.add(content);
            }
        }
        return results;
    }

    void getContentsAsync(Context context, String category, SMContentType type, int count, GlobalCallback<ArrayList<SMInAppContent>> callback) {
        // The cache is loaded first, so stored contents are returned even before any fetch.
        getCacheManager().loadInAppContentCache(context, loaded -> callback.onAfterProcess(getContents(category, type, count)));
    }

    /**
     * The app may hold another copy of the content than the cache, so both are updated.
     */
    void setContentAsSeen(Context context, SMInAppContent content) {
        content.seen = true;
        for (SMInAppContent cached : getCacheManager().getInAppContents(content.category)) {
            // Every cached copy that is equal to the content gets flagged.
            if (cached.equals(content)) {
                cached.seen = true;
            }
        }
        // Saved even when no cached copy matched.
        getCacheManager().saveInAppContentCache(context);
    }

    void onAppForeground(Activity activity) {
        // The application context, so the fetch does not hold on to the activity.
        fetchContents(activity.getApplicationContext());
    }
}
