// Stand-in for the Adjust SDK's logger type (ad service): the two levels the scheduler uses.
package com.adjust.sdk;

public interface ILogger {
    void error(String message, Object... parameters);

    void debug(String message, Object... parameters);
}
