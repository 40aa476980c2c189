/*
 * An AsyncTask that uploads one chat attachment over HTTP and then posts it as a file message to a
 * single or multiple chat room, through either the Firebase or the Parse chat manager. Callers set
 * the room key, room type, single user, UI callback and backend before executing. doInBackground
 * picks the destination name, rejects oversized files and publishes the request so that
 * onProgressUpdate, on the UI thread, records a pending ChatDownloadInfo, notifies the UI and
 * starts the post. The background thread then polls every 200 ms for the percent written by the
 * HTTP handler's onProgress and broadcasts it locally as "chat.progress_update". When the server
 * returns a file name, that name is matched back to the saved record to send the message.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraFile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatDownloadInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.FirebaseChatManager;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Integer result is 1 for success, -1 for a file or interrupt exception, and -2 when the file
 * is over the size limit.
 */
public class AsyncUploadExtraFile extends AsyncTask<Void, RequestExtraFileUploadInfo, Integer> {

    private static final String TAG = AsyncUploadExtraFile.class.getSimpleName();

    private Context mContext = null;
    private File mUploadFile;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Set by the background thread before polling and cleared by the HTTP success or failure
     * callback, which ends the poll loop.
     */
    private boolean isUploading = false;
    /**
     * Percent from 0 to 100, written by the HTTP onProgress callback and read by the poll loop.
     */
    private int uploadPercent = 0;
    /**
     * This field and the upload message, file size and original name fields are filled in
     * onProgressUpdate and copied into every progress broadcast.
     */
    private String mClient_key = "";
    private String uploadMessage = "";
    private String mRoomKey;
    private String mRoomType = "single";
    private String mSingleUser = "";
    private long mFileSize = 0;
    private String mOriginFileName = "";
    /**
     * When true, the file's own name is uploaded as is instead of one produced by
     * ChatUtils.makeDestFileName.
     */
    private boolean mUseOriginFileName = false;

    private AsyncExtraFileProcessCallback uiCallback;

    /**
     * Keyed by the upload URL (UPLOAD_URL plus the destination name), so the server response and
     * the failure path can recover the client key.
     */
    private HashMap<String, ChatDownloadInfo> savedFileInfoMap = new HashMap<>();
    private ChatUtils.ChatMakeCallFromType mCallFromType = ChatUtils.ChatMakeCallFromType.FIREBASE; //default value

    public AsyncUploadExtraFile(Context context, File uploadFile) {
        mContext = context;
        mUploadFile = uploadFile;
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    }

    public void setUseOriginFileName(boolean au) {
        mUseOriginFileName = au;
    }

    public void setRoomKey(String roomKey) {
        mRoomKey = roomKey;
    }

    public void setRoomType(String room_type) {
        mRoomType = room_type;
    }

    public void setSingleUser(String user) {
        mSingleUser = user;
    }

    public void setUICallback(AsyncExtraFileProcessCallback cb) {
        uiCallback = cb;
    }

    /**
     * Lets the UI draw a placeholder before the transfer starts; it receives the upload URL, the
     * client key, the byte size and the original name.
     */
    public interface AsyncExtraFileProcessCallback {
        void notiyPreMakeExtraFileUI(String fileName, String clientkey, long fileSize, String ofileName);
    }

    public void setCallFrom(ChatUtils.ChatMakeCallFromType callFrom) {
        mCallFromType = callFrom;
    }

    @Override
    protected Integer doInBackground(Void... param) {

        String newDesFileName = null;
        RequestParams params = new RequestParams();

        if (mUseOriginFileName == true) {
            newDesFileName = mUploadFile.getName();
        } else {
            // A generated name is used when available; a null or empty result falls back to the
            // file's own name.
            newDesFileName = ChatUtils.makeDestFileName(mContext, mUploadFile.getAbsolutePath(), 0);
            if (newDesFileName == null || newDesFileName.isEmpty()) {
                newDesFileName = mUploadFile.getName();
                LogHelper.d(TAG, "doInBackground newDesFileName = " + newDesFileName);
            }
        }

        long originFileSize = mUploadFile.length();

        // The limit is checked before any network work; -2 makes onPostExecute show the
        // maximum-size toast.
        if (ChatUtils.UPLOAD_MAX_LIMITE_SIZE < originFileSize) {
            LogHelper.d(TAG, "error fileSize = " + originFileSize);
            return new Integer(-2);
        }

        try {
            // An unreadable or missing file ends the task with -1.
            params.put("uploadFile", newDesFileName, mUploadFile);
        } catch (FileNotFoundException e) {
            LogHelper.e(TAG, "Error AsyncUploadExtraFile " + e.getMessage());
            return new Integer(-1);
        }

        params.put("uploadFolder", "upload/");
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        //이렇게 만들어서 publishProgress를 호출해야 onProgressUpdate호출 되어 ui를 그릴수 있는 callback이 호출됨
        RequestExtraFileUploadInfo uploadInfo = new RequestExtraFileUploadInfo();
        uploadInfo.uploadFileParams = params;
        uploadInfo.uploadFileName = newDesFileName;
        uploadInfo.origin_file_byte_size = originFileSize;
        uploadInfo.originFileName = mUploadFile.getName();  //original file name

        // 이 Method를 콜하면 onProgressUpdate이 Call됨..
        publishProgress(uploadInfo);

        // The flag is set only after the request has been handed to the UI thread; the loop below
        // waits for the HTTP callbacks.
        isUploading = true;

        //파일 업로드 중일때 프로그레스바를 가동 하는 쓰레드
        while (isUploading){
            try {
                Thread.sleep(200);

                // Reaching 100 ends polling with success even before onSuccess arrives; the final
                // broadcast with finish=true comes from the HTTP handler. For example, 512 of 1024
                // bytes written gives 50, which is broadcast and then polling continues.
                if(uploadPercent >= 100) {
                    uploadPercent = 100;
                    return new Integer(1);
                }
                // Intermediate percentages are broadcast with finish=false.
                updateProgressBar(uploadPercent, false);

            } catch (InterruptedException e) {
                LogHelper.e(TAG, "InterruptedException " + e.getMessage());
                return new Integer(-1);
            }
        }

        // Reached when a callback clears the flag, including onFailure, which reports its own
        // failure toast; onPostExecute only logs a 1.
        return new Integer(1);
    }

