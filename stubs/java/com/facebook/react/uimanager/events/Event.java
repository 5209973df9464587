// Stand-in for React Native's UI event (React Native is the host of these modules and is not
// rebuilt): the view tag it is for, whether it can coalesce, its coalescing key and its name.
package com.facebook.react.uimanager.events;

public abstract class Event<T> {

    private final int viewTag;

    protected Event(int viewTag) {
        this.viewTag = viewTag;
    }

    public int getViewTag() {
        return viewTag;
    }

    public abstract boolean canCoalesce();

    public abstract short getCoalescingKey();

    public abstract String getEventName();

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
