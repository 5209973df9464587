package com.reactnativecommunity.webview.event

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Event that delivers a message to the JS side.
 */
class MessageEvent(viewId: Int, private val mEventData: WritableMap) : Event<MessageEvent>(viewId) {

  override fun canCoalesce(): Boolean = false

  override fun getCoalescingKey(): Short = 0

  override fun getEventName(): String = EVENT_NAME

  override fun dispatch(rctEventEmitter: RCTEventEmitter) {
    // Uses EVENT_NAME directly rather than getEventName(); they hold the same value, so keep them in step.
    rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, mEventData)
  }

  companion object {
    const val EVENT_NAME = "topMessage"
  }
}
