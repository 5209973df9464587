/*
 * Checks that each of the seven WebView event types, when dispatched, calls the emitter with its
 * own view tag, its "top"-prefixed event name, and the very map it was built with. The same map
 * and distinct tags 1 to 7 let a single list of "tag name" strings check both routing and order.
 */
package com.reactnativecommunity.webview.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebViewEventsTest {

    @Test
    public void eachEventReachesTheEmitterUnderItsNameWithItsDataForItsView() {
        WritableMap data = new WritableMap(Map.of("url", "https://example.org/", "progress", 0.5));
        List<Event<?>> events = List.of(
                new HttpErrorEvent(1, data), new LoadingErrorEvent(2, data), new LoadingFinishEvent(3, data),
                new LoadingProgressEvent(4, data), new LoadingStartEvent(5, data), new MessageEvent(6, data),
                new RenderProcessGoneEvent(7, data));
        List<String> received = new ArrayList<>();

        for (Event<?> event : events) {
            // The emitter lambda records each call and asserts that the map passed on is the same
            // instance the event was given.
            event.dispatch((tag, name, map) -> {
                assertSame(data, map);
                received.add(tag + " " + name);
            });
        }

        assertEquals(List.of("1 topHttpError", "2 topLoadingError", "3 topLoadingFinish", "4 topLoadingProgress",
                "5 topLoadingStart", "6 topMessage", "7 topRenderProcessGone"), received);
    }
}
