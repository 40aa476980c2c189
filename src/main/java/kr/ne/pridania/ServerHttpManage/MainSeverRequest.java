/*
 * Runs one HTTPS call to the application server per instance and passes the parsed answer to a
 * listener the caller registers. The constructor stores a request code and one body source. The
 * caller then registers the matching listener and, for query-string requests, calls setGETMethod,
 * all before execute. On the main thread, onPreExecute picks the URL from the request code. On the
 * worker thread, doInBackground sends a JSON POST or a GET and keeps the status and body text,
 * returning negative local codes on failure. Back on the main thread, onPostExecute turns a
 * negative code into a {"code":n} body and dispatches it to one parser per request code. The login
 * parser also fills a CompanyMeta and stores outbound limit settings in the local database.
 */
package kr.ne.pridania.ServerHttpManage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.collection.SimpleArrayMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;
import kr.ne.pridania.db.bean.OutBoundLimitInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is single-use, as with any AsyncTask: request, body and listeners are fixed before
 * execute, and the Integer result is either an HTTP status or a negative local error code.
 */
public class MainSeverRequest extends AsyncTask<Void,Void,Integer> {

    private static final String TAG = "MainSeverRequest";
    /**
     * Used only by getLogInInfo, to reach the local database when storing outbound limit settings.
     */
    private Context context = null;
    /**
     * Selects both the endpoint in onPreExecute and the response parser in onPostExecute, so a
     * code must have a branch in both places to produce a callback.
     */
    private int request = 0;//작업명령
    /**
     * Used as both connect and read timeout.
     */
    private static final int HTTP_TIME_OUT = 60 * 1000; //60초

    /**
     * Set only in onPreExecute. A request code with no branch there, or a malformed address,
     * leaves it null; doInBackground then fails on openConnection and returns -4.
     */
    private URL url = null;

    //POST
    private SimpleArrayMap<String, String> simpleArrayBody = new SimpleArrayMap<String, String>();
    /**
     * POST body sources, in priority order: strBody, then inputJSON, then simpleArrayBody turned
     * into a flat JSON object. Each constructor fills only one of them.
     */
    private JSONObject inputJSON;
    private String strBody = null;

    //GET
    private String method = "POST";

    //RESPONSE
    private String responseBody;


    /**
     * Request codes chosen by the caller. Each maps to one endpoint in onPreExecute and one parser
     * in onPostExecute; REQUEST_FIND_USER_ID and REQUEST_FIND_USER_PW share a parser.
     */
    public static final int REQUEST_LOGIN = 1000;                   //로그인
    public static final int REQUEST_CALL_CHECK = 1001;              //착신여부 체크
    public static final int REQUEST_LOGOUT = 1002;                  //로그 아웃
    public static final int REQUEST_CONVERT_IP6_IP4 = 1003;         //IPv6->IPv4 변환
    public static final int REQUEST_SITE_META = 1004;               //회원 등록 메타 정보 조회
    public static final int REQUEST_GET_MENU_CONTENTS = 1005;      //회원 등록 안내를 위한 고객센터 번호 조회
    public static final int REQUEST_LOGIN_DEBUG = 1006;             //로그인 확장 버전
    public static final int REQUEST_FIND_USER_ID = 1007;            //UserID 찾기(회원가입, 비밀번호 찾기시 email)
    public static final int REQUEST_FIND_USER_PW = 1008;            //UserPW 찾기 
    public static final int REQUEST_GET_ADMIN_MSG = 1009;           //랜딩시 공지사항 요청.
    public static final int REQUEST_BRIDGE_SMS_AUTH = 1010;         //Bridge 사용자 sms 인증 요청.
    public static final int REQUEST_CONFIRM_BRIDGE_SMS_AUTH = 1011; //음성 수신 받은 사용자가 보유 번호 검증 처리.
    public static final int REQUEST_SET_BRIDGE_AUTH = 1012;         //음성수신으로 받은 사용자의 sms 인증 완료 처리.

    /**
     * Filled in doInBackground for login requests with the resolved address of the response's
     * "domain", then read by getLogInInfo on the main thread. It stays empty if the response has
     * no domain.
     */
    private String mHostIP = "";
    /**
     * A null map keeps the empty default, so both POST body building and query-string building see
     * zero entries instead of failing.
     */
    public MainSeverRequest(Context context, int request, SimpleArrayMap<String, String> simpleArrayBody){
        this.context = context;
        this.request = request;

        if(simpleArrayBody != null) {
            this.simpleArrayBody = simpleArrayBody;
        }
    }
    /**
     * Takes a ready-made POST body that is sent as-is, ahead of any JSON or map body. A null
     * argument leaves strBody null, so the empty map is used instead.
     */
    public MainSeverRequest(Context context, int request, String strBody){
        this.context = context;
        this.request = request;

        if(strBody != null) {
            this.strBody = strBody;
        }
    }
    /**
     * The JSON object is serialized with toString in doInBackground, so changes made to it before
     * then are included in the request.
     */
    public MainSeverRequest(Context context, int request, JSONObject inputJSON){
        this.context = context;
        this.request = request;

        if(inputJSON != null) {
            this.inputJSON = inputJSON;
        }
    }

    /**
     * Each listener field below is optional. When it is null, the matching parser still runs, but
     * its result is discarded.
     */
    private LoginInterface loginInterface = null;
    /**
     * Called on the main thread. The Bundle always carries an int "code": the server code, -7800
     * when login fields could not be read, or -7801 when the body was not JSON. result is true
     * only for code 200 with result "OK" and a complete field read.
     */
    public interface LoginInterface {
        public void notifyLogin(Bundle obj, CompanyMeta meta, boolean result);
    }
    public void setLoginInterface(LoginInterface loginInterface){
        this.loginInterface = loginInterface;
    }

    /**
     * Receives whatever of "code", "response" and "from" the server sent. Unlike the other
     * listeners, it is not called when the body fails to parse as JSON.
     */
    private CallReceiveCheckInterface callReceiveCheckInterface = null;
    public interface CallReceiveCheckInterface {
        public void notifyCallReceive(Bundle obj);
    }
    public void setCallReceiveInterface(CallReceiveCheckInterface callReceiveCheckInterface){
        this.callReceiveCheckInterface = callReceiveCheckInterface;
    }

    private LogOutInterface logOutInterface = null;
    public interface LogOutInterface {
        public void notifyLogout(boolean result);
    }
    public void setLogoutInterface(LogOutInterface logOutInterface){
        this.logOutInterface = logOutInterface;
    }

    /**
     * The Bundle holds "ipv4" only when result is true.
     */
    private IPv4Interface iPv4Interface = null;
    public interface IPv4Interface {
        public void notifyIPv4(Bundle obj, boolean result);
    }
    public void setIPv6ToIPv4Interface(IPv4Interface iPv4Interface){
        this.iPv4Interface = iPv4Interface;
    }

