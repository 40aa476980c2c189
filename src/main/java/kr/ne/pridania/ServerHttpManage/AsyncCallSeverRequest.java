/*
 * Runs one HTTPS request off the main thread and hands the parsed reply to a listener the caller
 * supplies. The request goes to the app's backend or to a place text-search service. A caller
 * picks the endpoint with a REQUEST_ code and passes the body through one of three constructors.
 * It may then set a timeout, GET mode and the matching callback before calling execute.
 * onPreExecute turns the code into a URL, doInBackground sends the request, stores the raw reply
 * text in responseBody and returns a status, and onPostExecute sends responseBody to the parser
 * for that code, which calls the listener.
 */
package kr.ne.pridania.ServerHttpManage;

import android.os.AsyncTask;

import androidx.collection.SimpleArrayMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.CallHistory.CallHistoryInfo;
import kr.ne.pridania.MainMenuUI.Contact.ContactUtil;
import kr.ne.pridania.MainMenuUI.Contact.ContactsInfo;
import kr.ne.pridania.MainMenuUI.Dial.McidInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListHelper;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input and reports no progress. The Integer result is the HTTP status code, or a
 * negative value when the request could not be completed. An AsyncTask instance can be executed
 * only once, so each request needs a new object.
 */
public class AsyncCallSeverRequest extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = AsyncCallSeverRequest.class.getSimpleName();

    /**
     * Each code is compared in the if-chains of onPreExecute and onPostExecute, so the values must
     * stay distinct; they do not need to be contiguous. Only some codes have a parser in
     * onPostExecute.
     */
    public final static int REQUEST_USER_UPADTE = 101;
    public final static int REQUEST_FIND_CALL_NUMBER_USER = 103;
    public final static int REQUEST_CALL_INFO_BY_DIAL = 104;
    public final static int REQUEST_CALL_HISTORY = 105;
    public final static int REQUEST_CALL_DELETE_HISTORY = 106;
    public final static int REQUEST_CHECK_SMS_COUNT = 107;
    public final static int REQUEST_SEND_SMS_CONFIRM = 108;
    public final static int REQUEST_REJECT_PENDING_CALL = 109;
    public final static int REQUEST_REJECT_BRIDGE_CALL = 120;
    public final static int REQUEST_CHECK_VIDEO_CALL_AVAILABLE = 110;
    public final static int REQUEST_GET_GROUP_LIST = 111;
    public final static int REQUEST_UPLOAD_PEER_CONNECTION_INFO = 116;
    public final static int REQUEST_SEND_BUG_REPORT = 117;
    public final static int REQUEST_CALL_RECORD_LOG = 118;
    public final static int REQUEST_SEARCH_MAP = 119;
    public final static int REQUEST_BRIDGE_CALL_CHECK = 121;
    public final static int REQUEST_SAVE_CALL_MEMO = 122;
    /**
     * 1 * 60 * 1000 = 60000 ms. It is the default POST connect timeout and the fixed GET connect
     * and read timeout.
     */
    private final static int HTTP_TIME_OUT = 1 * 60 * 1000;


    /**
     * The default 0 matches no code, so url stays null and doInBackground ends in the generic
     * exception branch with -4.
     */
    private int request = 0;

    /**
     * Set on the main thread in onPreExecute and read in doInBackground; AsyncTask's ordering
     * makes the assignment visible there.
     */
    private URL url = null;
    /**
     * Starts as an empty map so the size loops work even when no map was given. It becomes the
     * JSON body for POST, or the query string for the endpoints that append getGETMethodParam.
     */
    private SimpleArrayMap<String, String> simpleArrayBody = new SimpleArrayMap<>();
    /**
     * When non-null this string is sent exactly as given and takes precedence over inputJSON and
     * the map.
     */
    private String strBody = null;
    /**
     * Serialized only in doInBackground. Edits made to the same object after construction but
     * before the task runs are therefore included.
     */
    private JSONObject inputJSON;

    /**
     * Compared case-insensitively in doInBackground; any value other than "POST" takes the GET
     * branch.
     */
    private String method = "POST";
    /**
     * Applied only as the POST connect timeout. The POST read timeout and both GET timeouts stay
     * at 60 seconds.
     */
    private int custom_time_out = HTTP_TIME_OUT;

    /**
     * Each listener is optional. A handler checks for null and drops its result silently when no
     * listener was set.
     */
    private NewTokenRequestInterface newTokenInterface = null;
    private FindCallUserInfoInterface findCallUserInfoInterface = null;
    private FindDialCallUserInfoInterface findDialCallUserInfoInterface = null;
    private GetCallHistoryInfoInterface callHistoryInfoInterface = null;
    private DeleteCallHistoryInterface deleteCallHistoryInterface = null;
    private NativeSmsSendableCntInterface nativeSmsSendableCntInterface = null;
    private CheckVideoCallSendAvailableInterface checkVideoCallSendAvailableInterface = null;
    private GetOrgGroupListInterface getOrgGroupListInterface = null;
    private GetGroupUserListInterface getGroupUserListInterface = null;
    private UserSearchInterface userSearchInterface = null;
    private CallRecordLogInterface callRecordLogInterface = null;
    private MapSearchInferface mapSearchInferface = null;
    private BridgeCallReceiveCheckInterface bridgeCallReceiveCheckInterface = null;

    /**
     * A null map keeps the empty default. A POST then sends the body "{}".
     */
    public AsyncCallSeverRequest(int request, SimpleArrayMap<String, String> body) {
        super();
        this.request = request;
        if (body != null) {
            this.simpleArrayBody = body;
        }
    }

    /**
     * A null string leaves strBody null with no JSON and an empty map, so a POST falls through to
     * sending "{}".
     */
    public AsyncCallSeverRequest(int request, String body) {
        super();
        this.request = request;
        if (body != null) {
            this.strBody = body;
        }
    }

    /**
     * The object is kept by reference and converted with toString when the body is built.
     */
    public AsyncCallSeverRequest(int request, JSONObject inputJSON) {
        super();
        this.request = request;
        if (inputJSON != null) {
            this.inputJSON = inputJSON;
        }
    }

    /**
     * Value is in milliseconds and affects only the POST connect timeout, as custom_time_out is
     * read nowhere else.
     */
    public void setTimeOut(int time) {
        this.custom_time_out = time;
    }

    public void setNewTokenCallback(NewTokenRequestInterface callback) {
        this.newTokenInterface = callback;
    }

    public void setFindCallUserCallback(FindCallUserInfoInterface callback) {
        this.findCallUserInfoInterface = callback;
    }

    public void setFindDialCallUserInfoCallback(FindDialCallUserInfoInterface callback) {
        this.findDialCallUserInfoInterface = callback;
    }

    public void setCallHistoryInfoCallback(GetCallHistoryInfoInterface callback) {
        this.callHistoryInfoInterface = callback;
    }

    public void setCallDeleteHistoryCallBack(DeleteCallHistoryInterface callback) {
        this.deleteCallHistoryInterface = callback;
    }

    public void setNativeSmsSendableCheckCallBack(NativeSmsSendableCntInterface callback) {
        this.nativeSmsSendableCntInterface = callback;
    }

    public void setCheckVideoCallSendAvailableCallBack(CheckVideoCallSendAvailableInterface callBack) {
        this.checkVideoCallSendAvailableInterface = callBack;
    }

    public void setCallBackForGetOrgGroupList(GetOrgGroupListInterface callBack) {
        this.getOrgGroupListInterface = callBack;
    }

    public void setCallBackForGetOrgGroupUserList(GetGroupUserListInterface callBack) {
        this.getGroupUserListInterface = callBack;
    }

    public void setCallBckForGetUserSearchList(UserSearchInterface callBack) {
        this.userSearchInterface = callBack;
    }

    public void setCallRecordLogInterface(CallRecordLogInterface callback) {
        callRecordLogInterface = callback;
    }

    public void setMapSearchInferfaceCallBack(MapSearchInferface callback) {
        mapSearchInferface = callback;

    }

    public void setBridgeCallReceiveCheckCallback(BridgeCallReceiveCheckInterface callback) {
        bridgeCallReceiveCheckInterface = callback;
    }

    /**
     * Must be called before execute. Without it, the query-string endpoints are still built with
     * "?..." in the URL, but the map is also sent as a POST JSON body.
     */
    public void setGETMethod() {
        this.method = "GET";
    }

    /**
     * Builds the query by joining entries in map order. For example {q=cafe, key=k} gives
     * "?q=cafe&key=k", and an empty map gives just "?". Keys and values are appended exactly as
     * stored.
     */
    private String getGETMethodParam() {
        String strRet = "";

        strRet += "?";
        for (int i = 0; i < simpleArrayBody.size(); i++) {
            String key = simpleArrayBody.keyAt(i);
            String value = simpleArrayBody.valueAt(i);

            strRet += key + "=" + value;

            if (i != simpleArrayBody.size() - 1) {
                strRet += "&";
            }
        }

        return strRet;
    }

    /**
     * Written in doInBackground and read by the onPostExecute handlers. It stays null if the
     * request fails before a stream is read, and each handler then receives null.
     */
    private String responseBody;

    /**
     * Reads the stream line by line, joins the lines with '\n' and then trims the one trailing
     * newline. For example, lines "a" and "b" give "a\nb". readLine strips "\r\n" as well, so CRLF
     * replies come back with "\n" only. A null stream gives "".
     */
    private String getString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        do {
            line = br.readLine();
            if (line != null) {
                out.append(line).append('\n');
            }
        } while (line != null);
        if (out.length() > 0) {
            out.setLength(out.length() - 1);
        }
        return out.toString();
    }

    /**
     * Runs on the main thread before doInBackground and only chooses the URL. Endpoints on the
     * backend share ServerAddress.HTTPS_SERVER_ADDRESS and differ by port and path.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {

            if (request == REQUEST_USER_UPADTE) {
                LogHelper.d(TAG, "REQUEST_USER_UPADTE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9852" + "/patch");
            } else if (request == REQUEST_FIND_CALL_NUMBER_USER) {
                LogHelper.d(TAG, "REQUEST_FIND_CALL_NUMBER_USER");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/post/get_mcid.json");
            } else if (request == REQUEST_CALL_INFO_BY_DIAL) {
                LogHelper.d(TAG, "REQUEST_CALL_INFO_BY_DIAL");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/get/get_mcid_list.json");
            } else if (request == REQUEST_CALL_HISTORY) {
                LogHelper.d(TAG, "REQUEST_CALL_HISTORY");
                // The query comes from simpleArrayBody, so the map must already hold the
                // parameters when execute is called.
                String temp_url = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/get/get_callList.json";
                temp_url += getGETMethodParam();
                url = new URL(temp_url);
            } else if (request == REQUEST_CALL_DELETE_HISTORY) {
                LogHelper.d(TAG, "REQUEST_CALL_DELETE_HISTORY");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/post/hidden_callList.json");
            } else if (request == REQUEST_CHECK_SMS_COUNT) {
                LogHelper.d(TAG, "REQUEST_CHECK_SMS_COUNT");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9808" + "/get_usable_charge");
            } else if (request == REQUEST_SEND_SMS_CONFIRM) {
                LogHelper.d(TAG, "REQUEST_SEND_SMS_CONFIRM");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9808" + "/push_to_sms_charge");
            } else if (request == REQUEST_REJECT_PENDING_CALL) {
                LogHelper.d(TAG, "REQUEST_REJECT_PENDING_CALL");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798" + "/post/reject_pending_calls.json");
            } else if (request == REQUEST_REJECT_BRIDGE_CALL) {
                LogHelper.d(TAG, "REQUEST_REJECT_BRIDGE_CALL");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9798" + "/post/reject_bridge_calls.json");
            } else if (request == REQUEST_CHECK_VIDEO_CALL_AVAILABLE) {
                LogHelper.d(TAG, "REQUEST_CHECK_VIDEO_CALL_AVAILABLE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/post/get_videoYn.json");
            } else if (request == REQUEST_GET_GROUP_LIST) {
                LogHelper.d(TAG, "REQUEST_GET_GROUP_LIST");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/post/get_organs.json");
            } else if (request == REQUEST_UPLOAD_PEER_CONNECTION_INFO) {
                LogHelper.d(TAG, "REQUEST_UPLOAD_PEER_CONNECTION_INFO");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/post/put_rtc_stats.json");
            } else if (request == REQUEST_SEND_BUG_REPORT) {
                LogHelper.d(TAG, "REQUEST_SEND_BUG_REPORT");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9852" + "/chat");
            } else if (request == REQUEST_CALL_RECORD_LOG) {
                LogHelper.d(TAG, "REQUEST_CALL_RECORD_LOG");
                // Same query-string building as the call-history case; this only results in a GET
                // if setGETMethod was called.
                String temp_url = ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/get/get_record_log.json";
                temp_url += getGETMethodParam();
                url = new URL(temp_url);
            } else if (request == REQUEST_SEARCH_MAP) {
                LogHelper.d(TAG, "REQUEST_SEARCH_MAP");
                // This is the one endpoint that does not use ServerAddress. Every parameter,
                // including any API key, must come from the body map.
                String temp_url = "https://maps.googleapis.com/maps/api/place/textsearch/json";
                temp_url += getGETMethodParam();
                url = new URL(temp_url);
            } else if (request == REQUEST_BRIDGE_CALL_CHECK) {
                LogHelper.d(TAG, "REQUEST_BRIDGE_CALL_CHECK");
                // The pending bridge-call check also carries its parameters in the URL rather than
                // in a body.
                String temp_url = ServerAddress.HTTPS_SERVER_ADDRESS + ":9798" + "/get/get_pending_bridge_call.json";
                temp_url += getGETMethodParam();
                url = new URL(temp_url);
            } else if (request == REQUEST_SAVE_CALL_MEMO) {
                LogHelper.d(TAG, "REQUEST_SAVE_CALL_MEMO");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850" + "/post/saveCallHistoryMemo.json");
            }
        } catch (MalformedURLException e) {
            // The exception is only logged. url keeps its previous value, null on a fresh task, so
            // doInBackground then fails in the generic branch.
            LogHelper.e(TAG, "onPreExecute " + e.getMessage());
        }
    }

    @Override
    protected Integer doInBackground(Void... param) {
        // Return values: the HTTP status on success; -1 connect timeout; -2 socket timeout; -3
        // other I/O error; -4 any other exception; -5 JSON body build failure; -6 POST stream
        // close failure; -7 GET stream close failure.
        int nRet = -1;

        try {
            HttpsURLConnection httpsURLConnection;

            // Filled only when neither strBody nor inputJSON was given.
            JSONObject postDataParams = new JSONObject();

            if (method.equalsIgnoreCase("POST")) {
                String bodyObject;

                // Make string object to custom JSON String
                if (strBody != null) {
                    bodyObject = strBody;
                } else if (inputJSON != null) {
                    bodyObject = inputJSON.toString();
                } else {
                    // Uses putOpt, which skips an entry when its key or value is null. For example
                    // {a=1, b=null} becomes {"a":"1"}. Values are always JSON strings because the
                    // map holds strings.
                    try {
                        for (int i = 0; i < simpleArrayBody.size(); i++) {
                            postDataParams.putOpt(simpleArrayBody.keyAt(i), simpleArrayBody.valueAt(i));
                        }
                    } catch (JSONException e) {
                        LogHelper.e(TAG, "Failed to build JSON body");
                        return -5;
                    }

                    bodyObject = postDataParams.toString();
                }

                // The cast assumes an https URL. Any other scheme throws ClassCastException, which
                // reaches the generic catch as -4.
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setRequestMethod("POST");
                // Request method, timeouts and headers must all be set before getOutputStream,
                // because opening the output stream connects.
                httpsURLConnection.setConnectTimeout(custom_time_out);
                // The read timeout is fixed here, whatever setTimeOut was given.
                httpsURLConnection.setReadTimeout(1 * 60 * 1000); //60초
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = httpsURLConnection.getOutputStream();
                // The body is encoded as UTF-8 bytes to match the JSON content type.
                out.write(bodyObject.getBytes("UTF-8"));
                out.flush();
                out.close();
                // Blocks until the status line arrives, and is subject to the read timeout.
                int result = httpsURLConnection.getResponseCode();
                LogHelper.i(TAG, "POST doInBackground result " + result);

                InputStream in = null;

                // Read response body
                try {
                    // Only status 200 reads the normal stream. Every other code, other 2xx codes
                    // included, reads getErrorStream, which can be null; the body then becomes "".
                    if (result == HttpsURLConnection.HTTP_OK) {
                        in = httpsURLConnection.getInputStream();
                    } else {
                        in = httpsURLConnection.getErrorStream();
                    }
                    responseBody = getString(in);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // Returning from finally here skips the status assignment below, so
                            // the caller sees -6 even though responseBody was already filled.
                            return -6;
                        }
                        // Clean up the connection
                        httpsURLConnection.disconnect();
                    }
                }
                // nRet is assigned only after the body has been read and the stream closed.
                nRet = result;
            } else {
                LogHelper.i(TAG, "doGet url = " + url);

                // No body is sent on this path; any parameters must already be in the URL built in
                // onPreExecute.
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setRequestMethod("GET");
                // Disables response caching so repeated polls, such as the bridge-call check,
                // reach the server each time.
                httpsURLConnection.setUseCaches(false);
                // The GET path always uses the fixed 60-second connect and read timeouts, so
                // setTimeOut has no effect on GET requests.
                httpsURLConnection.setConnectTimeout(HTTP_TIME_OUT);
                httpsURLConnection.setReadTimeout(HTTP_TIME_OUT);

                int result = httpsURLConnection.getResponseCode();
                LogHelper.i(TAG, "GET doInBackground result " + result);
                InputStream in = null;

                // Read response body
                try {
                    // Same stream choice as the POST path: 200 reads the input stream, anything
                    // else reads the error stream.
                    if (result == HttpsURLConnection.HTTP_OK) {
                        in = httpsURLConnection.getInputStream();
                    } else {
                        in = httpsURLConnection.getErrorStream();
                    }
                    responseBody = getString(in);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // As with -6, responseBody may already be set when this is returned.
                            return -7;
                        }
                    }
                }
                // Clean up the connection
                httpsURLConnection.disconnect();
                nRet = result;
            }

        } catch (ConnectTimeoutException e) {
            LogHelper.e(TAG, "Error ConnectTimeoutException " + e.getMessage());
            nRet = -1;
        } catch (SocketTimeoutException e) {
            LogHelper.e(TAG, "Error SocketTimeoutException " + e.getMessage());
            nRet = -2;
        } catch (IOException e) {
            LogHelper.e(TAG, "Error IOException AsyncGetPostJsonHttps " + e.getMessage());
            nRet = -3;
        } catch (Exception e) {
            // Covers runtime failures such as a null url or a failed cast.
            LogHelper.e(TAG, "Error Exception AsyncGetPostJsonHttps " + e.getMessage());
            nRet = -4;
        }

        return nRet;
    }

    /**
     * Runs on the main thread. The integer result is only logged; each handler decides success
     * from the body text alone. Request codes without a branch here, such as user update, SMS
     * confirm, call rejection, peer-connection upload and bug report, get no callback.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        LogHelper.d(TAG, "onPostExecute result = " + result);

        if (request == REQUEST_FIND_CALL_NUMBER_USER) {
            onPostExecute_getUserInfoByPhoneNumber(responseBody);
        } else if (request == REQUEST_CALL_INFO_BY_DIAL) {
            onPostExecute_getCallInfoByDial(responseBody);
        } else if (request == REQUEST_CALL_HISTORY) {
            onPostExecute_getCallHistoryInfo(responseBody);
        } else if (request == REQUEST_CALL_DELETE_HISTORY) {
            onPostExecute_delteCallHistory(responseBody);
        } else if (request == REQUEST_CHECK_SMS_COUNT) {
            onPostExecute_getSMSCount(responseBody);
        } else if (request == REQUEST_CHECK_VIDEO_CALL_AVAILABLE) {
            onPostExecute_checkVideoCallSendAvailable(responseBody);
        } else if (request == REQUEST_GET_GROUP_LIST) {
            onPostExecute_getOrganListInfo(responseBody);
        } else if (request == REQUEST_CALL_RECORD_LOG) {
            onPostExecute_get_record_log(responseBody);
        } else if (request == REQUEST_SEARCH_MAP) {
            onPostExecute_getMapSearchResult(responseBody);
        } else if (request == REQUEST_BRIDGE_CALL_CHECK) {
            onPostExecute_getBridgeCallReceiveCheck(responseBody);
        } else if (request == REQUEST_SAVE_CALL_MEMO) {
            // The memo-save reply goes through the call-history handler, so it reaches the
            // listener set with setCallHistoryInfoCallback as a raw string.
            onPostExecute_getCallHistoryInfo(responseBody);
        }

    }


    /**
     * Reports true only when the reply is an object with code 200 and status exactly "pending".
     * For example {"code":200,"status":"pending"} gives true, and {"code":200,"status":"none"}
     * gives false. A missing code stays -1, so the result is false. A null or non-object body
     * throws, is logged, and still reports false.
     */
    private void onPostExecute_getBridgeCallReceiveCheck(String body) {
        boolean flag = false;
        try {

            JSONObject rootObject = new JSONObject(body);
            LogHelper.d(TAG, "onPostExecute_getBridgeCallReceiveCheck \n" + rootObject.toString(2));
            int code = -1;
            String result = "";

            if (rootObject.has("code"))
                code = rootObject.getInt("code");

            if (rootObject.has("status"))
                result = rootObject.getString("status");

            if (code == 200) {
                if (result.equals("pending")) {
                    flag = true;
                }
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "onPostExecute_getBridgeCallReceiveCheck");
        }
        // The listener is called after the try, so it hears a result even when parsing failed.
        if (bridgeCallReceiveCheckInterface != null)
            bridgeCallReceiveCheckInterface.notifyBridgeCallReceive(flag);
    }

    /**
     * The raw reply is passed through unparsed. It can be null when the request failed, or an
     * error-stream body.
     */
    private void onPostExecute_getMapSearchResult(String body) {

        if (mapSearchInferface != null) {
            LogHelper.d(TAG, "onPostExecute_getMapSearchResult");
            mapSearchInferface.notifyMapSearch(body);
        }

    }

    /**
     * Like the map search, the listener receives the raw reply string, possibly null, and parses
     * it itself.
     */
    private void onPostExecute_get_record_log(String body) {


        if (callRecordLogInterface != null) {
            LogHelper.d(TAG, "onPostExecute_get_record_log");
            callRecordLogInterface.notifyCallRecordLog(body);
        }

    }

    /**
     * Expects a JSON array of objects and keeps each "organ_name" in order; elements without that
     * key are skipped.
     */
    private void onPostExecute_getOrganListInfo(String body) {

        ArrayList<String> tempList = new ArrayList<>();
        try {

            JSONArray rootArray = new JSONArray(body);

            LogHelper.d(TAG, "onPostExecute_getOrganListInfo" + rootArray.toString(2));
            for (int i = 0; i < rootArray.length(); i++) {
                JSONObject userObject = rootArray.getJSONObject(i);
                if (userObject.has("organ_name"))
                    tempList.add(userObject.getString("organ_name"));
            }

        } catch (Exception e) {
            // Names added before a parse error stay in tempList, so the listener may get a partial
            // list.
            LogHelper.e(TAG, "Error onPostExecute_getOrganListInfo " + e.getMessage());
        }

        // The listener always gets a non-null list, which is empty when the body was null or was
        // not an array.
        if (getOrgGroupListInterface != null) {
            getOrgGroupListInterface.notifyGetGroupList(tempList);
        }

    }

    /**
     * Reads only the first array element. The result is true only when its "cnt" equals 1: cnt 1
     * gives true, while cnt 0 or 2 gives false. An empty array makes getJSONObject(0) throw, so
     * the result is false.
     */
    private void onPostExecute_checkVideoCallSendAvailable(String body) {

        boolean flag = false;

        try {

            JSONArray rootArray = new JSONArray(body);
            JSONObject rootObject = rootArray.getJSONObject(0);

            int cnt = 0;

            if (rootObject.has("cnt"))
                cnt = rootObject.getInt("cnt");

            if (cnt == 1) {
                flag = true;
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_checkVideoCallSendAvailable " + e.getMessage());
        }

        if (checkVideoCallSendAvailableInterface != null) {
            checkVideoCallSendAvailableInterface.notifyVideoCallAvailable(flag);
        }


    }

    /**
     * Parses the SMS allowance reply. Missing fields keep their defaults: code -1, a null result,
     * a count of 0 and null strings.
     */
    private void onPostExecute_getSMSCount(String body) {

        try {

            JSONObject rootObject = new JSONObject(body);
            LogHelper.d(TAG, "onPostExecute_getSMSCount " + rootObject.toString(2));

            int code = -1;
            String str_result = null;
            int ability_cnt = 0;
            String destination_num = null;
            String contents = null;


            if (rootObject.has("code")) {
                code = rootObject.getInt("code");
            }

            if (rootObject.has("result")) {
                str_result = rootObject.getString("result");
            }

            if (rootObject.has("usable_duration")) {
                ability_cnt = rootObject.getInt("usable_duration");
            }

            if (rootObject.has("destination_num")) {
                destination_num = rootObject.getString("destination_num");
            }

            if (rootObject.has("contents")) {
                contents = rootObject.getString("contents");
            }

            // The listener is called only on code 200 with result "success", compared
            // case-insensitively. On any other reply, or a parse error, no callback is made at
            // all, so a caller cannot tell failure from no reply.
            if (nativeSmsSendableCntInterface != null) {
                if (code == 200 && "success".equalsIgnoreCase(str_result)) {
                    nativeSmsSendableCntInterface.notifySMSCntInfo(ability_cnt, destination_num, contents);
                }
            }


        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_getSMSCount " + e.getMessage());
        }
    }

    /**
     * Success requires code 200 and result "success", compared case-insensitively. Anything else,
     * including a null body, reports false.
     */
    private void onPostExecute_delteCallHistory(String body) {
        LogHelper.d(TAG, "onPostExecute_delteCallHistory ");

        boolean flag = false;

        try {

            JSONObject rootObject = new JSONObject(body);

            int code = -1;
            String str_result = null;

            if (rootObject.has("code")) {
                code = rootObject.getInt("code");
            }

            if (rootObject.has("result")) {
                str_result = rootObject.getString("result");
            }

            if (code == 200 && "success".equalsIgnoreCase(str_result)) {
                flag = true;
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_delteCallHistory " + e.getMessage());
        }

        if (deleteCallHistoryInterface != null) {
            deleteCallHistoryInterface.notifyCallHistoryDeleted(flag);
        }

    }

    /**
     * Passes the raw body on unparsed; the static getCallHistoryInfo can turn it into a list.
     * Exceptions thrown by the listener are caught and logged here, so they do not escape
     * onPostExecute.
     */
    private void onPostExecute_getCallHistoryInfo(String body) {

        if (callHistoryInfoInterface != null) {
            try {
                callHistoryInfoInterface.notifyCallHistoryInfo(body);
            } catch (Exception e) {
                LogHelper.e(TAG, "Error callHistoryInfoInterface.notifyCallHistoryInfo " + e.getMessage());
            }
        }

    }

    /**
     * Static so a listener can parse the raw body itself. It returns null for an empty array or a
     * body that cannot be parsed as an array. Otherwise it returns a list, which can still be
     * empty when every element is skipped or blocked.
     */
    public static ArrayList<CallHistoryInfo> getCallHistoryInfo(String body) {
        ArrayList<CallHistoryInfo> arrayList = null;

        try {

            JSONArray rootArray = new JSONArray(body);

            if (rootArray.length() > 0) {
                LogHelper.d(TAG, "getCallHistoryInfo SIZE = " + rootArray.length());
                arrayList = new ArrayList<>();
                for (int i = 0; i < rootArray.length(); i++) {
                    try {
                        // Each element is parsed in its own try, so one malformed element is
                        // logged and skipped while the rest are kept.
                        JSONObject userObject = rootArray.getJSONObject(i);

                        if (userObject != null) {
                            CallHistoryInfo tempInfo = new CallHistoryInfo();

                            if (userObject.has("idx")) {
                                tempInfo.idx = userObject.getString("idx");
                                // The server can send the text "null"; each string field is turned
                                // into "" so callers can test for emptiness instead.
                                if (tempInfo.idx.equalsIgnoreCase("null")) {
                                    tempInfo.idx = "";
                                }
                            }

                            if (userObject.has("call_start_time")) {
                                tempInfo.call_start_time = userObject.getString("call_start_time");
                                if (tempInfo.call_start_time.equalsIgnoreCase("null")) {
                                    tempInfo.call_start_time = "";
                                }
                            }

                            if (userObject.has("call_connect_time")) {
                                tempInfo.call_connect_time = userObject.getString("call_connect_time");
                                if (tempInfo.call_connect_time.equalsIgnoreCase("null")) {
                                    tempInfo.call_connect_time = "";
                                }
                            }

                            if (userObject.has("call_end_time")) {
                                tempInfo.call_end_time = userObject.getString("call_end_time");
                                if (tempInfo.call_end_time.equalsIgnoreCase("null")) {
                                    tempInfo.call_end_time = "";
                                }
                            }

                            if (userObject.has("call_type")) {
                                tempInfo.call_type = userObject.getString("call_type");
                                if (tempInfo.call_type.equalsIgnoreCase("null")) {
                                    tempInfo.call_type = "";
                                }
                            }

                            if (userObject.has("local_device_id")) {
                                tempInfo.local_device_id = userObject.getString("local_device_id");
                                if (tempInfo.local_device_id.equalsIgnoreCase("null")) {
                                    tempInfo.local_device_id = "";
                                }
                            }

                            if (userObject.has("remote_device_id")) {
                                tempInfo.remote_device_id = userObject.getString("remote_device_id");
                                if (tempInfo.remote_device_id.equalsIgnoreCase("null")) {
                                    tempInfo.remote_device_id = "";
                                }
                            }

                            if (userObject.has("transferred_device_id")) {
                                tempInfo.transferred_device_id = userObject.getString("transferred_device_id");
                                if (tempInfo.transferred_device_id.equalsIgnoreCase("null")) {
                                    tempInfo.transferred_device_id = "";
                                }
                            }

                            if (userObject.has("call_duration")) {
                                tempInfo.call_duration = userObject.getString("call_duration");
                                if (tempInfo.call_duration.equalsIgnoreCase("null")) {
                                    tempInfo.call_duration = "";
                                }
                            }

                            if (userObject.has("CallerName")) {
                                tempInfo.CallerName = userObject.getString("CallerName");
                                if (tempInfo.CallerName.equalsIgnoreCase("null")) {
                                    tempInfo.CallerName = "";
                                }
                            }

                            if (userObject.has("TransferringName")) {
                                tempInfo.TransferringName = userObject.getString("TransferringName");
                                if (tempInfo.TransferringName.equalsIgnoreCase("null")) {
                                    tempInfo.TransferringName = "";
                                }
                            }

                            if (userObject.has("avatar_url")) {
                                tempInfo.avatar_url = userObject.getString("avatar_url");
                                // This field and memo also guard against a null return before
                                // comparing with "null".
                                if (tempInfo.avatar_url == null || tempInfo.avatar_url.equalsIgnoreCase("null")) {
                                    tempInfo.avatar_url = "";
                                }
                            }

                            if (userObject.has("av_type")) {
                                try {
                                    // A value that is not an integer falls back to 0 instead of
                                    // dropping the whole entry.
                                    tempInfo.av_type = userObject.getInt("av_type");

                                } catch (Exception e) {
                                    tempInfo.av_type = 0;
                                }
                            }

                            if (userObject.has("memo")) {
                                tempInfo.memo = userObject.getString("memo");
                                if (tempInfo.memo == null || tempInfo.memo.equalsIgnoreCase("null")) {
                                    tempInfo.memo = "";
                                }
                            }

                            // Defaults to "0" when the key is absent. Unlike the other fields, a
                            // "null" string from the server is kept as is.
                            tempInfo.call_sequence = "0";
                            if (userObject.has("call_sequence")) {
                                tempInfo.call_sequence = userObject.getString("call_sequence");
                            }

                            // An entry is added only when BlockListHelper has no admin block index
                            // for its remote_device_id, so blocked remote devices never appear in
                            // the list.
                            if (BlockListHelper.getInstance().getAdminBlockIdx(tempInfo.remote_device_id) == null) {
                                arrayList.add(tempInfo);
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error getCallHistoryInfo 1 " + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error getCallHistoryInfo 2 " + e.getMessage());
        }

        return arrayList;
    }

    /**
     * Builds McidInfo entries for the dial lookup. Entries of type "callInfo" with no phone
     * numbers are held aside by userid and added back only if no other entry already lists that
     * userid as a number. The listener receives null for an empty array or on any parse error.
     */
    private void onPostExecute_getCallInfoByDial(String body) {

        ArrayList<McidInfo> arrayList = null;
        // Keyed by userid, so a later number-less entry with the same userid replaces the earlier
        // one.
        SimpleArrayMap<String, McidInfo> notNumInfoHashMap = new SimpleArrayMap<>();
        try {

            JSONArray rootArray = new JSONArray(body);

            if (rootArray.length() > 0) {
                LogHelper.d(TAG, "onPostExecute_getCallInfoByDial SIZE = " + rootArray.length());
                arrayList = new ArrayList<>();
                for (int i = 0; i < rootArray.length(); i++) {
                    JSONObject userObject = rootArray.getJSONObject(i);

                    if (userObject != null) {
                        McidInfo tempInfo = new McidInfo();

                        if (userObject.has("userid")) {
                            tempInfo.userid = userObject.getString("userid");
                            if (tempInfo.userid.equalsIgnoreCase("null")) {
                                tempInfo.userid = "";
                            }
                        }

                        if (userObject.has("username")) {
                            tempInfo.username = userObject.getString("username");
                            if (tempInfo.username.equalsIgnoreCase("null")) {
                                tempInfo.username = "";
                            }
                        }

                        if (userObject.has("company")) {
                            tempInfo.company = userObject.getString("company");
                            if (tempInfo.company.equalsIgnoreCase("null")) {
                                tempInfo.company = "";
                            }
                        }

                        // Each number field adds to its list only when non-empty after "null" is
                        // normalized, so absent, "null" and "" values all leave the list
                        // unchanged.
                        if (userObject.has("mobile")) {
                            String tempStr = userObject.getString("mobile");
                            if (tempStr.equalsIgnoreCase("null")) {
                                tempStr = "";
                            }
                            if (!tempStr.isEmpty()) {
                                tempInfo.number_mobile.add(tempStr);
                            }
                        }

                        if (userObject.has("ext")) {
                            String tempStr = userObject.getString("ext");
                            if (tempStr.equalsIgnoreCase("null")) {
                                tempStr = "";
                            }
                            if (!tempStr.isEmpty()) {
                                // "ext" fills number_work and "voip" fills number_home; the names
                                // differ from the JSON keys.
                                tempInfo.number_work.add(tempStr);
                            }
                        }

                        if (userObject.has("voip")) {
                            String tempStr = userObject.getString("voip");
                            if (tempStr.equalsIgnoreCase("null")) {
                                tempStr = "";
                            }
                            if (!tempStr.isEmpty()) {
                                tempInfo.number_home.add(tempStr);
                            }
                        }

                        if (userObject.has("fax")) {
                            String tempStr = userObject.getString("fax");
                            if (tempStr.equalsIgnoreCase("null")) {
                                tempStr = "";
                            }
                            if (!tempStr.isEmpty()) {
                                tempInfo.number_fax.add(tempStr);
                            }
                        }

                        if (userObject.has("etc")) {
                            String tempStr = userObject.getString("etc");
                            if (tempStr.equalsIgnoreCase("null")) {
                                tempStr = "";
                            }
                            if (!tempStr.isEmpty()) {
                                tempInfo.number_other.add(tempStr);
                            }
                        }

                        if (userObject.has("grade")) {
                            tempInfo.grade = userObject.getString("grade");
                            if (tempInfo.grade.equalsIgnoreCase("null")) {
                                tempInfo.grade = "";
                            }
                        }

                        if (userObject.has("types")) {
                            tempInfo.types = userObject.getString("types");
                            if (tempInfo.types.equalsIgnoreCase("null")) {
                                tempInfo.types = "";
                            }
                        }

                        if (userObject.has("avatar_url")) {
                            tempInfo.avatar_url = userObject.getString("avatar_url");
                            if (tempInfo.avatar_url == null || tempInfo.avatar_url.equalsIgnoreCase("null")) {
                                tempInfo.avatar_url = "";
                            }
                        }

                        // Entries of any other type are always kept, even with no numbers.
                        if (tempInfo.types.equalsIgnoreCase("callInfo")) {
                            // check 모든 값이 없다면
                            if (ContactUtil.checkAllNumberEmpty(tempInfo)) {
                                notNumInfoHashMap.put(tempInfo.userid, tempInfo);
                            } else {
                                arrayList.add(tempInfo);
                            }
                        } else {
                            arrayList.add(tempInfo);
                        }

                    }

                }

            }

        } catch (Exception e) {
            // A single bad element aborts the whole parse here, unlike getCallHistoryInfo, and
            // discards entries already built.
            LogHelper.e(TAG, "Error onPostExecute_getCallInfoByDial " + e.getMessage());
            arrayList = null;
        }

        // 모든 번호 값이 없어서 제외한 list 가 있을경우
        if (arrayList != null && notNumInfoHashMap.size() > 0) {
            // Held entries are checked in map order, and each one is compared only against entries
            // in arrayList. For example, if "1001" is a number of a kept entry, the held entry
            // with userid "1001" is dropped as a duplicate.
            for (int i = 0; i < notNumInfoHashMap.size(); i++) {
                String userId = notNumInfoHashMap.keyAt(i);
                boolean isExist = false;

                for (int j = 0; j < arrayList.size(); j++) {
                    // The userid is passed as the number to look up. A match means another entry
                    // already represents this user by that number.
                    if (ContactUtil.findNumberTypeByNumber(arrayList.get(j), userId) != null) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    arrayList.add(notNumInfoHashMap.valueAt(i));
                }

            }
        }


        try {
            // The listener may receive null, as well as a list; its exceptions are caught so they
            // do not escape onPostExecute.
            if (findDialCallUserInfoInterface != null) {
                findDialCallUserInfoInterface.notifyFindDialCallUser(arrayList);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error findDialCallUserInfoInterface.notifyFindDialCallUser " + e.getMessage());
        }

    }

    /**
     * Builds at most one ContactsInfo from the reply. An empty array, a null body or a parse error
     * gives null.
     */
    private void onPostExecute_getUserInfoByPhoneNumber(String body) {

        LogHelper.d(TAG, "onPostExecute_getUserInfoByPhoneNumber");
        ContactsInfo contactsInfo = null;

        try {

            JSONArray rootArray = new JSONArray(body);
            if (rootArray.length() > 0) {

                ContactsInfo tempInfo = new ContactsInfo();
                // All elements are merged into the same object, so later elements overwrite
                // earlier fields while absent keys keep earlier values. For example
                // [{"userid":"A","username":"X"},{"userid":"B"}] yields userid "B" with username
                // "X". String values are not normalized here, so "null" is kept.
                for (int i = 0; i < rootArray.length(); i++) {

                    JSONObject userObject = rootArray.getJSONObject(i);

                    if (userObject.has("userid")) {
                        tempInfo.userid = userObject.getString("userid");
                    }

                    if (userObject.has("username")) {
                        tempInfo.username = userObject.getString("username");
                    }

                    if (userObject.has("company")) {
                        tempInfo.company = userObject.getString("company");
                    }

                    if (userObject.has("grade")) {
                        tempInfo.grade = userObject.getString("grade");
                    }

                    if (userObject.has("avatar_url")) {
                        tempInfo.avatar_url = userObject.getString("avatar_url");
                    }

                }
                // Assigned only after the loop completes, so a parse error part-way leaves
                // contactsInfo null.
                contactsInfo = tempInfo;

            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_getUserInfoByPhoneNumber " + e.getMessage());
        }

        try {
            if (findCallUserInfoInterface != null) {
                findCallUserInfoInterface.notifyFindCallUser(contactsInfo);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error findCallUserInfoInterface.notifyFindCallUser " + e.getMessage());
        }

    }

    /**
     * Maps one JSON object to an OrgUserInfo, returning null when a field read throws. Only grade
     * and avatar_url turn the text "null" into "".
     */
    private OrgUserInfo getUserInfoFromJSON(JSONObject userObject) {

        OrgUserInfo tempInfo = new OrgUserInfo();

        try {
            if (userObject.has("idx")) {
                tempInfo.idx = userObject.getString("idx");
            }

            if (userObject.has("userid")) {
                tempInfo.userid = userObject.getString("userid");
            }

            if (userObject.has("username")) {
                tempInfo.username = userObject.getString("username");
            }

            if (userObject.has("groups")) {
                tempInfo.groups = userObject.getString("groups");
            }

            if (userObject.has("company")) {
                tempInfo.company = userObject.getString("company");
            }

            if (userObject.has("orders")) {
                tempInfo.orders = userObject.getString("orders");
            }

            if (userObject.has("ext")) {
                tempInfo.ext = userObject.getString("ext");
            }

            if (userObject.has("mobile")) {
                tempInfo.mobile = userObject.getString("mobile");
            }

            if (userObject.has("voip")) {
                tempInfo.voip = userObject.getString("voip");
            }

            if (userObject.has("grade")) {
                tempInfo.grade = userObject.getString("grade");
                if (tempInfo.grade.equalsIgnoreCase("null")) {
                    tempInfo.grade = "";
                }
            }

            if (userObject.has("description")) {
                tempInfo.description = userObject.getString("description");
            }

            if (userObject.has("favorite_yn")) {
                tempInfo.favorite_yn = userObject.getString("favorite_yn");
            }

            if (userObject.has("avatar_url")) {
                tempInfo.avatar_url = userObject.getString("avatar_url");
                if (tempInfo.avatar_url.equalsIgnoreCase("null")) {
                    tempInfo.avatar_url = "";
                }
            }

            return tempInfo;

        } catch (Exception e) {
            LogHelper.e(TAG, "Error getUserInfoFromJSON " + e.getMessage());
        }

        return null;
    }


    /**
     * The listener receives a success flag and a FirebaseTokenManager.
     */
    public interface NewTokenRequestInterface {
        void notifyNewToken(boolean flag, FirebaseTokenManager tokenManager);
    }

    /**
     * Receives null when no user was found or the reply could not be parsed.
     */
    public interface FindCallUserInfoInterface {
        void notifyFindCallUser(ContactsInfo contactsInfo);
    }

    /**
     * The list can be null, and number-less "callInfo" entries may appear at its end.
     */
    public interface FindDialCallUserInfoInterface {
        void notifyFindDialCallUser(ArrayList<McidInfo> arrayList);
    }

    /**
     * The body is the raw reply, also used for memo saves; it can be null or an error-stream body.
     */
    public interface GetCallHistoryInfoInterface {
        void notifyCallHistoryInfo(String body);
    }

    public interface DeleteCallHistoryInterface {
        void notifyCallHistoryDeleted(boolean flag);
    }

    /**
     * leave_duration carries the reply's "usable_duration"; this is called only on a successful
     * reply.
     */
    public interface NativeSmsSendableCntInterface {
        void notifySMSCntInfo(int leave_duration, String destination_num, String contents);
    }

    public interface CheckVideoCallSendAvailableInterface {
        void notifyVideoCallAvailable(boolean flag);
    }

    /**
     * The list is never null but may be empty or partial.
     */
    public interface GetOrgGroupListInterface {
        void notifyGetGroupList(ArrayList<String> arrayList);
    }

    public interface GetGroupUserListInterface {
        void notifyGetGroupUserList(ArrayList<OrgUserInfo> arrayList);
    }

    public interface UserSearchInterface {
        void userSearchListUpdate(ArrayList<OrgUserInfo> userList);
    }

    /**
     * The string is the raw reply of the record-log request.
     */
    public interface CallRecordLogInterface {
        void notifyCallRecordLog(String json);
    }


    /**
     * The string is the raw place-search reply, passed on unparsed.
     */
    public interface MapSearchInferface {
        void notifyMapSearch(String json);
    }

    /**
     * The flag is true only when the server reports code 200 with status "pending".
     */
    public interface BridgeCallReceiveCheckInterface {
        void notifyBridgeCallReceive(boolean flag);
    }
}
