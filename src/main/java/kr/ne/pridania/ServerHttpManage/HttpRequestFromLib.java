/*
 * Static front for one shared asynchronous and one shared synchronous loopj client, so callers
 * share the same client settings.
 */
package kr.ne.pridania.ServerHttpManage;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class HttpRequestFromLib {
	
	private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
	
	private static SyncHttpClient sclient = new SyncHttpClient();
	/**
	 * Shared by get and both post methods; a timeout set by one post stays on this client for
	 * later get calls too.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	client.setTimeout(DEFAULT_SOCKET_TIMEOUT);
        client.post(url, params, responseHandler);
    }
    
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, int timeout) {
    	client.setTimeout(timeout);
        client.post(url, params, responseHandler);
    }
    
    public static void sync_get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	// The synchronous client runs the request on the calling thread and blocks it until the
    	// handler has been called.
    	sclient.get(url, params, responseHandler);
    }

}
