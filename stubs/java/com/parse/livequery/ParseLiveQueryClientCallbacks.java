/*
 * Stand-in for the Parse LiveQuery Android client (not served here): connection state of
 * ParseLiveQueryClient.
 */
package com.parse.livequery;

/**
 * The library's interface also has onLiveQueryError and onSocketError.
 */
public interface ParseLiveQueryClientCallbacks {
    void onLiveQueryClientConnected(ParseLiveQueryClient client);

    void onLiveQueryClientDisconnected(ParseLiveQueryClient client, boolean userInitiated);
}