    private SiteMetaInterface siteMetaInterface = null;
    public interface SiteMetaInterface {
        public void notifySiteMeta(Bundle obj, boolean result);
    }

    /**
     * Both arguments are null when the matching keys are absent. The listener is not called at all
     * when the body is not JSON.
     */
    private MenuContentsInterface menuContentsInterface = null;
    public interface MenuContentsInterface {
        public void notifyMenuContents(String menuContents, String result);
    }

    public void setSiteMetaInterface(SiteMetaInterface siteMetaInterface){
        this.siteMetaInterface = siteMetaInterface;
    }

    public void setMenuContentsInterface(MenuContentsInterface menuContentsInterface){
        this.menuContentsInterface = menuContentsInterface;
    }

    /**
     * Switches doInBackground to GET. Without this call, requests whose URL already carries a
     * query string are still sent as POST with a JSON body built from the same map.
     */
    public void setGETMethod(){
        method = "GET";
    }

    /**
     * Receives the raw "code" field, a negative local error code, or -1 when the body has no code
     * or cannot be parsed.
     */
    private FindUserIdPwInterface findUserIdInterface = null;
    public interface FindUserIdPwInterface {
        public void notifyFindUserIdPw(int code);
    }

    public void setFindUserIdInterface(FindUserIdPwInterface findUserIdInterface) {
        this.findUserIdInterface = findUserIdInterface;
    }

    private GetAdminMsgInterface getAdminMsgInterface = null;
    public interface GetAdminMsgInterface {
        public void notifyAdminMsg(String msg);
    }
    public void setAdminMsgInterface(GetAdminMsgInterface getAdminMsgInterface){
        this.getAdminMsgInterface = getAdminMsgInterface;
    }

    //Bridge 사용자 인증관련

    private BridgeAuthInterface bridgeAuthInterface = null;
    /**
     * number is the "verify_number" only for the SMS authorization request; the confirm and set
     * calls always pass an empty string.
     */
    public interface BridgeAuthInterface {
        public void notifyBridgeAuth(boolean result, String number);
    }

    public void setBridgeAuthInterface(BridgeAuthInterface bridgeAuthInterface){
        this.bridgeAuthInterface = bridgeAuthInterface;
    }


    /**
     * Builds the query string from the map in insertion order, joining pairs with '&' and no
     * separator after the last one. For example, {a=1, b=2} gives "?a=1&b=2" and an empty map
     * gives "?". Keys and values are concatenated exactly as given.
     */
    private String getGETMethodParam() {
        String getParam = "";

        getParam += "?";

        for (int i = 0; i < simpleArrayBody.size(); i++) {
            getParam += simpleArrayBody.keyAt(i) + "=" + simpleArrayBody.valueAt(i);

            if (i != simpleArrayBody.size() - 1) {
                getParam += "&";
            }
        }

        return getParam;
    }

    /**
     * Reads the whole stream with the platform default charset, joining lines with '\n'. A null
     * stream, which getErrorStream can return, yields "" instead of throwing.
     */
    private String getString(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;

        // readLine drops line terminators, so "\r\n" endings come back as '\n'. The loop appends a
        // newline after every line, including the last.
        do {
            line = reader.readLine();
            if(line != null) {
                sb.append(line).append('\n');
            }
        } while (line != null);
        // Removes the final newline appended by the loop, so "a\nb" read from the stream comes
        // back as "a\nb" and not "a\nb\n".
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }


