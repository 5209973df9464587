package com.melvarel.sdk;

/**
 * The framework the app is built with, reported to the platform.
 */
public enum SMFrameworkType {
    none
}
