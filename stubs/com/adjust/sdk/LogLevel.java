// Stand-in for the Adjust SDK's LogLevel (ad service).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
