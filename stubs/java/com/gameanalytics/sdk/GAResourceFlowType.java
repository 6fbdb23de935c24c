/* Stand-in for GameAnalytics' resource flow directions. */
package com.gameanalytics.sdk;

public enum GAResourceFlowType {
    Source, Sink
}
