/*
 * Sends each event name to Logger.log under the Analytics tag.
 */
package com.syrorel.ilauncher;

/**
 * Usage events. The analytics service is outside this program, so an event is only recorded in
 * the log.
 */
public class Analytics {

    public static void logEvent(String event) {
        Logger.log("Analytics", event);
    }
}
