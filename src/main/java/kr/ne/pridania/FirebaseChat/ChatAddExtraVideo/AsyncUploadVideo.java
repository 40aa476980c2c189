/*
 * Uploads one chosen video and its thumbnail to the chat upload server, then posts a video message
 * to a Firebase or Parse chat room. The caller sets the room key, room type, single user, call
 * source and UI callback before execute, because doInBackground and the later steps read them.
 * doInBackground checks the size and builds both requests, then hands them to onProgressUpdate on
 * the UI thread. onProgressUpdate records a ChatDownloadInfo and starts both HTTP posts. Meanwhile
 * the background thread polls the shared uploadPercent and isUploading fields, which the video
 * response handler updates. On success the server file name is mapped back to that record, stored
 * and sent as a message; on failure the chat manager's error handler is called.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraVideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
 * Takes no input. The progress type carries the single prepared RequestVideoUploadInfo. The
 * Integer result is 1, -1 or -2, and onPostExecute turns it into a log line or toast.
 */
public class AsyncUploadVideo extends AsyncTask<Void, RequestVideoUploadInfo, Integer> {
    private static final String TAG = AsyncUploadVideo.class.getSimpleName();
    private Context mContext;
    private Uri selectedVideoUri;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Thumbnail name derived from the server video name. It is both the uploaded thumbnail's file
     * name and the local temp thumbnail's name.
     */
    private String uploadThumbVideoFile = "";
    private String mRoomKey;
    /**
     * UPLOAD_URL plus the server video file name. It is the key into savedVideoImageMap and the
     * fileName extra of every progress broadcast. It stays empty until onProgressUpdate has run.
     */
    private String uploadMessage = "";
    private String videoDataPath = "";
    /**
     * Written by the video handler's onProgress and read by the polling loop in doInBackground; 0
     * to 100.
     */
    private int uploadPercent = 0;
    /**
     * True from the hand-off to onProgressUpdate until the video upload handler reports success or
     * failure.
     */
    private boolean isUploading = false;
    private String mClient_key = "";

    private String mRoomType = "single";
    private String mSingleUser = "";

    private ChatUtils.ChatMakeCallFromType mCallFromType = ChatUtils.ChatMakeCallFromType.FIREBASE;
    private String myID;

    public interface AsyncVideoProcessCallback {
        void notiyPreMakeVideoUI(String uploadMessage, String client_key, String thumbFileName);
    }

    private AsyncVideoProcessCallback uiCallback = null;
    /**
     * Keyed by upload_message. Filled in onProgressUpdate and read back by sendVideoMessage and
     * sendFailProcess.
     */
    HashMap<String, ChatDownloadInfo> savedVideoImageMap = new HashMap<String, ChatDownloadInfo>();

    public AsyncUploadVideo(Context mContext, Uri selectedVideoUri) {
        this.mContext = mContext;
        this.selectedVideoUri = selectedVideoUri;

        LogHelper.d(TAG, "selectedVideoUri = " + this.selectedVideoUri.getPath());
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // Sender id read once from the local DB and stored as image_from_user on the record.
        myID = DBManager.getInstance(mContext).selectUserInfo().user_id;
    }

    public void setUICallback(AsyncVideoProcessCallback cb) {
        this.uiCallback = cb;
    }

    public void setRoomKey(String roomKey) {
        this.mRoomKey = roomKey;
    }

    public void setRoomType(String roomType) {
        this.mRoomType = roomType;
    }

    public void setSingleUser(String singleUser) {
        this.mSingleUser = singleUser;
    }

