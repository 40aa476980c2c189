/*
 * Volley JSON request whose reply goes to the listeners as the raw body string instead of a parsed
 * object; the request body is the JSONObject's text, or none when it is null.
 */
package kr.ne.pridania.ServerHttpManage;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class VolleyJsonObjectRequest extends JsonRequest<String> {

	public VolleyJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
				errorListener);
	}

	public VolleyJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// Chooses GET when no JSON body is given and POST otherwise.
		this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest,
				listener, errorListener);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// Decodes as UTF-8 regardless of the charset the response declares; the fallback uses
			// the platform default, and cache headers come from the response in both cases.
			String jsonString = new String(response.data, "utf-8");
			return Response.success(jsonString,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			String jsonString = new String(response.data);
			return Response.success(jsonString,
					HttpHeaderParser.parseCacheHeaders(response));
		}
	}

}
