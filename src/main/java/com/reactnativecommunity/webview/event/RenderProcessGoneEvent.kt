/*
 * Sends a WritableMap to JS under the name topRenderProcessGone for the view whose tag is viewId,
 * passing the map on unchanged.
 */
package com.reactnativecommunity.webview.event

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

class RenderProcessGoneEvent(viewId: Int, private val mEventData: WritableMap) : Event<RenderProcessGoneEvent>(viewId) {

  /**
   * These events are never merged with other queued events, so every instance reaches JS.
   */
  override fun canCoalesce(): Boolean = false

  override fun getCoalescingKey(): Short = 0

  override fun getEventName() = EVENT_NAME

  override fun dispatch(rctEventEmitter: RCTEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData)
  }

  companion object {
    const val EVENT_NAME = "topRenderProcessGone"
  }
}