    public void setCallFrom(ChatUtils.ChatMakeCallFromType from) {
        this.mCallFromType = from;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // -1 makes onPostExecute show the generic upload-fail toast.
        File tempThumbDir = ChatUtils.makeTempThumbDirectory(mContext, mRoomKey);
        if (tempThumbDir == null) {
            return -1;
        }

        boolean isDocumentContract = DocumentsContract.isDocumentUri(mContext, this.selectedVideoUri);
        LogHelper.e(TAG, "isDocumentContract = " + isDocumentContract);

        // Resolved file path, used for the size check, the upload body, thumbnail rotation and the
        // record's downloadFilePath.
        videoDataPath = ChatUtils.getPathFromURI(mContext, this.selectedVideoUri);
        LogHelper.e(TAG, "videoDataPath = " + videoDataPath);

        RequestParams params = new RequestParams();
        String toServerFileName = ChatUtils.makeDestFileName(mContext, videoDataPath, 0);
        File uploadVideoFile = new File(videoDataPath);
        long fileSize = uploadVideoFile.length();

        // The check is strict, so a file exactly at UPLOAD_MAX_LIMITE_SIZE passes and one byte
        // more returns -2 (the max-size toast).
        if (ChatUtils.UPLOAD_MAX_LIMITE_SIZE < fileSize) {
            LogHelper.d(TAG, "error fileSize = " + fileSize);

            return -2;
        } else {
            try {
                params.put("uploadFile", toServerFileName, uploadVideoFile);
            } catch (FileNotFoundException ex) {
                LogHelper.e(TAG, "Error AsyncUploadVideo " + ex.getMessage());
                return -1;
            }
            params.put("uploadFolder", "upload/");
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            // The frame taken from the URI is resized with target 210 and passed with the file
            // path to getRotateBitmap. The result is then compressed to PNG bytes, which become
            // both the upload body and the bubble image.
            Bitmap bmpVideo = CommUtil.getThumbVideo(mContext, selectedVideoUri);
            Bitmap resizeVideo = CommUtil.resizeBitmapImageFn(bmpVideo, 210);
            Bitmap saveImage = CommUtil.getRotateBitmap(resizeVideo, videoDataPath);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            saveImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            ByteArrayInputStream bis = new ByteArrayInputStream(stream.toByteArray());

            RequestParams param_thumb = new RequestParams();
            // Deriving the thumbnail name from toServerFileName keeps the two uploaded files
            // paired.
            uploadThumbVideoFile = ChatUtils.makeVideoThumbFileName(toServerFileName);
            param_thumb.put("uploadFile", bis, uploadThumbVideoFile);
            param_thumb.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            param_thumb.put("uploadFolder", "upload/");

            RequestVideoUploadInfo uInfo = new RequestVideoUploadInfo();
            uInfo.videoThumbRequestParams = param_thumb;
            uInfo.videoFileRequestParams = params;
            uInfo.thumbFileName = uploadThumbVideoFile;
            uInfo.thumbImageInByte = stream.toByteArray();

            uInfo.videoFileName = toServerFileName;
            uInfo.origin_video_byte_size = uploadVideoFile.length();
            uInfo.originFileName = uploadVideoFile.getName();

            LogHelper.d(TAG, "Video originFileName " + uInfo.originFileName);

            // local temp thumbnail is written at lower quality
            ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
            saveImage.compress(Bitmap.CompressFormat.PNG, 40, tempStream);
            ChatUtils.writeTempThumbImage(tempThumbDir, uploadThumbVideoFile, tempStream.toByteArray());
            // Must be true before the hand-off; otherwise the polling loop below would end at
            // once.
            isUploading = true;
            // This is AsyncTask's own varargs publishProgress, not the private two-argument
            // overload. It delivers uInfo to onProgressUpdate on the UI thread, and the HTTP
            // uploads start there.
            publishProgress(uInfo);

            // The bitmaps are no longer needed once both PNG byte arrays have been produced.
            bmpVideo.recycle();
            resizeVideo.recycle();
            saveImage.recycle();

            // Polls every 200 ms, returning 1 once the percent reaches 100 and otherwise
            // broadcasting the current percent. When a handler clears isUploading the loop also
            // ends with 1. Upload failure therefore shows up through the handler's toast and
            // sendFailProcess, not through the return value.
            while (isUploading) {
                try {
                    Thread.sleep(200); //0.2s
                    if (uploadPercent >= 100) {
                        uploadPercent = 100;

                        return 1;
                    } else {
                        // The private overload sends its broadcast straight from this background
                        // thread.
                        publishProgress(uploadPercent, false);
                    }
                } catch (InterruptedException e) {
                    LogHelper.e(TAG, "InterruptedException " + e.getMessage());

                    return -1;
                }
            }

            return 1;
        }
    }