    /**
     * Runs on the main thread before doInBackground and only builds the URL; no network access
     * happens here. A MalformedURLException is logged and leaves url null.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // Endpoints are spread over several ports of the same HTTPS host. The query-string
            // branches read simpleArrayBody, while POST branches leave it for doInBackground to
            // turn into the body.
            if (request == REQUEST_LOGIN) {//로그인
                LogHelper.d(TAG, "REQUEST_LOGIN");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9798" + "/post/sign_in.json");

            } else if (request == REQUEST_LOGIN_DEBUG) {//로그인 확장 버전
                LogHelper.d(TAG, "REQUEST_LOGIN_DEBUG");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9798" + "/post/sign_in_for_ext.json");

            } else if (request == REQUEST_CALL_CHECK) {//수신상태 요청
                LogHelper.d(TAG, "REQUEST_CALL_CHECK");
                String serverURL = ServerAddress.HTTPS_SERVER_ADDRESS+":9798" + "/get/get_pending_call.json";
                // Values are appended unescaped, so callers must supply map entries that are
                // already URL-safe.
                String getParam = getGETMethodParam();
                url = new URL(serverURL + getParam);

            } else if (request == REQUEST_LOGOUT) {//로그 아웃
                LogHelper.d(TAG, "REQUEST_LOGOUT");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9798" + "/post/sign_out.json");

            } else if (request == REQUEST_CONVERT_IP6_IP4) {//IPv6->IPv4 변환
                LogHelper.d(TAG, "REQUEST_CONVERT_IP6_IP4");
                String serverURL = ServerAddress.HTTPS_SERVER_ADDRESS+":9850" + "/get/get_ipv4.json";
                String getParam = getGETMethodParam();
                url = new URL(serverURL + getParam);

            } else if (request == REQUEST_SITE_META) {//회원 등록 메타 정보 조회
                LogHelper.d(TAG, "REQUEST_SITE_META");

                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9798" + "/get/get_site_meta.json");

            } else if (request == REQUEST_GET_MENU_CONTENTS) {//회원 등록 안내를 위한 고객센터 번호 조회
                String serverURL = ServerAddress.HTTPS_SERVER_ADDRESS+":9850" + "/get/get_menu_contents_value.json";
                String getParam = getGETMethodParam();
                url = new URL(serverURL + getParam);
            } else if (request == REQUEST_FIND_USER_ID) {//UserID 찾기
                LogHelper.d(TAG, "REQUEST_FIND_USER_ID");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9850" + "/post/query_user_id.json");
            } else if (request == REQUEST_FIND_USER_PW) {//UserPW 찾기
                LogHelper.d(TAG, "REQUEST_FIND_USER_PW");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9850" + "/post/get_temporary_password.json");
            } else if (request == REQUEST_GET_ADMIN_MSG) {
                LogHelper.d(TAG, "REQUEST_GET_ADMIN_MSG");
                String serverURL = ServerAddress.HTTPS_SERVER_ADDRESS+":9850" + "/get_admin_message";
                String getParam = getGETMethodParam();
                url = new URL(serverURL + getParam);

            } else if (request == REQUEST_BRIDGE_SMS_AUTH){
                LogHelper.d(TAG, "REQUEST_BRIDGE_SMS_AUTH");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9808" + "/request_bridge_authorize.json");

            } else if (request == REQUEST_CONFIRM_BRIDGE_SMS_AUTH){
                LogHelper.d(TAG, "REQUEST_CONFIRM_BRIDGE_SMS_AUTH");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9808" + "/confirm_bridge_authorize.json");

            } else if (request == REQUEST_SET_BRIDGE_AUTH){
                LogHelper.d(TAG, "REQUEST_SET_BRIDGE_AUTH");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS+":9808" + "/set_bridge_authroize.json");
            }
        }catch (MalformedURLException e) {
            LogHelper.e(TAG, "onPreExecute " + e.getMessage());
        }

    }

    /**
     * Runs on a worker thread. A non-negative result is the HTTP status from getResponseCode;
     * negative values are local codes: -32 body build, -33/-53 I/O in POST/GET, -34/-54 other
     * POST/GET failures, -35/-55 stream close failures, -3/-4 failures outside those blocks.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        // Stays -1 only if no status is read, which the branches below do not allow without
        // returning earlier.
        int result = -1;

        try {
            JSONObject bodyJSON = new JSONObject();
            String body = null;


            // Any value other than "POST", in any case, falls through to the GET branch.
            if (method.equalsIgnoreCase("POST")) {
                // The cast requires an https URL. A null url or a non-HTTPS connection throws
                // outside the inner try, so the outer catch returns -4.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                InputStream stream = null;
                try {
                    // Precedence matters: a non-null strBody wins even if inputJSON or map entries
                    // were also supplied.
                    if (strBody != null) {
                        body = strBody;
                    } else if(inputJSON != null){
                        body = inputJSON.toString();
                    } else {
                        try {
                            // putOpt skips null keys and null values, so map entries holding null
                            // are left out of the JSON body rather than written as JSON null.
                            for (int i = 0; i < simpleArrayBody.size(); i++) {
                                bodyJSON.putOpt(simpleArrayBody.keyAt(i), simpleArrayBody.valueAt(i));
                            }
                        } catch (JSONException e) {
                            LogHelper.e(TAG, "-32 Failed to build JSON body");
                            return -32;
                        }
                        body = bodyJSON.toString();
                    }

                    // setDoOutput must come before getOutputStream, and all request properties
                    // must be set before the output stream opens the connection.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");

                    conn.setConnectTimeout(HTTP_TIME_OUT);
                    conn.setReadTimeout(HTTP_TIME_OUT);

                    conn.setRequestProperty("Content-Type", "application/json");

                    // The body is written as UTF-8 to match the JSON content type. The stream is
                    // closed before getResponseCode so the request is complete when the status is
                    // read.
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    // Any status, including 4xx and 5xx, is returned unchanged. Only exceptions
                    // produce negative codes.
                    result = conn.getResponseCode();

                    // Non-200 answers are read from the error stream, so a server JSON error body
                    // still reaches the parser with its own code field. For example, a 500 with
                    // {"code":500} gives result 500 and that body.
                    if (result == HttpURLConnection.HTTP_OK) {
                        stream = conn.getInputStream();
                    } else {
                        stream = conn.getErrorStream();
                    }

                    // A read timeout or connection failure from the calls above throws IOException
                    // and ends in -33, with responseBody left unchanged.
                    responseBody = getString(stream);

                } catch (IOException e) {
                    LogHelper.e(TAG, "-33 Error POST IOException " + e.getMessage());
                    return -33;
                } catch (Exception e) {
                    LogHelper.e(TAG, "-34 Error POST Exception " + e.getMessage());
                    return -34;
                } finally {
                    // Closes the stream and releases the connection on every exit from the try,
                    // including the early -32/-33/-34 returns.
                    if (stream != null) {
                        try {
                            stream.close();
                            conn.disconnect();
                        } catch (IOException e) {
                            LogHelper.e(TAG, "-35 Error POST IOException " + e.getMessage());
                            return -35;
                        }
                    }
                    if (conn != null) {//연결 종료
                        conn.disconnect();
                    }
                }

                // The host name from the login answer is resolved here because DNS lookup is
                // network I/O and cannot run in getLogInInfo, which runs on the main thread. If
                // the body is not JSON or the name does not resolve, the outer catch returns -3 or
                // -4 even though the HTTP status was 200.
                if(request == REQUEST_LOGIN || request == REQUEST_LOGIN_DEBUG) {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    if(jsonResponse.has("domain")) {
                        InetAddress addr = InetAddress.getByName(jsonResponse.getString("domain"));
                        mHostIP = addr.getHostAddress();
                        LogHelper.e(TAG, "addr.getHostAddress() = " + mHostIP);
                    }
                }

            } else {//GET
                // Same HTTPS cast as the POST branch, so a null url or non-HTTPS URL is caught by
                // the outer handler as -4.
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                InputStream stream = null;
                try {
                    LogHelper.i(TAG, "doGet url = " + url);
                    conn.setRequestMethod("GET");
                    // Turns off HTTP caching so repeated polls such as the call-status check
                    // always reach the server.
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(HTTP_TIME_OUT);
                    conn.setReadTimeout(HTTP_TIME_OUT);

                    // Unlike POST, no body is written; getResponseCode itself opens the connection
                    // and sends the request.
                    result = conn.getResponseCode();
                    LogHelper.i(TAG, "GET doInBackground result " + result);

                    // As in POST, non-200 answers are read from the error stream so the parser can
                    // still read a server error body.
                    if (result == HttpURLConnection.HTTP_OK) {
                        stream = conn.getInputStream();
                    } else {
                        stream = conn.getErrorStream();
                    }

                    responseBody = getString(stream);
                } catch (IOException e) {
                    LogHelper.e(TAG, "-53 Error GET IOException " + e.getMessage());
                    return -53;
                } catch (Exception e) {
                    LogHelper.e(TAG, "-54 Error GET Exception " + e.getMessage());
                    return -54;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            LogHelper.e(TAG, "-55 Error GET IOException " + e.getMessage());
                            return -55;
                        }
                    }
                    if (conn != null) {//연결 종료
                        conn.disconnect();
                    }
                }
            }

        } catch (IOException e) {
            // Reached for failures outside the inner try blocks, such as openConnection or the
            // login host lookup.
            LogHelper.e(TAG, "-3 Error IOException " + e.getMessage());
            return -3;
        } catch (Exception e) {
            LogHelper.e(TAG, "-4 Error Exception " + e.getMessage());
            return -4;
        }
        // Only reached when neither branch returned early, so the value is the HTTP status read
        // above.
        return result;
    }

    /**
     * Runs on the main thread after doInBackground. A negative result first replaces responseBody
     * with {"code":result}, then the handler for the request code runs either way, so listeners
     * are told about local failures too.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // HTTP statuses are never negative, so the sign alone separates local errors from server
        // answers. A 404 stays 404 and its error-stream body is parsed as is.
        if(result < 0) {//error code
            LogHelper.d(TAG, "MainSeverRequest onPostExecute result = " + result);
            makeLocalErrorMessage(result);
        }

        // A request code with no branch here runs no handler, so no listener is called.
        if (request == REQUEST_LOGIN|| request == REQUEST_LOGIN_DEBUG) {//setLogin
            this.onPostExecute_setLogin(responseBody);
        } else if (request == REQUEST_CALL_CHECK) {//getCallStatus
            this.onPostExecute_getCallStatus(responseBody);
        } else if (request == REQUEST_LOGOUT) {//setLogOut
            this.onPostExecute_setLogOut(responseBody);
        } else if (request == REQUEST_CONVERT_IP6_IP4) {//getIPv4
            this.onPostExecute_getIPv4(responseBody);
        } else if (request == REQUEST_SITE_META) {//getSiteMeta
            this.onPostExecute_getSiteMeta(responseBody);
        } else if (request == REQUEST_GET_MENU_CONTENTS) {//getMenuContents
            onPostExecute_getMenuContents(responseBody);
        } else if (request == REQUEST_FIND_USER_ID) {//FindUserID
            onPostExecute_findUserIdPw(responseBody);
        } else if (request == REQUEST_FIND_USER_PW) {//FindUserPW
            onPostExecute_findUserIdPw(responseBody);
        } else if (request == REQUEST_GET_ADMIN_MSG) { //랜딩시 공지사항 조회
            onPostExecute_getAdminMessage(responseBody);
        } else if (request == REQUEST_BRIDGE_SMS_AUTH) {//Bridge 사용자 sms 인증 요청 응답
            onPostExecute_requestBridgeSmsAuth(responseBody);
        } else if (request == REQUEST_CONFIRM_BRIDGE_SMS_AUTH) {//Bridge 사용자 검증 요청 응답
            onPostExecute_confirmBridgeSmsAuth(responseBody);
        } else if (request == REQUEST_SET_BRIDGE_AUTH){//Bridge 사용자 인증 완료 처리 응답.
            onPostExecute_setBridgeAuth(responseBody);
        }
    }

    /**
     * Success needs both code 200 and result "Ok" in any case. A missing key keeps the default -1
     * or "", so the answer counts as a failure. A local error body such as {"code":-33} fails the
     * code check.
     */
    private void onPostExecute_setBridgeAuth(String response){
        boolean result = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            LogHelper.d(TAG, "onPostExecute_setBridgeAuth " + "\n" + jsonResponse.toString(2));

            int code = -1;
            if (jsonResponse.has("code")) {
                code = jsonResponse.getInt("code");
            }

            String strResult = "";
            if(jsonResponse.has("result")){
                strResult = jsonResponse.getString("result");
            }

            // Example: {"code":200,"result":"OK"} gives true; {"code":200,"result":"fail"} or
            // {"result":"Ok"} give false.
            if(code == 200){
                if (strResult.equalsIgnoreCase("Ok")) {
                    result = true;
                }
            }
        }catch(Exception e){
            LogHelper.e(TAG, "error onPostExecute_setBridgeAuth " + e.getMessage());
        }

