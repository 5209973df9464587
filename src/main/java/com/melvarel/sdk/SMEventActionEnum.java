package com.melvarel.sdk;

/**
 * The actions an event reports to the platform.
 */
public enum SMEventActionEnum {
    UserCustomEvent,
    SetInfo,
    ClickButton,
    ClickButtonCancel,
    PushReceived,
    PushOpened,
    UserRegistration,
    UserUnregistration,
    UserLogin,
    UserLogout,
    InAppOptOut
}