    @Override
    protected void onProgressUpdate(RequestVideoUploadInfo... values) {
        super.onProgressUpdate(values);
        ChatDownloadInfo downloadInfo = new ChatDownloadInfo();

        downloadInfo.image_room_key = mRoomKey;
        // The client message key comes from whichever chat backend mCallFromType names.
        if(mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE){
            downloadInfo.image_client_key = FirebaseChatManager.getInstance(mContext).makeClientMsgKey();
        }else if(mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE){
            downloadInfo.image_client_key = ParseUserManager.getInstance().getParseChatRoomManager().makeClientMsgKey();
        }

        downloadInfo.image_thumb_file_name = values[0].thumbFileName;
        downloadInfo.image_create_time = CommUtil.currentTime();

        downloadInfo.image_data = values[0].thumbImageInByte;
        downloadInfo.image_from_user = myID;
        downloadInfo.contentType = "video";
        downloadInfo.upload_finish = "N";

        // Same format that sendVideoMessage rebuilds from the server response, so both lookups hit
        // the same map entry.
        downloadInfo.upload_message =  ServerAddress.UPLOAD_URL + values[0].videoFileName;

        downloadInfo.downloadFilePath = videoDataPath;
        downloadInfo.originFileName = values[0].originFileName;

        LogHelper.d(TAG, "upload_message = " + downloadInfo.upload_message);
        // Stored for the progress broadcasts and for the failure lookup in sendFailProcess.
        uploadMessage  = downloadInfo.upload_message;
        mClient_key = downloadInfo.image_client_key;
        savedVideoImageMap.put(downloadInfo.upload_message, downloadInfo);

        // Lets the UI show the outgoing video bubble before the upload finishes, identified by
        // upload message, client key and thumbnail name.
        if (uiCallback != null) {
            uiCallback.notiyPreMakeVideoUI(downloadInfo.upload_message, downloadInfo.image_client_key, downloadInfo.image_thumb_file_name);
        }

        // Both posts are asynchronous. Only the video handler drives isUploading and the progress;
        // a thumbnail failure only shows a toast.
        sendVideoThumbImageByHttp(values[0].videoThumbRequestParams);
        sendVideoByHttp(values[0].videoFileRequestParams, values[0].origin_video_byte_size);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // 1 means finished polling, -1 an exception or missing temp dir, -2 a file over the size
        // limit.
        if (result == 1) {
            LogHelper.e(TAG, "onPostExecute upload success");
        } else if (result == -1) {
            LogHelper.e(TAG, "onPostExecute upload exception");
            Toast.makeText(mContext, R.string.chat_file_upload_fail, Toast.LENGTH_SHORT).show();
        } else if (result == -2) {
            LogHelper.e(TAG, "onPostExecute upload fail");
            Toast.makeText(mContext, R.string.chat_max_file_send_size, Toast.LENGTH_LONG).show();
        }
    }

