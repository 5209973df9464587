package com.reactnativecommunity.webview.event

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Event that represents an HTTP error in the WebView.
 */
class HttpErrorEvent(viewId: Int, private val mEventData: WritableMap) : Event<HttpErrorEvent>(viewId) {

  override fun canCoalesce(): Boolean = false

  override fun getCoalescingKey(): Short = 0

  override fun getEventName(): String = EVENT_NAME

  /**
   * Delivers mEventData unchanged, under the name returned by getEventName().
   */
  override fun dispatch(rctEventEmitter: RCTEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData)
  }

  companion object {
    /**
     * Only definition of this event's name; getEventName() returns it.
     */
    const val EVENT_NAME = "topHttpError"
  }
}
