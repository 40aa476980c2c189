/*
 * Stand-in for the Parse LiveQuery Android client (not served here): one subscription of
 * ParseLiveQueryClient, with the event callback the app registers.
 */
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;

public class SubscriptionHandling<T extends ParseObject> {

    /** The events parse-server's LiveQuery sends for objects matching a subscription. */
    public enum Event {CREATE, ENTER, UPDATE, LEAVE, DELETE}

    public interface HandleEventsCallback<T extends ParseObject> {
        void onEvents(ParseQuery<T> query, Event event, T object);
    }

    final int requestId;
    final ParseQuery<T> query;
    private volatile HandleEventsCallback<T> eventsCallback;

    SubscriptionHandling(int requestId, ParseQuery<T> query) {
        this.requestId = requestId;
        this.query = query;
    }

    public SubscriptionHandling<T> handleEvents(HandleEventsCallback<T> callback) {
        // This replaces an earlier callback. The library keeps and calls each one.
        eventsCallback = callback;
        return this;
    }

    void dispatch(Event event, T object) {
        HandleEventsCallback<T> callback = eventsCallback;
        if (callback != null) {
            callback.onEvents(query, event, object);
        }
    }
}