    private void sendVideoThumbImageByHttp(RequestParams params) {
        LogHelper.e(TAG, "sendVideoByHttp Start");
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                LogHelper.e(TAG, "sendVideoThumbImageByHttp onSuccess");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHelper.e(TAG, "sendVideoThumbImageByHttp fail");
                Toast.makeText(mContext, mContext.getString(R.string.chat_video_send_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendVideoByHttp(RequestParams params, long originVideoSize) {
        LogHelper.e(TAG, "sendVideoByHttp Start originVideoSize = " + originVideoSize);
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // isUploading is cleared and a finished broadcast sent before the message goes
                // out, so the polling loop exits and the progress UI closes.
                String result = new String(responseBody);
                LogHelper.e(TAG, "sendVideoByHttp onSuccess " + result);
                isUploading = false;
                publishProgress(100, true);

                try {
                    JSONObject _parser = new JSONObject(result);
                    // No message is sent if the JSON lacks file_name or does not parse; only a log
                    // line is written.
                    if (_parser.has("file_name")) {
                        String file_name = (String) _parser.get("file_name");
                        sendVideoMessage(file_name, originVideoSize);
                    }
                } catch (JSONException e) {
                    LogHelper.e(TAG, "Error sendVideoByHttp = " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHelper.e(TAG, "sendVideoByHttp fail");

                // Failure also broadcasts 100 with finish true so the progress display ends, then
                // reports the error through sendFailProcess.
                isUploading = false;
                publishProgress(100, true);
                Toast.makeText(mContext, mContext.getString(R.string.chat_video_send_fail), Toast.LENGTH_SHORT).show();

                sendFailProcess(uploadMessage);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Example: 512 of 2048 bytes gives 0.25, so 25. The cast truncates, so 2047 of
                // 2048 gives 99. A totalSize of 0 or less leaves 0.
                int _percent = 0;
                if(totalSize > 0) {
                    double calBytesWritten = (double) bytesWritten * 1 / totalSize;
                    _percent = (int) (calBytesWritten * 100);
                }
                uploadPercent = _percent;
            }
        });
    }

    private void sendFailProcess(String uploadMessage){
        // Stays -1 if the call source is neither FIREBASE nor PARSE. The chosen code goes to the
        // manager's error handler unchanged.
        int errorCode = -1;
        if(mRoomType.equalsIgnoreCase("single")){
            if(mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE){
                errorCode = 202;

            }else if(mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE){
                errorCode = 2005;

            }
        }else if(mRoomType.equalsIgnoreCase("multiple")){
            if(mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE){
                errorCode = 207;

            }else if(mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE){
                errorCode = 2006;

            }
        }else{
            LogHelper.e(TAG, "Error romm type");
            return;
        }

        ChatDownloadInfo downloadInfo = savedVideoImageMap.get(uploadMessage);
        LogHelper.e(TAG, "sendFailProcess " + uploadMessage + " , " + downloadInfo.image_client_key);
        // The two handlers take the client key and error code in different argument orders.
        if(mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE){
            FirebaseChatManager.getInstance(mContext).errorHandler(errorCode, downloadInfo.image_client_key
                    , -21, "");
        }else if(mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE){
            ParseUserManager.getInstance().getParseChatRoomManager().errorHandler(downloadInfo.image_client_key
                    , errorCode, "");
        }
    }

    private void sendVideoMessage(String postFileName, long originVideoSize) {
        // Rebuilds the map key from the server's name. It finds the record only when the server
        // returned the same name that was sent as toServerFileName.
        String fileName = ServerAddress.UPLOAD_URL + postFileName;
        ChatDownloadInfo imageInfo = savedVideoImageMap.get(fileName);
        DBManager.getInstance(mContext).insertChatVideo(imageInfo);

        // Single rooms also need mSingleUser as recipient; multiple rooms use the room key saved
        // on the record.
        if (mRoomType.equalsIgnoreCase("single") && mSingleUser != null && imageInfo != null) {
            LogHelper.e(TAG, "send Single sendVideoMessage ... " + fileName);

            if(mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE){
                // The original size in bytes is sent as a decimal string, e.g. 1048576 becomes
                // "1048576".
                FirebaseChatManager.getInstance(mContext).execSendChatSingleExtraFile(imageInfo.image_client_key,
                        fileName, mSingleUser, "video", Long.toString(originVideoSize), imageInfo.originFileName);
            }else if(mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE){
                ParseUserManager.getInstance().getParseChatRoomManager().execSendChatSingleExtraFile(imageInfo.image_client_key,
                        fileName, mSingleUser, "video", Long.toString(originVideoSize), imageInfo.originFileName);
            }
        } else if (mRoomType.equalsIgnoreCase("multiple") && imageInfo != null) {
            LogHelper.e(TAG, "send Multiple sendVideoMessage ... " + fileName);

            if(mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE){
                FirebaseChatManager.getInstance(mContext).execSendChatMultipleExtraFile(imageInfo.image_room_key,
                        fileName, "video", imageInfo.image_client_key, Long.toString(originVideoSize), imageInfo.originFileName);
            }else if(mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE){
                ParseUserManager.getInstance().getParseChatRoomManager().execSendChatMultipleExtraFile(imageInfo.image_room_key,
                        fileName, "video", imageInfo.image_client_key, Long.toString(originVideoSize), imageInfo.originFileName);
            }
        } else {
            LogHelper.e(TAG, "Error sendVideoMessage imageInfo null" + fileName);
        }
    }

    /**
     * Synchronized because the polling loop and the HTTP handlers both call it. Each call sends
     * one local "chat.progress_update" broadcast tagged with the upload message, room key and
     * client key.
     */
    private synchronized void publishProgress(int percent, boolean upload_finished) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("chat.progress_update");

        intentBroadcast.putExtra("fileName", uploadMessage);
        intentBroadcast.putExtra("percent", percent);
        intentBroadcast.putExtra("finish", upload_finished);
        intentBroadcast.putExtra("roomKey", mRoomKey);
        intentBroadcast.putExtra("clientKey", mClient_key);
        intentBroadcast.putExtra("uploadMsgType", "video");

        mBroadcastManager.sendBroadcast(intentBroadcast);
    }
}
