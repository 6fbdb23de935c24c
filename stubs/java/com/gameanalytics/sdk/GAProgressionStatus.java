/* Stand-in for GameAnalytics' progression states. */
package com.gameanalytics.sdk;

public enum GAProgressionStatus {
    Start, Complete, Fail
}
