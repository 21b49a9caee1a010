package com.syleza.sdk;

/**
 * Levels of the SDK's log lines: debug traces, mistakes of the app's developer, and settings.
 */
public enum LogLevel {
    DEBUG, DEVELOPER_ERRORS, SETTINGS
}
