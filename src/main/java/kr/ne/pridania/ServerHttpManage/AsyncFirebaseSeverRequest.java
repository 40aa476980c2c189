/*
 * Sends one HTTPS request for a chat or conference action on a background thread and reports the
 * outcome through a callback on the UI thread. A caller passes a request code and a body to a
 * constructor. Any calls to setURL, setGETMethod and the callback setters must come before the
 * task runs, because onPreExecute builds the URL from the request code and doInBackground reads
 * the method and body. doInBackground returns either the HTTP status or a negative local error
 * code. onPostExecute then sends the stored response text to the handler for the request code.
 */
package kr.ne.pridania.ServerHttpManage;

import android.os.AsyncTask;

import androidx.collection.SimpleArrayMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFirebaseSeverRequest extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "AsyncFirebaseSeverRequest";
    public static final int REQUEST_CHAT_DATA = 200;
    public static final int REQUEST_ADMIN_CONTROL_CONFERENCE = 228;
    public static final int REQUEST_CHANGE_ADMIN_CONFERENCE = 229;
    public static final int REQUEST_BAN_MEMBER_CONFERENCE = 230;

    // 서버와의 연결 제한시간 1분
    private static final int HTTP_TIME_OUT = 1000 * 60;

    /**
     * Selects both the endpoint in onPreExecute and the handler in onPostExecute; a code matching
     * none of the four constants leaves url null, so openConnection throws and doInBackground
     * returns -4.
     */
    private int request = 0;
    private URL url = null;
    /**
     * Defaults to an empty map, so a null argument still gives the query "?" for GET or the body
     * {} for POST.
     */
    private SimpleArrayMap<String, String> simpleArrayBody = new SimpleArrayMap<String, String>();
    private String strBody = null;
    private JSONObject inputJSON;

    private String method = "POST";
    /**
     * Holds the start timestamp taken in doInBackground until onPostExecute replaces it with the
     * elapsed milliseconds, which happens only for a non-negative result.
     */
    private long interTimeWithServer = 0;

    private GetChatDataInterface chatDataInterface = null;
    private ResultInterface resultInterface = null;

    /**
     * Written on the background thread and read in onPostExecute; stays null if the task failed
     * before any response was read.
     */
    private String responseBody;
    /**
     * Read only for REQUEST_CHAT_DATA, whose URL is this string followed by the query from
     * getGETMethodParam.
     */
    private String setUrl;

    /**
     * A null map keeps the empty default; strBody and inputJSON stay null, so a POST body is built
     * from this map.
     */
    public AsyncFirebaseSeverRequest(int request, SimpleArrayMap<String, String> simpleArrayBody) {
        this.request = request;
        if (simpleArrayBody != null) {
            this.simpleArrayBody = simpleArrayBody;
        }
    }

    /**
     * A null strBody leaves every body source unset, so a POST sends the JSON of the empty map,
     * {}.
     */
    public AsyncFirebaseSeverRequest(int request, String strBody) {
        this.request = request;
        if (strBody != null) {
            this.strBody = strBody;
        }
    }

    /**
     * Only the reference is kept and toString runs at send time, so changes made to the object
     * before the task runs are included in the body.
     */
    public AsyncFirebaseSeverRequest(int request, JSONObject inputJSON) {
        this.request = request;
        if (inputJSON != null) {
            this.inputJSON = inputJSON;
        }
    }

    /**
     * Receives the unparsed response text of REQUEST_CHAT_DATA, which is an empty string when the
     * server sent no body.
     */
    public interface GetChatDataInterface {
        void notifyChatData(String chatData);
    }

    public void setChatDataInterface(GetChatDataInterface chatDataInterface) {
        this.chatDataInterface = chatDataInterface;
    }

    /**
     * Receives false for any negative result. On a non-negative result it hears only from the ban
     * and admin-change handlers; REQUEST_CHAT_DATA and REQUEST_ADMIN_CONTROL_CONFERENCE do not
     * call it then.
     */
    public interface ResultInterface {
        void notifyResult(boolean success);
    }

    public void setResultInterface(ResultInterface resultInterface) {
        this.resultInterface = resultInterface;
    }

    public void setURL(String url) {
        setUrl = url;
    }

    /**
     * Must be called before execute(); any method other than POST takes the GET branch of
     * doInBackground.
     */
    public void setGETMethod() {
        method = "GET";
    }

    /**
     * Joins the map entries as key=value pairs separated by &; for the entries room=7 then page=2
     * it returns ?room=7&page=2, and for an empty map just ?.
     */
    private String getGETMethodParam() {
        String getParam = "?";
        for (int k = 0; k < simpleArrayBody.size(); k++) {
            getParam += simpleArrayBody.keyAt(k) + "=" + simpleArrayBody.valueAt(k);
            if (k != (simpleArrayBody.size() - 1)) {
                getParam += "&";
            }
        }
        return getParam;
    }

    /**
     * Reads line by line and rejoins the lines with \n, so "a\r\nb\n" becomes "a\nb"; a null
     * stream, such as an absent error stream, gives an empty string.
     */
    private String getString(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();

        String line;
        do {
            line = reader.readLine();
            if (line != null) {
                sb.append(line);
                sb.append('\n');
            }
        } while (line != null);

        // Drops the newline added after the last line; skipped for an empty body so the length
        // never goes negative.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Runs on the UI thread before doInBackground and only builds url; a MalformedURLException is
     * logged and leaves url null, which makes the later openConnection fail with -4.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            if (request == REQUEST_CHAT_DATA) {
                LogHelper.d(TAG, "REQUEST_CHAT_DATA");
                String getParam = getGETMethodParam();
                // setUrl must already be set; when it is null the text becomes "null?...", which
                // has no protocol and is rejected as malformed.
                url = new URL(setUrl + getParam);
            } else if (request == REQUEST_ADMIN_CONTROL_CONFERENCE) {
                LogHelper.d(TAG, "REQUEST_ADMIN_CONTROL_CONFERENCE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/admin_control_conference");
            } else if (request == REQUEST_CHANGE_ADMIN_CONFERENCE) {
                LogHelper.d(TAG, "REQUEST_CHANGE_ADMIN_CONFERENCE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/change_admin_conference");
            } else if (request == REQUEST_BAN_MEMBER_CONFERENCE) {
                LogHelper.d(TAG, "REQUEST_BAN_MEMBER_CONFERENCE");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9852/ban_conference");
            }
        } catch (MalformedURLException e) {
            LogHelper.e(TAG, "onPreExecute " + e.getMessage());
        }
    }

    /**
     * Returns the HTTP status of a completed exchange, including non-200 ones, or a negative local
     * code: -5 for a JSON build failure, -6 or -7 when closing the response stream fails, and -1
     * to -4 from the catch blocks.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        interTimeWithServer = System.currentTimeMillis();
        try {
            int result = -1;
            JSONObject jsonObject = new JSONObject();

            if (method.equalsIgnoreCase("POST")) {
                String jsonString = "";

                // Body sources are tried in order strBody, inputJSON, then the map; each
                // constructor sets at most one of them.
                if (strBody != null) {
                    jsonString = strBody;
                } else if (inputJSON != null) {
                    jsonString = inputJSON.toString();
                } else {
                    try {
                        for (int k = 0; k < simpleArrayBody.size(); k++) {
                            // putOpt skips an entry whose key or value is null instead of adding
                            // it.
                            jsonObject.putOpt(simpleArrayBody.keyAt(k), simpleArrayBody.valueAt(k));
                        }
                    } catch (JSONException ex) {
                        LogHelper.e(TAG, "Failed to build JSON body");
                        return -5;
                    }

                    jsonString = jsonObject.toString();
                }

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(HTTP_TIME_OUT);
                conn.setReadTimeout(HTTP_TIME_OUT);
                conn.setRequestProperty("Content-Type", "application/json");
                // Opening the output stream sends the request headers, so every setter call on
                // conn must come before it.
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write( jsonString.getBytes( "UTF-8" ) );
                outputStream.flush();
                outputStream.close();
                // A status other than 200 is kept as the result, so onPostExecute treats codes
                // such as 404 as a completed exchange, not a local failure.
                result = conn.getResponseCode();
                InputStream stream = null;
                LogHelper.i(TAG, "POST doInBackground result " + result);
                try {
                    // A non-200 response carries its body on the error stream, which may be null;
                    // getString then yields an empty body.
                    stream = result == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    responseBody = getString(stream);
                } finally {
                    if (stream != null)
                        try {
                            stream.close();
                            conn.disconnect();
                        } catch (IOException e) {
                            return -6;
                        }
                }
            } else {
                LogHelper.i(TAG, "doGet url = " + url);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setConnectTimeout(HTTP_TIME_OUT);
                conn.setReadTimeout(HTTP_TIME_OUT);

                result = conn.getResponseCode();
                InputStream stream = null;
                LogHelper.i(TAG, "GET doInBackground result " + result);
                try {
                    stream = result == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    responseBody = getString(stream);
                } finally {
                    if (stream != null)
                        try {
                            stream.close();
                        } catch (IOException e) {
                            return -7;
                        }
                }
                conn.disconnect();
            }
            return result;

        } catch (ConnectTimeoutException e) {
            LogHelper.e(TAG, "Error ConnectTimeoutException " + e.getMessage());
            return -1;
        } catch (SocketTimeoutException e) {
            LogHelper.e(TAG, "Error SocketTimeoutException " + e.getMessage());
            return -2;
        } catch (IOException e) {
            LogHelper.e(TAG, "Error IOException AsyncGetPostJsonHttps "  + e.getMessage());
            return -3;
        } catch (Exception e) {
            LogHelper.e(TAG, "Error Exception AsyncGetPostJsonHttps "  + e.getMessage());
            return -4;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Local failures stop here and only report false to the result callback. HTTP
        // error statuses are positive and still go to the handlers.
        if (result < 0) {
            LogHelper.d(TAG, "onPostExecute result = " + result);
            if (resultInterface != null) {
                resultInterface.notifyResult(false);
            }
            return;
        }

        // 서버와 통신한 시간(밀리세컨드)
        interTimeWithServer = System.currentTimeMillis() - interTimeWithServer;

        // Non-negative results, HTTP error statuses included, reach exactly one handler chosen by
        // the same request code used in onPreExecute.
        if (request == REQUEST_CHAT_DATA) {
            LogHelper.d(TAG, "responseBody");
            onPostExecute_getChatData(responseBody);
        } else if (request == REQUEST_ADMIN_CONTROL_CONFERENCE) {
            onPostExecute_admin_control_conference(responseBody);
        } else if (request == REQUEST_CHANGE_ADMIN_CONFERENCE) {
            onPostExecute_admin_change_admin_conference(responseBody);
        } else if (request == REQUEST_BAN_MEMBER_CONFERENCE) {
            onPostExecute_resultBannedConference(responseBody);
        }
    }

    /**
     * Reports true only when the body has code 200 and result equal to success ignoring case:
     * {"code":200,"result":"SUCCESS"} gives true, while a missing code stays -1 and gives false. A
     * parse error, including one from an empty body, also gives false.
     */
    private void onPostExecute_resultBannedConference(String body) {
        boolean result = false;
        try {
            JSONObject bodyObj = new JSONObject(body);
            LogHelper.d(TAG , "onPostExecute_resultBannedConference = " + bodyObj.toString(2));
            int code = -1;
            String jResult = "";
            if (bodyObj.has("code")) {
                code = bodyObj.getInt("code");
            }
            if (bodyObj.has("result")) {
                jResult = bodyObj.getString("result");
            }

            if ((code == 200) && (jResult.equalsIgnoreCase("success"))) {
                result = true;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error onPostExecute_resultBannedConference " + e.getMessage());
        }

        if (resultInterface != null) {
            resultInterface.notifyResult(result);
        }
    }

    /**
     * Applies the same code 200 and result success test as the ban handler and reports it through
     * the same ResultInterface.
     */
    private void onPostExecute_admin_change_admin_conference(String body) {
        boolean result = false;
        try {
            JSONObject bodyObj = new JSONObject(body);
            LogHelper.d(TAG , "onPostExecute_admin_change_admin_conference = " + bodyObj.toString(2));
            int code = -1;
            String jResult = "";
            if (bodyObj.has("code")) {
                code = bodyObj.getInt("code");
            }
            if (bodyObj.has("result")) {
                jResult = bodyObj.getString("result");
            }

            if ((code == 200) && (jResult.equalsIgnoreCase("success"))) {
                result = true;
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error onPostExecute_admin_change_admin_conference " + e.getMessage());
        }

        if (resultInterface != null) {
            resultInterface.notifyResult(result);
        }
    }

    /**
     * 관리자에 의한 채팅 계정 및 상태 제어 콜백
     */
    private void onPostExecute_admin_control_conference(String body) {
        // Only parses and logs the body; no callback runs, and a parse failure is just logged.
        try {
            JSONObject bodyObj = new JSONObject(body);
            LogHelper.d(TAG , "onPostExecute_admin_control_conference = " + bodyObj.toString(2));
        } catch (Exception e) {
            LogHelper.e(TAG, "error onPostExecute_admin_control_conference " + e.getMessage());
        }


    }

    /**
     * Forwards the raw body without parsing; nothing happens when no chat callback is set.
     */
    private void onPostExecute_getChatData(String body) {
        if (chatDataInterface != null) {
            chatDataInterface.notifyChatData(body);
        }
    }


}
