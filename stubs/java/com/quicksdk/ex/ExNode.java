// Stand-in for the aggregation SDK (com.quicksdk), which is not served by any registry: the members the app calls, written from its callers.
package com.quicksdk.ex;

/**
 * Where an error reported to ExCollector happened.
 */
public enum ExNode {
    INIT, LOGIN, LOGOUT, PAY, EXIT
}
