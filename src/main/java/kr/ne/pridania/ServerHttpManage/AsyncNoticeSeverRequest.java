/*
 * Fetches notice data over HTTPS on a background thread and hands the result to one of four
 * callback interfaces on the UI thread. The request code passed to the constructor picks the
 * endpoint in onPreExecute and the handler in onPostExecute, so the body, method and callbacks
 * must be set before the task runs. doInBackground sends the body as JSON by POST or issues a GET,
 * stores the response text, and returns the HTTP status or a negative local error code. Handlers
 * either forward the raw text or parse it into an unread count or a NoticeAttachFile list.
 * getNoticeInfoFromJSON separately converts one notice object into a NoticeListInfoClass for
 * callers.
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
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.MainMenuUI.Notice.NoticeAttachFile;
import kr.ne.pridania.MainMenuUI.Notice.NoticeListInfoClass;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncNoticeSeverRequest extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = "AsyncNoticeSeverRequest";
    // 읽지 않은 noticce 개수 요청
    public static final int REQUEST_GET_UNREAD_NOTICE_LIST = 302;
    // 공지 목록 요청
    public static final int REQUEST_GET_NOTICE_LIST = 301;
    // 공지 검색 요청
    public static final int REQUEST_SEARCH_NOTICE_LIST = 303;
    // 공지 상세조회 요청
    public static final int REQUEST_GET_NOTICE_VIEW = 304;

    //공지 첨부파일 요청
    public static final int REQUEST_GET_ATTACHED_FILE_LIST = 305;

    // 서버와의 연결 제한시간 1분
    private static final int HTTP_TIME_OUT = 1000 * 60;

    /**
     * Matching none of the five constants leaves url null, so doInBackground returns -4 and
     * onPostExecute calls no handler.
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
     * Each task notifies only the callback that matches its request code; a callback left null
     * just skips notification.
     */
    private UnReadNoticeCntInterface unReadNoticeCntInterface = null;
    private NoticeListInterface noticeListInterface = null;
    private NoticeViewUIInterface noticeViewUIInterface = null;
    private NoticeViewAttachFileListInterface noticeViewAttachFileListInterface = null;

    /**
     * Written on the background thread and read in onPostExecute; stays null when doInBackground
     * fails before reading a response, and is still passed to the handler then.
     */
    private String responseBody;
    private String setUrl;

    public AsyncNoticeSeverRequest(int request, SimpleArrayMap<String, String> simpleArrayBody) {
        this.request = request;
        if (simpleArrayBody != null) {
            this.simpleArrayBody = simpleArrayBody;
        }
    }

    /**
     * A non-null strBody is sent unchanged and takes precedence over the other body sources; a
     * null one leaves the POST body as {}.
     */
    public AsyncNoticeSeverRequest(int request, String strBody) {
        this.request = request;
        if (strBody != null) {
            this.strBody = strBody;
        }
    }

    /**
     * Only the reference is kept and toString runs at send time, so changes made to the object
     * before the task runs are included in the body.
     */
    public AsyncNoticeSeverRequest(int request, JSONObject inputJSON) {
        this.request = request;
        if (inputJSON != null) {
            this.inputJSON = inputJSON;
        }
    }

    /**
     * Receives the parsed cnt value, or 0 when the body cannot be parsed or holds no cnt.
     */
    public interface UnReadNoticeCntInterface {
        void notifyUnReadNoticeCnt(int count);
    }

    /**
     * Shared by REQUEST_GET_NOTICE_LIST and REQUEST_SEARCH_NOTICE_LIST; receives the unparsed
     * body, which may be null or empty.
     */
    public interface NoticeListInterface {
        void notifyNoticeList(String noticeList);
    }

    /**
     * Receives the unparsed body of the notice view request, which may be null after a local
     * failure.
     */
    public interface NoticeViewUIInterface {
        void notifyViewNotice(String noticeInfo);
    }

    /**
     * Receives null rather than an empty list when the server returns an empty array or the body
     * cannot be parsed at all.
     */
    public interface NoticeViewAttachFileListInterface {
        void notifyFileList(ArrayList<NoticeAttachFile> fileList);
    }

    public void setUnReadNoticeCntInterfaceCallback(UnReadNoticeCntInterface callback) {
        unReadNoticeCntInterface = callback;
    }

    public void setNoticeListInterfaceCallback(NoticeListInterface callback) {
        noticeListInterface = callback;
    }

    public void setNoticeViewUIInterfaceCallback(NoticeViewUIInterface callback) {
        noticeViewUIInterface = callback;
    }

    public void setNoticeViewAttachFileListInterfaceCallback(NoticeViewAttachFileListInterface callback) {
        noticeViewAttachFileListInterface = callback;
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
     * Joins the map entries as key=value pairs separated by &; for the entries idx=12 then page=1
     * it returns ?idx=12&page=1, and for an empty map just ?.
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
            if (request == REQUEST_GET_UNREAD_NOTICE_LIST) {
                LogHelper.d(TAG, "REQUEST_GET_UNREAD_NOTICE_LIST");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_notice_NewCnt.json");
            } else if (request == REQUEST_GET_NOTICE_LIST) {
                LogHelper.d(TAG, "REQUEST_GET_NOTICE_LIST");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_notice_list.json");
            } else if (request == REQUEST_SEARCH_NOTICE_LIST) {
                LogHelper.d(TAG, "REQUEST_SEARCH_NOTICE_LIST");
                // Search uses the same endpoint as the plain list; the two differ only in the body
                // the caller supplies.
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_notice_list.json");
            } else if (request == REQUEST_GET_NOTICE_VIEW) {
                LogHelper.d(TAG, "REQUEST_GET_NOTICE_VIEW");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_notice_view.json");
            } else if (request == REQUEST_GET_ATTACHED_FILE_LIST) {
                LogHelper.d(TAG, "REQUEST_GET_ATTACHED_FILE_LIST");
                url = new URL(ServerAddress.HTTPS_SERVER_ADDRESS + ":9850/get/get_notice_file_list.json");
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

    /**
     * Unlike the conference task, this runs the handlers even when result is negative. responseBody
     * may then be null, and each handler must cope with that.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        LogHelper.d(TAG, "onPostExecute result = " + result);

        // Routes by the same request code used in onPreExecute; the two list codes share one
        // handler, so one NoticeListInterface serves both.
        if (request == REQUEST_GET_UNREAD_NOTICE_LIST) {
            onPostExecute_UnReadNoticeCntInterface(responseBody);
        } else if (request == REQUEST_GET_NOTICE_LIST) {
            onPostExecute_NoticeListInterfaceCallback(responseBody);
        } else if (request == REQUEST_SEARCH_NOTICE_LIST) {
            onPostExecute_NoticeListInterfaceCallback(responseBody);
        } else if (request == REQUEST_GET_NOTICE_VIEW) {
            onPostExecute_NoticeViewUIInterfaceCallback(responseBody);
        } else if (request == REQUEST_GET_ATTACHED_FILE_LIST) {
            postExecute_getAttachedFileList(responseBody);
        }
    }

    /**
     * Parses a JSON array of file objects. An empty array passes null, and an empty or non-array
     * body is caught and also passes null. If an element fails partway, the files built before it
     * are still passed: a failure at index 2 yields a list of two.
     */
    private void postExecute_getAttachedFileList(String responseBody) {
        ArrayList<NoticeAttachFile> nafs = null;

        try {
            JSONArray jArray = new JSONArray(responseBody);

            if (jArray.length() > 0) {
                nafs = new ArrayList<NoticeAttachFile>();
                for (int k = 0; k < jArray.length(); k++) {
                    JSONObject json = jArray.getJSONObject(k);

                    // Each field keeps its NoticeAttachFile default when its key is absent from
                    // the element.
                    NoticeAttachFile nafInfo = new NoticeAttachFile();
                    if (json.has("idx")) {
                        nafInfo.idx = json.getString("idx");
                    }

                    if (json.has("file_name")) {
                        nafInfo.file_name = json.getString("file_name");
                    }

                    if (json.has("message_origin")) {
                        nafInfo.message_origin = json.getString("message_origin");
                    }

                    if (json.has("file_type")) {
                        nafInfo.file_type = json.getString("file_type");
                    }

                    nafs.add(nafInfo);
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "postExecute_getAttachedFileList " + e.getMessage());
        }

        if (noticeViewAttachFileListInterface != null) {
            noticeViewAttachFileListInterface.notifyFileList(nafs);
        }
    }

    /**
     * Forwards the body only when a view callback is set; no parsing happens here.
     */
    private void onPostExecute_NoticeViewUIInterfaceCallback(String value) {
        if (noticeViewUIInterface != null) {
            LogHelper.d(TAG, "onPostExecute_NoticeViewUIInterfaceCallback");
            noticeViewUIInterface.notifyViewNotice(value);
        }
    }

    private void onPostExecute_NoticeListInterfaceCallback(String value) {
        if (noticeListInterface != null) {
            LogHelper.d(TAG, "onPostExecute_NoticeListInterfaceCallback");
            noticeListInterface.notifyNoticeList(value);
        }
    }

    /**
     * Takes the cnt of the first array element that has one and parses it as an int, so
     * [{"total":5},{"cnt":"3"}] reports 3. If the array or that cnt cannot be parsed, the count
     * stays 0, and the callback is still called.
     */
    private void onPostExecute_UnReadNoticeCntInterface(String value) {
        int result = 0;
        try {
            JSONArray jArray = new JSONArray(value);

            if (jArray.length() > 0) {
                for (int k = 0; k < jArray.length(); k++) {
                    JSONObject json = jArray.getJSONObject(k);

                    if (json.has("cnt")) {
                        result = Integer.parseInt(json.getString("cnt"));
                        LogHelper.d(TAG, "onPostExecute_UnReadNoticeCntInterface cnt = " + result);
                        // Stops at the first cnt found; cnt values in later elements are ignored.
                        break;
                    }
                }
            }

        } catch (Exception e) {
            LogHelper.e(TAG, "onPostExecute_UnReadNoticeCntInterface " + e.getMessage());
        }

        if (unReadNoticeCntInterface != null) {
            unReadNoticeCntInterface.notifyUnReadNoticeCnt(result);
        }
    }

    /**
     * Copies each known key that is present into a new NoticeListInfoClass and leaves absent ones
     * at the class defaults. Any exception, including the one from a null json, returns null
     * instead of a partly filled object, so callers must check for null.
     */
    public static NoticeListInfoClass getNoticeInfoFromJSON(JSONObject json) {
        NoticeListInfoClass nlic = new NoticeListInfoClass();
        try {
            if (json.has("rnum")) {
                nlic.rnum = json.getString("rnum");
            }

            if (json.has("idx")) {
                nlic.idx = json.getString("idx");
            }

            if (json.has("subject")) {
                nlic.subject = json.getString("subject");
            }

            if (json.has("start_time")) {
                nlic.start_time = json.getString("start_time");
            }

            if (json.has("end_time")) {
                nlic.end_time = json.getString("end_time");
            }

            if (json.has("reg_time")) {
                nlic.reg_time = json.getString("reg_time");
            }

            if (json.has("check_yn")) {
                nlic.check_yn = json.getString("check_yn");
            }

            if (json.has("auth_id")) {
                nlic.auth_id = json.getString("auth_id");
            }
        } catch (Exception e) {
            LogHelper.e(AsyncNoticeSeverRequest.TAG, "getNoticeInfoFromJSON " + e.getMessage());
            nlic = null;
        }

        return nlic;
    }



}
