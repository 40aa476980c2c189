/*
 * Part of the stand-in for the Parse LiveQuery Android client (not served here; see
 * com.parse.livequery.ParseLiveQueryClient). It sits in package com.parse because the Parse SDK
 * 1.17.3 keeps what a LiveQuery client needs package-private: a query's "where" clause, the
 * application id and the decoding of a server object into a ParseObject.
 */
package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParseLiveQueryBridge {
    private ParseLiveQueryBridge() {
    }

    /** {"className": ..., "where": {...}} of a query, as the LiveQuery "subscribe" op takes it. */
    public static JSONObject queryJSON(ParseQuery<?> query) throws JSONException {
        JSONObject state = query.getBuilder().build().toJSON(PointerEncoder.get());
        JSONObject json = new JSONObject();
        json.put("className", query.getClassName());
        json.put("where", state.optJSONObject("where") != null ? state.getJSONObject("where") : new JSONObject());
        return json;
    }

    public static String applicationId() {
        return ParsePlugins.get().applicationId();
    }

    public static String clientKey() {
        return ParsePlugins.get().clientKey();
    }

    /** A ParseObject of the query's class from an object sent in a LiveQuery event. */
    public static <T extends ParseObject> T objectFromJSON(JSONObject object, String className) {
        return ParseObject.fromJSON(object, className, ParseDecoder.get());
    }
}
