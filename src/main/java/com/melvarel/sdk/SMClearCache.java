package com.melvarel.sdk;

/**
 * How long cached In-App messages are kept; Auto keeps them a week when In-App messages are
 * enabled and a day otherwise, None caches nothing.
 */
public enum SMClearCache {
    Auto,
    None,
    Day,
    Week,
    Month,
    Quarter
}
