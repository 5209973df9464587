// Stand-in for React Native's UI event (React Native is the host of these modules and is not
// rebuilt), with its members under the names the modules call them: g() the view tag, a() whether
// it can coalesce, c() its coalescing key, d() its name.
package com.facebook.react.uimanager.events;

public abstract class Event<T> {

    private final int viewTag;

    protected Event(int viewTag) {
        this.viewTag = viewTag;
    }

    public int g() {
        return viewTag;
    }

    public abstract boolean a();

    public abstract short c();

    public abstract String d();

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
