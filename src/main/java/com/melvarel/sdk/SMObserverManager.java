/*
 * Gives app code a lifecycle-aware way to listen to SDK events: clicked notification buttons, the
 * device id, custom events, in-app contents, in-app messages, a message being displayed or
 * dismissed, and the token. Each kind has its own LiveEvent, created on first use by its getter.
 * Each public observe method fetches that LiveEvent through the getter and registers the observer
 * against the owner's lifecycle. The two-argument overloads forward to the three-argument ones
 * with lastEvent set to false, and the flag is passed on to LiveEvent.observe unchanged.
 */
package com.melvarel.sdk;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.HashMap;

public class SMObserverManager {

    /**
     * Each of these fields stays null until its getter first runs. Code that reads a field
     * directly instead of through its getter can see null before any observer has registered or
     * any value has been sent.
     */
    LiveEvent<SMNotificationButton> clickedButtonEvent = null;
    LiveEvent<String> deviceIdEvent = null;
    LiveEvent<String> eventEvent = null;
    LiveEvent<HashMap<String, Integer>> inAppContentsEvent = null;
    LiveEvent<SMInAppMessage[]> inAppMessagesEvent = null;
    /**
     * The Void events carry no payload; an observer only learns that a message was displayed or
     * dismissed.
     */
    LiveEvent<Void> dismissedMessageEvent = null;
    LiveEvent<Void> displayedMessageEvent = null;
    LiveEvent<String> tokenEvent = null;

    /**
     * Lazy getter: the null check creates the LiveEvent once, and every later call returns that
     * same object. Observers and senders that go through it therefore share one instance per
     * manager. The getters below follow the same pattern.
     */
    LiveEvent<SMNotificationButton> getClickedButtonEvent() {
        if (clickedButtonEvent == null) {
            clickedButtonEvent = new LiveEvent<>();
        }

        return clickedButtonEvent;
    }

    LiveEvent<String> getDeviceIdEvent() {
        if (deviceIdEvent == null) {
            deviceIdEvent = new LiveEvent<>();
        }

        return deviceIdEvent;
    }

    LiveEvent<String> getEventEvent() {
        if (eventEvent == null) {
            eventEvent = new LiveEvent<>();
        }

        return eventEvent;
    }

    LiveEvent<HashMap<String, Integer>> getInAppContentsEvent() {
        if (inAppContentsEvent == null) {
            inAppContentsEvent = new LiveEvent<>();
        }

        return inAppContentsEvent;
    }

    LiveEvent<SMInAppMessage[]> getInAppMessagesEvent() {
        if (inAppMessagesEvent == null) {
            inAppMessagesEvent = new LiveEvent<>();
        }

        return inAppMessagesEvent;
    }

    LiveEvent<Void> getDismissedMessageEvent() {
        if (dismissedMessageEvent == null) {
            dismissedMessageEvent = new LiveEvent<>();
        }

        return dismissedMessageEvent;
    }

    LiveEvent<Void> getDisplayedMessageEvent() {
        if (displayedMessageEvent == null) {
            displayedMessageEvent = new LiveEvent<>();
        }

        return displayedMessageEvent;
    }

    LiveEvent<String> getTokenEvent() {
        if (tokenEvent == null) {
            tokenEvent = new LiveEvent<>();
        }

        return tokenEvent;
    }

    @SuppressWarnings("unused")
    public void observeClickedButton(LifecycleOwner owner, Observer<SMNotificationButton> observer) {
        // The two-argument form is the same as passing lastEvent false. Each of the other public
        // observe methods pairs up with its three-argument overload in the same way.
        observeClickedButton(owner, observer, false);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void observeDeviceId(LifecycleOwner owner, Observer<String> observer) {
        observeDeviceId(owner, observer, false);
    }

    @SuppressWarnings("unused")
    public void observeDismissedMessage(LifecycleOwner owner, Observer<Void> observer) {
        observeDismissedMessage(owner, observer, false);
    }

    @SuppressWarnings("unused")
    public void observeDisplayedMessage(LifecycleOwner owner, Observer<Void> observer) {
        observeDisplayedMessage(owner, observer, false);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void observeEvent(LifecycleOwner owner, Observer<String> observer) {
        observeEvent(owner, observer, false);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void observeInAppContents(LifecycleOwner owner, Observer<HashMap<String, Integer>> observer) {
        observeInAppContents(owner, observer, false);
    }

    @SuppressWarnings("unused")
    public void observeInAppMessages(LifecycleOwner owner, Observer<SMInAppMessage[]> observer) {
        observeInAppMessages(owner, observer, false);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeToken(LifecycleOwner owner, Observer<String> observer) {
        observeToken(owner, observer, false);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeClickedButton(LifecycleOwner owner,
                                     Observer<SMNotificationButton> observer, boolean lastEvent) {
        // lastEvent goes straight to LiveEvent.observe, which decides what a newly registered
        // observer receives. Because the getter is called here, observing also creates the event
        // if nothing has created it yet.
        getClickedButtonEvent().observe(owner, observer, lastEvent);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeDeviceId(LifecycleOwner owner, Observer<String> observer, boolean lastEvent) {
        getDeviceIdEvent().observe(owner, observer, lastEvent);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeDismissedMessage(LifecycleOwner owner, Observer<Void> observer, boolean lastEvent) {
        getDismissedMessageEvent().observe(owner, observer, lastEvent);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeDisplayedMessage(LifecycleOwner owner, Observer<Void> observer, boolean lastEvent) {
        getDisplayedMessageEvent().observe(owner, observer, lastEvent);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeEvent(LifecycleOwner owner,
            Observer<String> observer, boolean lastEvent) {
        getEventEvent().observe(owner, observer, lastEvent);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeInAppContents(LifecycleOwner owner, Observer<HashMap<String, Integer>> observer, boolean lastEvent) {
        getInAppContentsEvent().observe(owner, observer, lastEvent);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeInAppMessages(LifecycleOwner owner,
                                     Observer<SMInAppMessage[]> observer, boolean lastEvent) {
        getInAppMessagesEvent().observe(owner, observer, lastEvent);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void observeToken(LifecycleOwner owner, Observer<String> observer, boolean lastEvent) {

        // Registering creates the token event if needed, so an observer can be attached before any
        // token has been sent.
        getTokenEvent().observe(owner, observer, lastEvent);
    }
}