        if(bridgeAuthInterface != null){
            bridgeAuthInterface.notifyBridgeAuth(result, "");
        }
    }

    /**
     * Applies the same code-200 and result "Ok" test as the set step and reports through the same
     * bridge listener, so a listener shared by both steps cannot tell them apart by its arguments.
     */
    private void onPostExecute_confirmBridgeSmsAuth(String response){
        boolean result = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            LogHelper.d(TAG, "onPostExecute_confirmBridgeSmsAuth " + "\n" + jsonResponse.toString(2));

            int code = -1;
            if (jsonResponse.has("code")) {
                code = jsonResponse.getInt("code");
            }

            String strResult = "";
            if(jsonResponse.has("result")){
                strResult = jsonResponse.getString("result");
            }

            if(code == 200){
                if (strResult.equalsIgnoreCase("Ok")) {
                    result = true;
                }
            }
        }catch(Exception e){
            LogHelper.e(TAG, "error onPostExecute_requestBridgeSmsAuth " + e.getMessage());
        }

        if(bridgeAuthInterface != null){
            bridgeAuthInterface.notifyBridgeAuth(result, "");
        }
    }

    /**
     * Succeeds only with code 200, result "Ok" and a non-empty "verify_number". The number is
     * passed to the listener even when the result is false, so callers should check result first.
     */
    private void onPostExecute_requestBridgeSmsAuth(String response){
        boolean result = false;
        String number = "";

        try {
            JSONObject jsonResponse = new JSONObject(response);

            int code = -1;
            if (jsonResponse.has("code")) {
                code = jsonResponse.getInt("code");
            }

            String strResult = "";
            if(jsonResponse.has("result")){
                strResult = jsonResponse.getString("result");
            }

            // getString turns a JSON null value into the text "null", which is non-empty and so
            // passes the check on the next lines.
            if(jsonResponse.has("verify_number")){
                number = jsonResponse.getString("verify_number");
            }

            if(code == 200) {
                if (strResult.equalsIgnoreCase("Ok") && !number.isEmpty()) {
                    result = true;
                }
            }

        }catch(Exception e){
            LogHelper.e(TAG, "error onPostExecute_requestBridgeSmsAuth " + e.getMessage());
        }

        if(bridgeAuthInterface != null){
            bridgeAuthInterface.notifyBridgeAuth(result, number);
        }
    }

    /**
     * Expects a JSON array whose first element is an object, or the text of one, with a "message"
     * field. An empty array, a plain object or a local error body throws, and the listener then
     * gets "".
     */
    private void onPostExecute_getAdminMessage(String response) {
        String notice = "";

        try {
            JSONArray responseArray = new JSONArray(response);

            // getString on an object element returns its JSON text, which is parsed again here, so
            // both object elements and string-encoded objects work.
            JSONObject element = new JSONObject(responseArray.getString(0));
            if(element.has("message")) {
                notice = element.getString("message");
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_getAdminMessage " + e.getMessage());
        }
        if(getAdminMsgInterface != null)
            getAdminMsgInterface.notifyAdminMsg(notice);

    }

    /**
     * Shared by the user ID and password lookups. Only the numeric "code" is passed on; other
     * fields are ignored.
     */
    private void onPostExecute_findUserIdPw(String response){
        int code = -1;

        try {
            JSONObject jsonResponse = new JSONObject(response);

            // getInt also accepts numeric strings such as "200". A non-numeric code throws, and
            // the listener then gets -1.
            if(jsonResponse.has("code"))
                code = jsonResponse.getInt("code");

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_findUserId " + e.getMessage());
        }

        if(findUserIdInterface != null)
            findUserIdInterface.notifyFindUserIdPw(code);
    }


    /**
     * Turns a local error into the same shape as a server answer, {"code":errorCode}, so each
     * parser can read it through its normal "code" path. put with an int key value does not fail,
     * so the catch is only a guard.
     */
    private void makeLocalErrorMessage(int errorCode) {
        JSONObject objResponse = new JSONObject();
        try {
            objResponse.put("code", errorCode);
        } catch (Exception e) {
            LogHelper.e(TAG, "makeLocalErrorMessage " + errorCode);
        }
        responseBody = objResponse.toString();
        LogHelper.e(TAG, "makeLocalErrorMessage " + responseBody);
    }

    /**
     * Passes the raw "menucontents" and "result" strings without judging success. Either may be
     * null when absent, and a local error body gives two nulls.
     */
    private void onPostExecute_getMenuContents(String response){
        try {
            JSONObject jsonResponse = new JSONObject(response);

            String menuContents = null;
            if(jsonResponse.has("menucontents")) {
                menuContents = jsonResponse.getString("menucontents");
            }

            String result = null;
            if(jsonResponse.has("result")) {
                result = jsonResponse.getString("result");
            }

            // Logging happens only when a listener is set, and the listener is called inside the
            // same try. An exception it throws is therefore caught and logged as a parse error.
            if(menuContentsInterface != null) {
                LogHelper.d(TAG, "onPostExecute_getMenuContents " + jsonResponse.toString(2));
                menuContentsInterface.notifyMenuContents(menuContents, result);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "onPostExecute_getMenuContents " + response);
        }
    }

    /**
     * result is true only for code 200 with result "ok" in any case. "SIGN_UP" is copied into the
     * Bundle even when the code is not 200.
     */
    private void onPostExecute_getSiteMeta(String response) {
        Bundle obj = new Bundle();
        boolean result = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            LogHelper.d(TAG, "onPostExecute_getSiteMeta = " + jsonResponse.toString(2));

            int code = 0;
            if(jsonResponse.has("code")) {
                code = jsonResponse.getInt("code");
            }

            String result_string = "";
            if(jsonResponse.has("result")) {
                result_string = jsonResponse.getString("result");
            }

            if (code == 200) {
                if (result_string.equalsIgnoreCase("ok")) {
                    result = true;
                }
            }

            if(jsonResponse.has("SIGN_UP")) {
                obj.putString("SIGN_UP", jsonResponse.getString("SIGN_UP"));
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_setLogOut = " + e.getMessage());
        }


        // Listener exceptions are caught separately, so a failure in caller code is logged here
        // instead of propagating out of onPostExecute.
        try {
            if (siteMetaInterface != null) {
                siteMetaInterface.notifySiteMeta(obj, result);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error siteMetaInterface.notifySiteMeta " + e.getMessage());
        }
    }

    /**
     * Success depends only on an "ipv4" key being present, not on any code field. A local error
     * body therefore reports false with an empty Bundle.
     */
    private void onPostExecute_getIPv4(String response) {
        LogHelper.d(TAG, "onPostExecute_getIPv4");
        Bundle obj = new Bundle();
        boolean result = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);

            LogHelper.d(TAG, "jsonResponse = " + jsonResponse.toString(2));
            if(jsonResponse.has("ipv4")) {
                obj.putString("ipv4", jsonResponse.getString("ipv4"));
                result = true;
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_setLogOut = " + e.getMessage());
        }


        try {
            if (iPv4Interface != null) {
                iPv4Interface.notifyIPv4(obj, result);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error iPv4Interface.notifyIPv4 = " + e.getMessage());
        }
    }


    /**
     * Same success rule as the site meta check: code 200 and result "ok" in any case. Missing keys
     * leave code 0 or "", which count as failure.
     */
    private void onPostExecute_setLogOut(String response) {
        boolean result = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            LogHelper.d(TAG, "onPostExecute_setLogOut = " + jsonResponse.toString(2));

            int code = 0;
            if(jsonResponse.has("code")) {
                code = jsonResponse.getInt("code");
            }

            String result_string = "";
            if(jsonResponse.has("result")) {
                result_string = jsonResponse.getString("result");
            }

            if (code == 200) {
                if (result_string.equalsIgnoreCase("ok")) {
                    result = true;
                }
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_setLogOut = " + e.getMessage());
        }

        try {
            if (logOutInterface != null) {
                logOutInterface.notifyLogout(result);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error logOutInterface.notifyLogout = " + e.getMessage());
        }

    }

    /**
     * Copies "code", "response" and "from" into the Bundle, each only when present, and leaves
     * interpretation to the listener. A local error arrives as code -33 and so on.
     */
    private void onPostExecute_getCallStatus(String response) {
        Bundle obj = new Bundle();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            LogHelper.d(TAG, "onPostExecute_getCallStatus = " + jsonResponse.toString(2));

            if (jsonResponse.has("code")) {
                obj.putInt("code", jsonResponse.getInt("code"));
            }

            if (jsonResponse.has("response")) {
                obj.putString("response", jsonResponse.getString("response"));
            }

            if(jsonResponse.has("from")) {//착신표시
                obj.putString("from", jsonResponse.getString("from"));
            }

            // The listener call sits inside the parse try, so it is skipped when the body is not
            // JSON, and its own exceptions are logged as parse errors.
            if (callReceiveCheckInterface != null) {
                callReceiveCheckInterface.notifyCallReceive(obj);
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "Error onPostExecute_getCallStatus = " + e.getMessage());
        }
    }

    /**
     * Reports code -7801 when the body is not JSON. When code is 200 and result is "OK" but
     * getLogInInfo fails, it reports -7800. Otherwise it passes the server or local code through.
     * meta is passed even on failure, holding whatever getLogInInfo set before stopping.
     */
    private void onPostExecute_setLogin(String response) {
        Bundle obj = new Bundle();
        CompanyMeta meta = new CompanyMeta();
        boolean result = false;
        try {
            JSONObject jsonResponse = new JSONObject(response);
            try {
                // 로그에 남기지 않을 값 제거
                JSONObject tmpJson = new JSONObject(response);
                // A separate copy is trimmed so the log omits the secrets, while jsonResponse
                // keeps them for getLogInInfo. remove on a missing key is harmless, so only the
                // has check here is optional.
                if(tmpJson.has("password")) {
                    tmpJson.remove("password");
                }
                tmpJson.remove("access_token");
                tmpJson.remove("refresh_token");
                LogHelper.d(TAG, "onPostExecute_setLogin = " + tmpJson.toString(2));
            } catch (Exception e) {}

            // A missing code stays 0 and fails the 200 check, so the Bundle reports code 0.
            int code = 0;
            if(jsonResponse.has("code")) {
                code = jsonResponse.getInt("code");
            }

            String result_string = "";
            if(jsonResponse.has("result")) {
                result_string = jsonResponse.getString("result");
                obj.putString("result", result_string);
            }

            // Example: {"code":200,"result":"ok"} with all readable fields gives code 200 and
            // result true; {"code":401,"result":"fail"} gives code 401 and false; a transport
            // failure gives {"code":-33} and false.
            if (code == 200) {
                if (result_string.equalsIgnoreCase("OK")) {
                    if(getLogInInfo(jsonResponse, obj, meta)) {
                        result = true;
                        obj.putInt("code", code);
                    } else {
                        // Distinguishes a server-approved login whose fields could not be read
                        // from a rejected one, so callers can show a different message.
                        obj.putInt("code", -7800);
                    }

                } else {
                    obj.putInt("code", code);
                }
            } else {
                obj.putInt("code", code);
            }

        } catch (Exception e) {
            // Reached when the body is not JSON or code is not an integer. Any "result" already
            // copied stays in the Bundle.
            LogHelper.e(TAG, "Error onPostExecute_setLogin " + e.getMessage());
            obj.putInt("code", -7801);
        }

        // Listener exceptions are caught so they do not escape onPostExecute on the main thread.
        try {
            if (loginInterface != null) {
                loginInterface.notifyLogin(obj, meta, result);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error loginInterface.notifyLogin( " + e.getMessage());
        }
    }

    /**
     * Copies login fields into the Bundle and company feature flags into meta. It returns false on
     * the first exception, and keys written before that remain set. It also replaces the stored
     * outbound limit info in the database whenever "company_meta" is present and parses, so it
     * must run only for an accepted login.
     */
    private boolean getLogInInfo(JSONObject jsonObject, Bundle logInInfo, CompanyMeta meta) {
        try {
            if (jsonObject.has("sip_id")) {
                logInInfo.putString("sip_id", jsonObject.getString("sip_id"));
            }

            if (jsonObject.has("password")) {
                logInInfo.putString("password", jsonObject.getString("password"));
            }

            // The domain name itself is not copied. Only the address resolved in doInBackground is
            // stored, and the key is omitted when that lookup produced nothing.
            if (jsonObject.has("domain")) {
                // dns name to vip string name parsing
                if(mHostIP != null && !mHostIP.isEmpty()){
                    logInInfo.putString("domain", mHostIP);
                }
            }

            if (jsonObject.has("port")) {
                logInInfo.putString("port", jsonObject.getString("port"));
            }

            if (jsonObject.has("fbtoken")) {
                logInInfo.putString("fbtoken", jsonObject.getString("fbtoken"));
            }

            if (jsonObject.has("access_token")) {
                logInInfo.putString("access_token", jsonObject.getString("access_token"));
            }

            if (jsonObject.has("refresh_token")) {
                logInInfo.putString("refresh_token", jsonObject.getString("refresh_token"));
            }

            if (jsonObject.has("expires_in")) {
                logInInfo.putString("expires_in", jsonObject.getString("expires_in"));
            }

            if (jsonObject.has("company")) {
                logInInfo.putString("company", jsonObject.getString("company"));
            }

            if (jsonObject.has("sms_dn")) {
                logInInfo.putString("sms_dn", jsonObject.getString("sms_dn"));
            }

            // getString turns JSON null into the text "null", so this check maps both JSON null
            // and the literal string "null" to "".
            if (jsonObject.has("sms_cid_dn")) {
                if(jsonObject.getString("sms_cid_dn").equalsIgnoreCase("null")) {
                    logInInfo.putString("sms_cid_dn", "");
                } else {
                    logInInfo.putString("sms_cid_dn", jsonObject.getString("sms_cid_dn"));
                }

            }

            if (jsonObject.has("need_pswd_update")) {
                logInInfo.putString("need_pswd_update", jsonObject.getString("need_pswd_update"));
            }

            if (jsonObject.has("member_type")) {
                logInInfo.putString("member_type", jsonObject.getString("member_type"));
            }

            if (jsonObject.has("payment_type")) {
                logInInfo.putString("payment_type", jsonObject.getString("payment_type"));
            }

            if (jsonObject.has("rec_cd")) {
                logInInfo.putString("rec_cd", jsonObject.getString("rec_cd"));
            }

            // Always written, defaulting to false. Only the text "1" in any case gives true, so
            // "true" or "yes" read as false.
            if (jsonObject.has("bridge_user")) {
                logInInfo.putBoolean("bridge_user",
                        (jsonObject.getString("bridge_user").equalsIgnoreCase("1")) ? true : false);
            } else {
                logInInfo.putBoolean("bridge_user", false);
            }

            if (jsonObject.has("bridge_phonenum")) {
                logInInfo.putString("bridge_phonenum", jsonObject.getString("bridge_phonenum"));
            }

            if (jsonObject.has("rechg_type")) {
                if(jsonObject.getString("rechg_type").equalsIgnoreCase("null")) {
                    logInInfo.putString("rechg_type", "");
                } else {
                    logInInfo.putString("rechg_type", jsonObject.getString("rechg_type"));
                }
            }

            if (jsonObject.has("vms_cd")) {
                String vms_cd = jsonObject.getString("vms_cd");
                if(vms_cd != null && "null".equals(vms_cd)) {
                    logInInfo.putString("vms_cd", "");
                } else {
                    logInInfo.putString("vms_cd", vms_cd);
                }
            }

            if (jsonObject.has("rcc_use")) {
                logInInfo.putString("rcc_use", jsonObject.getString("rcc_use"));
            }

            if (jsonObject.has("rcc_dn")) {
                logInInfo.putString("rcc_dn", jsonObject.getString("rcc_dn"));
            }

            // Normalized to "1" or "0": any value other than exactly "1", such as "01" or "true",
            // becomes "0".
            if (jsonObject.has("cb_permission")) {
                String strCbPermission = jsonObject.getString("cb_permission");
                if(strCbPermission != null) {
                    logInInfo.putString("cb_permission", (strCbPermission.equals("1")) ? "1" : "0");
                } else {
                    logInInfo.putString("cb_permission", "0");
                }
            }
            // getInt accepts a number or numeric string. Anything else throws and fails the whole
            // method, giving login code -7800.
            if (jsonObject.has("dtmf_type")) {
                logInInfo.putInt("dtmf_type", jsonObject.getInt("dtmf_type"));
            }

            if (jsonObject.has("agent_type")) {
                logInInfo.putString("agent_type", jsonObject.getString("agent_type"));
            }

            if (jsonObject.has("admin_yn")) {
                logInInfo.putString("admin_yn", jsonObject.getString("admin_yn"));
            }

            // "company_meta" is a JSON object encoded as a string and parsed a second time. An
            // empty value leaves meta untouched and the database not updated; invalid JSON throws
            // and fails the method.
            if (jsonObject.has("company_meta")) {
                String company_meta = jsonObject.getString("company_meta");

                if (company_meta != null && !company_meta.isEmpty()) {
                    JSONObject jsonObjectMeta = new JSONObject(company_meta);

                    // PARSE must be set before the CHAT block below, which reads it to decide
                    // between the two chat flags.
                    if (jsonObjectMeta.has("MESSAGE_PLATFORM")) {
                        meta.PARSE = jsonObjectMeta.getString("MESSAGE_PLATFORM").equalsIgnoreCase("PARSE");
                    } else {
                        meta.PARSE = false;
                    }

                    // Taken from local preferences rather than the server answer, so it reflects
                    // the device setting at login time.
                    meta.EXTRA_SERVICE = SharedPreferenceManager.getExtraServicePreference(PridaniaRTCApplication.getInstance());

                    if (jsonObjectMeta.has("ADDRESS")) {
                        meta.ADDRESS = jsonObjectMeta.getString("ADDRESS").equalsIgnoreCase("1");
                    } else {
                        meta.ADDRESS = false;
                    }

                    if (jsonObjectMeta.has("CALL_HISTORY")) {
                        meta.CALL_HISTORY = jsonObjectMeta.getString("CALL_HISTORY").equalsIgnoreCase("1");
                    } else {
                        meta.CALL_HISTORY = false;
                    }

                    // At most one chat flag ends up true. Example: CHAT "1" with MESSAGE_PLATFORM
                    // "PARSE" gives PARSE_CHAT true and CHAT false; CHAT "1" with any other
                    // platform gives CHAT true and PARSE_CHAT false.
                    if (jsonObjectMeta.has("CHAT")) {
                        meta.CHAT = jsonObjectMeta.getString("CHAT").equalsIgnoreCase("1");

                        if(meta.CHAT){//parse
                            if(meta.PARSE){
                                meta.PARSE_CHAT = true;
                                meta.CHAT = false;
                            }else{
                                meta.PARSE_CHAT = false;
                            }
                        }else{
                            meta.PARSE_CHAT = false;
                        }

                    } else {
                        meta.CHAT = false;
                        meta.PARSE_CHAT = false;
                    }

                    if (jsonObjectMeta.has("FIRE_ROOT")) {
                        meta.FIRE_ROOT = jsonObjectMeta.getString("FIRE_ROOT");
                    }

                    if (jsonObjectMeta.has("GROUPS")) {
                        meta.GROUPS = jsonObjectMeta.getString("GROUPS").equalsIgnoreCase("1");
                    } else {
                        meta.GROUPS = false;
                    }

                    if (jsonObjectMeta.has("NOTICE")) {
                        meta.NOTICE = jsonObjectMeta.getString("NOTICE").equalsIgnoreCase("1");
                    } else {

                        meta.NOTICE = false;
                    }

                    if (jsonObjectMeta.has("PAYMENT")) {
                        meta.PAYMENT = jsonObjectMeta.getString("PAYMENT").equalsIgnoreCase("1");
                    } else {
                        meta.PAYMENT = false;
                    }

                    // Any value other than "0" turns on PARSE_SMS, whatever MESSAGE_PLATFORM is,
                    // and SMS itself always ends false. Example: "1" or "2" gives PARSE_SMS true;
                    // "0" gives both false.
                    if (jsonObjectMeta.has("SMS")) {
                        meta.SMS = !jsonObjectMeta.getString("SMS").equalsIgnoreCase("0");
                        if(meta.SMS){//parse
                            meta.PARSE_SMS = true;
                            meta.SMS = false;
                        }else{
                            meta.PARSE_SMS = false;
                        }

                    } else {
                        meta.SMS = false;
                        meta.PARSE_SMS = false;
                    }

                    // Falls back to 1 when the key is absent or not an integer, so a bad count
                    // does not fail the login.
                    if (jsonObjectMeta.has("MAX_SMS_COUNT")) {
                        try {
                            meta.SMS_MAX_SEND_CNT = jsonObjectMeta.getInt("MAX_SMS_COUNT");
                        } catch (Exception e) {
                            LogHelper.e(TAG, "error companyObject.getInt(CommUtil.MAX_SMS_COUNT) " + e.getMessage());
                            meta.SMS_MAX_SEND_CNT = 1;
                        }

                    } else {
                        meta.SMS_MAX_SEND_CNT = 1;
                    }

                    if (jsonObjectMeta.has("VOIP")) {
                        meta.VOIP = jsonObjectMeta.getString("VOIP").equalsIgnoreCase("1");
                    } else {
                        meta.VOIP = false;
                    }

                    if (jsonObjectMeta.has("CALL_FORWARDING")) {
                        meta.CALL_FORWARDING = jsonObjectMeta.getString("CALL_FORWARDING").equalsIgnoreCase("1");

                    } else {
                        meta.CALL_FORWARDING = false;
                    }

                    if (jsonObjectMeta.has("PASSWORD_UPDATE")) {
                        meta.PASSWORD_UPDATE = jsonObjectMeta.getString("PASSWORD_UPDATE").equalsIgnoreCase("1");

                    } else {
                        meta.PASSWORD_UPDATE = false;
                    }

                    if (jsonObjectMeta.has("HPS")) {
                        meta.HPS =  jsonObjectMeta.getString("HPS").equalsIgnoreCase("1");
                    } else {
                        meta.HPS = false;
                    }

                    // When the key is absent, PARSE_CONFERENCE is also cleared. When it is
                    // present, PARSE_CONFERENCE is left unchanged.
                    if (jsonObjectMeta.has("CONFERENCE")) {
                        meta.CONFERENCE =  jsonObjectMeta.getString("CONFERENCE").equalsIgnoreCase("1");
                    } else {
                        meta.CONFERENCE = false;
                        meta.PARSE_CONFERENCE = false;
                    }

                    if (jsonObjectMeta.has("VOUCHER")) {
                        meta.VOUCHER =  jsonObjectMeta.getString("VOUCHER").equalsIgnoreCase("1");
                    } else {
                        meta.VOUCHER = false;
                    }

                    if (jsonObjectMeta.has("CALLER_ID")) {
                        meta.CALLER_ID =  jsonObjectMeta.getString("CALLER_ID").equalsIgnoreCase("1");
                    } else {
                        meta.CALLER_ID = false;
                    }

                    if (jsonObjectMeta.has("VVOIP")) {
                        meta.VIDEO_CALL =  jsonObjectMeta.getString("VVOIP").equalsIgnoreCase("1");
                    } else {
                        meta.VIDEO_CALL  = false;
                    }

                    if (jsonObjectMeta.has("MMS")) {
                        meta.MMS =  jsonObjectMeta.getString("MMS").equalsIgnoreCase("1");
                    } else {
                        meta.MMS  = false;
                    }

                    if (jsonObjectMeta.has("MOBILE_CRM")) {
                        meta.MOBILE_CRM =  jsonObjectMeta.getString("MOBILE_CRM").equalsIgnoreCase("1");
                    } else {
                        meta.MOBILE_CRM  = false;
                    }

                    if (jsonObjectMeta.has("NAME_CARD")) {
                        meta.MMS_NAMECARD =  jsonObjectMeta.getString("NAME_CARD").equalsIgnoreCase("1");
                    } else {
                        meta.MMS_NAMECARD  = false;
                    }

                    if (jsonObjectMeta.has("CALL_RECORD")) {
                        meta.CALL_RECORD =  jsonObjectMeta.getString("CALL_RECORD").equalsIgnoreCase("1");
                    } else {
                        meta.CALL_RECORD  = false;
                    }

                    if (jsonObjectMeta.has("OVERSEA_BRIDGE")) {
                        meta.OVERSEA_BRIDGE =  jsonObjectMeta.getString("OVERSEA_BRIDGE").equalsIgnoreCase("1");
                    } else {
                        meta.OVERSEA_BRIDGE  = false;
                    }

                    // A new object is built on each login, so only the setters applied below carry
                    // server values into the database row.
                    OutBoundLimitInfo limitInfo = new OutBoundLimitInfo();
                    // The five related keys are read only when the limit key exists, and each must
                    // then be present. A missing one throws and fails the method after any earlier
                    // fields were set.
                    if (jsonObjectMeta.has("OUTBOUND_LIMIT_WITH_TIME")) {
                        limitInfo.setLimit(jsonObjectMeta.getString("OUTBOUND_LIMIT_WITH_TIME"));
                        limitInfo.setHolidays(jsonObjectMeta.getString("HOLYDAYS"));
                        limitInfo.setNo_work_saturday(jsonObjectMeta.getString("NOT_WORKING_SATURDAY"));
                        limitInfo.setNo_work_sunday(jsonObjectMeta.getString("NOT_WORKING_SUNDAY"));
                        limitInfo.setWork_start_time(jsonObjectMeta.getString("WORK_START_TIME"));
                        limitInfo.setWork_end_time(jsonObjectMeta.getString("WORK_END_TIME"));
                    }

                    // The write runs even when the limit key is absent, so a login without limits
                    // replaces earlier stored limits with a fresh default object. It runs on the
                    // main thread during onPostExecute.
                    DBManager.getInstance(context).updateOutBoundLimitInfo(limitInfo);

                    // Unlike the other flags, DTMF defaults to true when the key is absent.
                    if (jsonObjectMeta.has("DTMF")) {
                        meta.DTMF = jsonObjectMeta.getString("DTMF").equalsIgnoreCase("1");
                    } else {
                        meta.DTMF = true;
                    }

                    if (jsonObjectMeta.has("PMS")) {
                        meta.PMS = jsonObjectMeta.getString("PMS").equalsIgnoreCase("1");
                    } else {
                        meta.PMS = false;
                    }

                    if (jsonObjectMeta.has("VMS")) {
                        meta.VMS = jsonObjectMeta.getString("VMS").equalsIgnoreCase("1");
                    } else {
                        meta.VMS = false;
                    }

                    if (jsonObjectMeta.has("FAX")) {
                        meta.FAX = jsonObjectMeta.getString("FAX").equalsIgnoreCase("1");
                    } else {
                        meta.FAX = false;
                    }


                    if (jsonObjectMeta.has("FAX_SERVER")) {
                        meta.FAX_SERVER = jsonObjectMeta.getString("FAX_SERVER");
                    } else {
                        meta.FAX_SERVER = "";
                    }

                    if (jsonObjectMeta.has("MO_SMS")) {
                        meta.MO_SMS = jsonObjectMeta.getString("MO_SMS").equalsIgnoreCase("1");
                    } else {
                        meta.MO_SMS = false;
                    }

                    if (jsonObjectMeta.has("MO_SMS_BACKUP")) {
                        meta.MO_SMS_BACKUP = jsonObjectMeta.getString("MO_SMS_BACKUP").equalsIgnoreCase("1");
                    } else {
                        meta.MO_SMS_BACKUP = false;
                    }

                    if (jsonObjectMeta.has("ESP")) {
                        meta.ESP = jsonObjectMeta.getString("ESP").equalsIgnoreCase("1");
                    } else {
                        meta.ESP = false;
                    }


                    if (jsonObjectMeta.has("DISPLAY_GDN_NAME")) {
                        meta.DISPLAY_GDN_NAME = jsonObjectMeta.getString("DISPLAY_GDN_NAME").equalsIgnoreCase("1");
                    } else {
                        meta.DISPLAY_GDN_NAME = false;
                    }

                    if (jsonObjectMeta.has("BIZSMS")) {
                        meta.BIZSMS = jsonObjectMeta.getString("BIZSMS").equalsIgnoreCase("1");
                    } else {
                        meta.BIZSMS = false;
                    }

                    if (jsonObjectMeta.has("BIZSMS_USE_MMS")) {
                        meta.BIZSMS_USE_MMS = jsonObjectMeta.getString("BIZSMS_USE_MMS").equalsIgnoreCase("1");
                    } else {
                        meta.BIZSMS_USE_MMS = false;
                    }


                    if (jsonObjectMeta.has("WEBRTC_VIDEO_CALL")) {
                        meta.WEBRTC_VIDEO_CALL = jsonObjectMeta.getString("WEBRTC_VIDEO_CALL").equalsIgnoreCase("1");
                    } else { 
                        meta.WEBRTC_VIDEO_CALL = false;
                    }


                    if (jsonObjectMeta.has("CHAT_SEND_FILE_DISABLE")) {
                        meta.CHAT_SEND_FILE_DISABLE = jsonObjectMeta.getString("CHAT_SEND_FILE_DISABLE").equalsIgnoreCase("1");
                    } else { 
                        meta.CHAT_SEND_FILE_DISABLE = false;
                    }

                    if (jsonObjectMeta.has("TTS_RBT")) {
                        meta.TTS_RBT = jsonObjectMeta.getString("TTS_RBT").equalsIgnoreCase("1");
                    } else { 
                        meta.TTS_RBT = false;
                    }

                    if (jsonObjectMeta.has("BOARD_LIST")) {
                        meta.BOARD_LIST = jsonObjectMeta.getString("BOARD_LIST").equalsIgnoreCase("1");
                    } else { 
                        meta.BOARD_LIST = false;
                    }

                    if (jsonObjectMeta.has("BOARD_LIST_SERVER")) {
                        meta.BOARD_LIST_SERVER = jsonObjectMeta.getString("BOARD_LIST_SERVER");
                    } else {
                        meta.BOARD_LIST_SERVER = "";
                    }

                    // Depends on VMS being parsed above: the extension flag is kept only when VMS
                    // is also on, so VMS "0" with VMS_EXTENSION "1" gives false.
                    if (jsonObjectMeta.has("VMS_EXTENSION")) {
                        meta.VMS_EXTENSION = jsonObjectMeta.getString("VMS_EXTENSION").equalsIgnoreCase("1");
                        if(meta.VMS == false) {
                            meta.VMS_EXTENSION = false;
                        }
                    } else {
                        meta.VMS_EXTENSION = false;
                    }

                    if (jsonObjectMeta.has("CONSULT_TALK")) {
                        meta.CONSULT_TALK = jsonObjectMeta.getString("CONSULT_TALK").equalsIgnoreCase("1");
                    } else {
                        meta.CONSULT_TALK = false;
                    }

                }
            }

            // Reached only when every read above succeeded, which lets the caller report code 200
            // and result true.
            return true;
        } catch (Exception e) {
            // The message is logged and false returned, so the caller reports -7800 with the
            // partial Bundle and meta.
            LogHelper.e(TAG, "Error getLogInInfo " + e.getMessage());
            return false;
        }
    }
}