    @Override
    //업로드할 파일의 전송시간과 파일 명을 가져오기 위해 Callback 처리
    protected void onProgressUpdate(RequestExtraFileUploadInfo... progress) {
        // Runs on the UI thread and builds the pending message record that later steps look up by
        // upload URL.
        super.onProgressUpdate(progress);

        ChatDownloadInfo chatDownloadInfo = new ChatDownloadInfo();
        chatDownloadInfo.image_room_key = mRoomKey;
        if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
            // The client message key comes from whichever backend mCallFromType selects.
            chatDownloadInfo.image_client_key = FirebaseChatManager.getInstance(mContext).makeClientMsgKey();
        } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
            chatDownloadInfo.image_client_key = ParseUserManager.getInstance().getParseChatRoomManager().makeClientMsgKey();
        }
        chatDownloadInfo.image_thumb_file_name = "";
        chatDownloadInfo.image_create_time = CommUtil.currentTime();
        chatDownloadInfo.image_data = null;
        chatDownloadInfo.image_from_user = DBManager.getInstance(mContext).selectUserInfo().user_id;
        chatDownloadInfo.contentType = "file";
        chatDownloadInfo.upload_finish = "N";
        // This URL is both the map key and the "fileName" extra in every broadcast.
        chatDownloadInfo.upload_message = ServerAddress.UPLOAD_URL + progress[0].uploadFileName;
        chatDownloadInfo.downloadFilePath = "";
        chatDownloadInfo.originFileName = progress[0].originFileName;  //original file name 저장
        LogHelper.d(TAG, "upload_message = " + chatDownloadInfo.upload_message + " , " + chatDownloadInfo.originFileName);

        uploadMessage = chatDownloadInfo.upload_message;
        mClient_key = chatDownloadInfo.image_client_key;
        mFileSize = progress[0].origin_file_byte_size;
        mOriginFileName = chatDownloadInfo.originFileName;

        // The record must be saved before the post starts, because both HTTP callbacks look it up.
        savedFileInfoMap.put(chatDownloadInfo.upload_message, chatDownloadInfo);

        if (uiCallback != null) {
            uiCallback.notiyPreMakeExtraFileUI(chatDownloadInfo.upload_message, chatDownloadInfo.image_client_key, progress[0].origin_file_byte_size, chatDownloadInfo.originFileName);
        }

        updateProgressBar(uploadPercent, false);

        // The upload is started from here so the UI placeholder exists first.
        sendFileByHttp(progress[0].uploadFileParams, progress[0].origin_file_byte_size);
    }

    @Override
    protected void onPostExecute(Integer value) {
        super.onPostExecute(value);
        // A 1 only logs; -1 and -2 show the failure and size-limit toasts.
        if (value.intValue() == 1) {
            LogHelper.e(TAG, "onPostExecute upload success");
        } else if (value.intValue() == -1) {
            LogHelper.e(TAG, "onPostExecute upload exception");
            Toast.makeText(mContext, R.string.chat_file_upload_fail, Toast.LENGTH_SHORT).show();
        } else if (value.intValue() == -2) {
            LogHelper.e(TAG, "onPostExecute upload fail");
            Toast.makeText(mContext, R.string.chat_max_file_send_size, Toast.LENGTH_LONG).show();
        }
    }

    private void sendFileByHttp(RequestParams params, long fileSize) {

        LogHelper.e(TAG, "sendFileByHttp Start " + "originFileSize = " + fileSize);

        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = new String(responseBody);
                LogHelper.e(TAG, "sendFileByHttp onSuccess " + responseString);
                // Clearing the flag stops polling, and the forced 100 with finish=true marks the
                // upload as done in the UI.
                isUploading = false;
                updateProgressBar(100, true);

                try {
                    JSONObject jResonse = new JSONObject(responseString);
                    // A message is sent only when the response holds file_name; a response that is
                    // not JSON is just logged.
                    if (jResonse.has("file_name")) {
                        String fileName = (String) jResonse.get("file_name");
                        sendFileMessage(fileName, fileSize);
                    }
                } catch (JSONException e) {
                    LogHelper.e(TAG, "Error sendFileByHttp = " + e.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHelper.e(TAG, "sendFileByHttp fail");

                isUploading = false;
                updateProgressBar(100, true);
                Toast.makeText(mContext, R.string.chat_file_send_fail, Toast.LENGTH_SHORT).show();

                // Reports the failure for the pending message created in onProgressUpdate, using
                // its upload URL as the key.
                sendFailProcess(uploadMessage);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // For example, 300 of 1200 bytes gives 25; an unknown or zero total leaves the
                // percent at 0.
                if (totalSize > 0)
                    uploadPercent = (int) (((double) bytesWritten / (double) totalSize) * 100);
                else
                    uploadPercent = 0;
            }
        });
    }

    private void sendFileMessage(String fileName, long fileSize) {

        try {
            // The URL rebuilt from the server's file name must equal the key saved in
            // onProgressUpdate; if the server changed the name, the lookup misses and only the
            // error is logged.
            String fileUrl = ServerAddress.UPLOAD_URL + fileName; //완성된 fileName

            ChatDownloadInfo imageInfo = savedFileInfoMap.get(fileUrl);

            // A single room also needs a non-null user. Note that the argument order differs
            // between the single and multiple send calls.
            if ((mRoomType.equalsIgnoreCase("single")) && (mSingleUser != null) && (imageInfo != null)) {

                LogHelper.e(TAG, "send Single sendFileMessage ... " + fileUrl);

                if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
                    FirebaseChatManager.getInstance(mContext).execSendChatSingleExtraFile(
                            imageInfo.image_client_key,
                            fileUrl,
                            mSingleUser,
                            "file",
                            Long.toString(fileSize),
                            imageInfo.originFileName
                    );
                } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
                    ParseUserManager.getInstance().getParseChatRoomManager().execSendChatSingleExtraFile(
                            imageInfo.image_client_key,
                            fileUrl,
                            mSingleUser,
                            "file",
                            Long.toString(fileSize),
                            imageInfo.originFileName
                    );
                }
            } else if ((mRoomType.equalsIgnoreCase("multiple")) && (imageInfo != null)) {

                LogHelper.e(TAG, "send Multiple sendFileMessage ... " + fileUrl);

                if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
                    FirebaseChatManager.getInstance(mContext).execSendChatMultipleExtraFile(
                            imageInfo.image_room_key,
                            fileUrl,
                            "file",
                            imageInfo.image_client_key,
                            Long.toString(fileSize),
                            imageInfo.originFileName
                    );
                } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
                    ParseUserManager.getInstance().getParseChatRoomManager().execSendChatMultipleExtraFile(
                            imageInfo.image_room_key,
                            fileUrl,
                            "file",
                            imageInfo.image_client_key,
                            Long.toString(fileSize),
                            imageInfo.originFileName
                    );
                }


            } else {
                LogHelper.e(TAG, "Error sendFileMessage imageInfo null" + fileUrl);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Error sendFileMessage " + e.getMessage());
        }
    }

    //Broadcast the current upload progress
    private synchronized void updateProgressBar(int progress, boolean finish) {

        Intent intent = new Intent();
        intent.setAction("chat.progress_update");
        intent.putExtra("fileName", uploadMessage);
        intent.putExtra("percent", progress);
        intent.putExtra("finish", finish);
        intent.putExtra("roomKey", mRoomKey);
        intent.putExtra("clientKey", mClient_key);
        intent.putExtra("uploadMsgType", "file");
        intent.putExtra("fileSize", mFileSize);
        intent.putExtra("originFileName", mOriginFileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void sendFailProcess(String msgKey) {

        // Codes depend on room and backend: single gives 202 for Firebase or 2005 for Parse, and
        // multiple gives 207 or 2006. Any other room type logs and returns without reporting.
        int errorCode = -1;
        if (mRoomType.equalsIgnoreCase("single")) {
            if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
                errorCode = 202;
            } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
                errorCode = 2005;
            }
        } else if (mRoomType.equalsIgnoreCase("multiple")) {
            if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
                errorCode = 207;
            } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
                errorCode = 2006;
            }
        } else {
            LogHelper.e(TAG, "Error romm type");
            return;
        }

        //filenName으로 clientKey 얻기
        ChatDownloadInfo imageInfo = savedFileInfoMap.get(msgKey);
        LogHelper.e(TAG, "sendFailProcess " + msgKey + " , " + imageInfo.image_client_key);

        if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
            // The Firebase handler takes the code first, then the client key and -21; the Parse
            // handler takes the key first, then the code.
            FirebaseChatManager.getInstance(mContext).errorHandler(errorCode, imageInfo.image_client_key, -21, "");
        } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
            ParseUserManager.getInstance().getParseChatRoomManager().errorHandler(imageInfo.image_client_key, errorCode, "");
        }
    }
}
