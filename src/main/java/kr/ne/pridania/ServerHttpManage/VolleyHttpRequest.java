/*
 * Builds one Volley request for a server address chosen by request type and delivers the reply
 * body as a string through IntergratedRequestInterface. The GET constructor appends map entries as
 * a query string to the inherited mServerAddress, while the POST constructor sends a JSONObject
 * with a JSON content type header. Both apply a 60-second timeout and turn caching off; request()
 * stores the callback and adds the request to the application's queue, and cancelRequest cancels
 * pending ones by tag.
 */
package kr.ne.pridania.ServerHttpManage;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONObject;

/**
 *  VOLLEY 로 요청하고 결과를 문자열로 전달하는 부분
 * */
public class VolleyHttpRequest extends HttpRequestServerAddress {

	private static final String TAG = VolleyHttpRequest.class.getSimpleName();
	
	private int DEFAULT_HTTP_TIME_OUT = 60 * 1000;
	
	private VolleyJsonObjectRequest jsonObjectRequest;
	
	private IntergratedRequestInterface mCallback;
	
	/**
	 * GET Method request
	 * */
	public VolleyHttpRequest(int requestType, Map<String, String> body_param) {
		
		// mServerAddress is inherited and read only after super(requestType) returns; a null or
		// empty map leaves it unchanged.
		super(requestType);
		if (body_param != null && body_param.size() > 0) {
			mServerAddress = mServerAddress + getGETMethodParam(body_param);
		}
		
		// A null body makes this a plain GET with no request body.
		jsonObjectRequest = new VolleyJsonObjectRequest(Request.Method.GET, mServerAddress, null, request_listener, request_error_listener);
		
		initDefaultSettings();
	}


	/**
	 * POST Method request
	 * */
	public VolleyHttpRequest(int requestType, JSONObject mJsonParam) {
		
		super(requestType);

		// The anonymous subclass replaces the header map, so Content-Type application/json is the
		// only header supplied through getHeaders.
		jsonObjectRequest = new VolleyJsonObjectRequest(Request.Method.POST, mServerAddress, mJsonParam, request_listener, request_error_listener) {
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
			    headers.put("Content-Type", "application/json");
			    return headers;
			}
			
		}; 
		
		initDefaultSettings();
		
	}
	

	/**
	 * Field initializers run right after super() returns and before the constructor body
	 * continues, so both listeners already exist when the constructors pass them in.
	 */
	Response.Listener<String> request_listener = new Response.Listener<String>() {
		
		@Override
		public void onResponse(String json) {
			
			// mCallback is read when the reply arrives, so the callback stored by request() is the
			// one notified.
			if (mCallback != null) mCallback.notifyResult(json);
			
		}
	};
	
	Response.ErrorListener request_error_listener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError err) {
			//ERROR Log
			LogHelper.e(TAG, "Request error : "+err.getMessage());
			LogHelper.e(TAG, "Request error mServerAddress : "+mServerAddress);
			
			NetworkResponse res = err.networkResponse;
			if (res != null) {
				LogHelper.e(TAG, "error statusCode : "+res.statusCode);
			}
			
			// The caller learns only that the request failed; the status code is logged when a
			// response arrived.
			if (mCallback != null) mCallback.notifyErrorResult();
			
		}
	};
	
	private void initDefaultSettings() {
		
		// Needs jsonObjectRequest already built, which is why both constructors call this last.
		setRequestTimeOut(DEFAULT_HTTP_TIME_OUT);		
		setShouldCache(false);
	}
	
	public void setRequestTimeOut(int time_in_millis) {
		
		// Retry count and backoff multiplier stay at Volley's defaults; only the timeout changes.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(time_in_millis, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
	}
	
	public void setShouldCache(boolean set) {
		
		jsonObjectRequest.setShouldCache(set);
		
	}
	
	/**
	 * Simple request method
	 * 
	 * @param cb result callback
	 * **/
	public void request(IntergratedRequestInterface cb) {
		
		mCallback = cb;		
		// The callback is stored before enqueuing so a fast reply still finds it.
		PridaniaRTCApplication.getInstance().addToRequestQueue(jsonObjectRequest);
		
	}
	
	/**
	 * Request method with tag
	 * 
	 * @param reqTag - request tag
	 * @param cb result callback
	 * **/
	public void request(String reqTag, IntergratedRequestInterface cb) {
		
		mCallback = cb;
		
		// A null or empty tag falls back to TAG, the same fallback cancelRequest uses, so both
		// refer to the same tag.
		if (TextUtils.isEmpty(reqTag)) jsonObjectRequest.setTag(TAG);
		else
			jsonObjectRequest.setTag(reqTag);
		
		PridaniaRTCApplication.getInstance().addToRequestQueue(jsonObjectRequest);
		
	}
	
	/**
	 * Cancel request by tag
	 * 
	 * @param reqTag
	 * **/
	public void cancelRequest(String reqTag) {
	
		if (TextUtils.isEmpty(reqTag)) PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
		else
			PridaniaRTCApplication.getInstance().cancelPendingRequests(reqTag);
		
	}
	
	/**
	 * Leaves a trailing "&", for example {a=1} gives "?a=1&"; order follows the Map's iteration
	 * order. Values are URL-encoded.
	 */
	private String getGETMethodParam(Map<String, String> parmas) {
		
		String param = "?";
		for (String key : parmas.keySet()) {
			
			param += key + "=" + Uri.encode(parmas.get(key))+"&";
			
		}
		
		return param;
		
	}

	public interface IntergratedRequestInterface {
		public void notifyResult(String data);
		public void notifyErrorResult();
	}
}
