/*
 * Turns each picked image into an uploadable full image and a thumbnail, then uploads both and
 * posts a chat message. In the background, doInBackground scales, rotates and encodes each URI and
 * hands a RequestImageUploadInfo to onProgressUpdate on the UI thread. There a ChatDownloadInfo
 * record is stored in savedImageMap under ServerAddress.UPLOAD_URL plus the destination file name,
 * the thumbnail is posted, and only its success starts the full-image post, whose success sends
 * the message through the Firebase or Parse manager. Every stage is reported as a local
 * "chat.progress_update" broadcast. setRoomKey and setRoomType must be called before execute,
 * since later steps call equalsIgnoreCase on the room type.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraImage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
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
 * Purpose : 채팅 대화방에 이미지를 올릴 때 각각 태스크로 썸네일 파일 만들고
 *           이미지를 업로드 한다.
 */

public class AsyncMakeThumbAndUploadImage extends AsyncTask<Void, RequestImageUploadInfo, Integer> {
    private static final String TAG = "AsyncMakeThumbAndUploadImage";
    /**
     * Called once per image on the UI thread, after its client key is made, with the upload URL
     * key, that client key and the thumbnail file name.
     */
    public interface AsyncImageProcessCallback {
        public void notiySendImage(String destFileName, String clientKey, String tempThumb); // 전송중
    }
    Context context;
    /**
     * Peer user id for single rooms; while it is null, sendImageMessage sends nothing for a single
     * room.
     */
    private String singleUser = null;
    private String mRoomKey;
    private String mRoomType;
    private String myID;

    /**
     * Records keyed by UPLOAD_URL + destination file name, written in onProgressUpdate and looked
     * up by publishProgress, sendImageMessage and sendFailProcess with the same rebuilt string.
     */
    HashMap<String, ChatDownloadInfo> savedImageMap = new HashMap<String, ChatDownloadInfo>();
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Picks which manager makes client keys, sends messages and handles errors; any value other
     * than FIREBASE or PARSE leaves the client key unset and skips sending.
     */
    private ChatUtils.ChatMakeCallFromType mCallFromType = ChatUtils.ChatMakeCallFromType.FIREBASE;
    AsyncImageProcessCallback uiCallback;

    /**
     * Processed in array order; the index feeds the destination file name and the renamed photo
     * name.
     */
    Uri[] mImagePathUris = null;

    /**
     * Reads the current user's id from the local DB once; it becomes image_from_user on every
     * record.
     */
    public AsyncMakeThumbAndUploadImage(Context context, Uri[] mImagePathUris) {
        LogHelper.d(TAG, "AsyncMakeThumbAndUploadImage");
        this.context = context;
        this.mImagePathUris = mImagePathUris;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        myID = DBManager.getInstance(context).selectUserInfo().user_id;
    }

    public void setSingleType(String user) {
        singleUser = user;
    }
    public void setRoomKey(String roomKey) { this.mRoomKey = roomKey; }
    public void setRoomType(String roomType) { this.mRoomType = roomType; }
    public void setUICallback(AsyncImageProcessCallback cb) { this.uiCallback = cb; }
    public void setCallFrom(ChatUtils.ChatMakeCallFromType f) { this.mCallFromType = f; }


    @Override
    protected Integer doInBackground(Void... voids) {
        long startTM = System.currentTimeMillis();
        File temp_thumb_dir = ChatUtils.makeTempThumbDirectory(context, mRoomKey);
        if (temp_thumb_dir == null) return -1;

        // Taken once so every renamed photo in this batch shares one timestamp and differs only by
        // index.
        long currentTime = new Date().getTime();
        for (int i = 0; i < mImagePathUris.length; i++) {
            try {
                Uri imgUri = mImagePathUris[i];
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                String file_name = CommUtil.getFileNameByFileUri(context, imgUri);
                // When the URI yields no display name, a name is taken from the URI path instead.
                if (file_name.isEmpty()) {
                    String temp_url = imgUri.getPath();
                    file_name = CommUtil.getFileNameFromURL(temp_url);
                }
                String strExtension = ChatUtils.Extension(file_name);
                // Only a png extension keeps PNG encoding for both uploads; "a.PNG" gives PNG,
                // "b.gif" gives JPEG.
                if (strExtension.equalsIgnoreCase("png")) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                }

                // Full image: decoded with 960, resized to 960, then rotated from the URI's
                // orientation; origin_bp stays unrotated so the thumbnail can be built from it
                // too.
                Bitmap origin_bp = CommUtil.resizeScaleBitmapImageFn(context, imgUri, 960);
                Bitmap mBitmapResized = CommUtil.resizeBitmapImageFn(origin_bp, 960);
                Bitmap mBitmapFile = CommUtil.getRotateBitmap(context, mBitmapResized, imgUri);
                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                // Quality 100; the encoded size is later sent as the message's file size.
                mBitmapFile.compress(compressFormat, 100, ostream);
                ByteArrayInputStream byteStreamToUpload = new ByteArrayInputStream(ostream.toByteArray());
                LogHelper.d(TAG, "origen byte = " + ostream.size());

                RequestParams orignParam = new RequestParams();
                String destFileName = ChatUtils.makeDestFileName(context, file_name, i);
                orignParam.put("uploadFile", byteStreamToUpload, destFileName);
                orignParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
                orignParam.put("uploadFolder", "upload/");

                RequestParams thumbParam = new RequestParams();
                ByteArrayOutputStream thumbOstream=new ByteArrayOutputStream();
                int thumb_width = 210;
                // The "thumb_" prefix is what sendThumbImageByHttp checks in the server reply
                // before starting the full upload.
                String destThumbFileName = "thumb_" + destFileName;
                Bitmap mBitmapThumbResized = CommUtil.resizeBitmapImageFn(origin_bp, thumb_width);
                Bitmap mBitmapThumb = CommUtil.getRotateBitmap(context, mBitmapThumbResized, imgUri);

                mBitmapThumb.compress(compressFormat, 100, thumbOstream);
                ByteArrayInputStream byteThumbStreamToUpload = new ByteArrayInputStream(thumbOstream.toByteArray());
                thumbParam.put("uploadFile", byteThumbStreamToUpload, destThumbFileName);
                thumbParam.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
                thumbParam.put("uploadFolder", "upload/");
                RequestImageUploadInfo info = new RequestImageUploadInfo(orignParam, thumbParam, i, destFileName, destThumbFileName);
                info.setOriginByteSize(ostream.size());
                // "rtc_temp.jpg" is renamed, e.g. index 2, time 123456, jpg extension gives
                // photo_2_123456.jpg.
                if (file_name.equals("rtc_temp.jpg")) {
                    info.originFileName = String.format("photo_%d_%s.%s", i, String.valueOf(currentTime), strExtension);
                } else {
                    info.originFileName = file_name;
                }

                // A second encode at quality 40 gives the local preview bytes and the temp
                // thumbnail file; the uploaded thumbnail uses the quality-100 copy.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                mBitmapThumb.compress(compressFormat, 40, stream);
                info.setThumbBitmap(stream.toByteArray());
                ChatUtils.writeTempThumbImage(temp_thumb_dir, destThumbFileName, stream.toByteArray());
                // Hands this image to onProgressUpdate at once, so its upload starts while later
                // images are still being encoded.
                publishProgress(info);

                // Recycled only after every compress call that uses them has finished.
                origin_bp.recycle();
                mBitmapResized.recycle();
                mBitmapFile.recycle();
                mBitmapThumbResized.recycle();
                mBitmapThumb.recycle();

            } catch (Exception e) {
                LogHelper.e(TAG, "Error AsyncMakeThumbAndUploadImage " + e.getMessage());
            }
        }
        long endTM = System.currentTimeMillis();
        LogHelper.e(TAG, "doInBackground time = " + String.valueOf(endTM - startTM));

        return 1;
    }

    @Override
    protected void onProgressUpdate(RequestImageUploadInfo... values) {
        super.onProgressUpdate(values);
        ChatDownloadInfo imageInfo = new ChatDownloadInfo();
        imageInfo.image_room_key = mRoomKey;
        if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
            imageInfo.image_client_key = FirebaseChatManager.getInstance(context).makeClientMsgKey();
        } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
            imageInfo.image_client_key = ParseUserManager.getInstance().getParseChatRoomManager().makeClientMsgKey();
        }
        imageInfo.image_thumb_file_name = values[0].thumbFileName;
        imageInfo.image_create_time = CommUtil.currentTime();
        imageInfo.image_data = values[0].thumbImageInByte;
        imageInfo.image_from_user = myID;
        imageInfo.contentType = "image";
        imageInfo.upload_finish = "Y";
        // This string is the map key and the broadcast fileName; each HTTP callback rebuilds it
        // the same way.
        String server_file_name = ServerAddress.UPLOAD_URL + values[0].newFileNmae;
        imageInfo.upload_message = server_file_name;
        imageInfo.originFileName = values[0].originFileName;
        LogHelper.e(TAG, "onProgressUpdate upload image = " + imageInfo.originFileName);
        savedImageMap.put(imageInfo.upload_message, imageInfo);

        if (uiCallback != null) {
            uiCallback.notiySendImage(imageInfo.upload_message, imageInfo.image_client_key, imageInfo.image_thumb_file_name);
        }

        ChatUtils.DownloadStatusCode statCode = ChatUtils.DownloadStatusCode.START;
        // The private four-argument overload, which broadcasts rather than calling AsyncTask's
        // publishProgress.
        publishProgress(server_file_name, 0, false, statCode);

        sendThumbImageByHttp(values[0]);
    }

    /**
     * Posts the thumbnail; the full image is posted only when the reply has a file_name starting
     * with "thumb_", after a SUCCESS broadcast at 0% not finished. A reply that is not JSON goes
     * to sendFailProcess.
     */
    private void sendThumbImageByHttp(RequestImageUploadInfo uploadInfo) {
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, uploadInfo.thumbParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String strResp = new String(responseBody);
                LogHelper.e(TAG, "sendThumbImageByHttp response " + strResp);
                try {
                    JSONObject jsonResp = new JSONObject(strResp);
                    if (jsonResp.has("file_name")) {
                        String res_fileName = (String) jsonResp.get("file_name");
                        LogHelper.e(TAG, "sendThumbImageByHttp res_fileName " + res_fileName);
                        if (res_fileName.startsWith("thumb_")) {  // 호출시 이름과 맞는 파일명 인가?
                            String server_file_name = ServerAddress.UPLOAD_URL + uploadInfo.newFileNmae;
                            ChatUtils.DownloadStatusCode statCode = ChatUtils.DownloadStatusCode.SUCCESS;
                            publishProgress(server_file_name, 0, false, statCode);
                            sendImageByHttp(uploadInfo);
                        }
                    }
                } catch (JSONException jsonEx) {
                    LogHelper.e(TAG, "Error sendThumbImageByHttp = " + jsonEx.getMessage());
                    String server_file_name = ServerAddress.UPLOAD_URL + uploadInfo.newFileNmae;
                    sendFailProcess(server_file_name);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHelper.e(TAG, "sendThumbImageByHttp onFailure " + statusCode);
                // The "thumb " prefix tells this failure apart from the full-image failure toast.
                Toast.makeText(context,"thumb " + context.getString(R.string.chat_image_send_fail), Toast.LENGTH_SHORT).show();
                String server_file_name = ServerAddress.UPLOAD_URL + uploadInfo.newFileNmae;
                sendFailProcess(server_file_name);
            }
        });

    }

    /**
     * Posts the full image; any JSON reply broadcasts 100% finished SUCCESS before file_name is
     * checked, and the message is sent only when file_name is present.
     */
    private void sendImageByHttp(RequestImageUploadInfo uploadInfo) {
        LogHelper.e(TAG, "sendImageByHttp Start");
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, uploadInfo.orignParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String strResp = new String(responseBody);
                LogHelper.e(TAG, "sendImageByHttp response " + strResp);

                try {
                    JSONObject jsonResp = new JSONObject(strResp);
                    String server_file_name = ServerAddress.UPLOAD_URL + uploadInfo.newFileNmae;
                    publishProgress(server_file_name, 100, true, ChatUtils.DownloadStatusCode.SUCCESS);
                    if (jsonResp.has("file_name")) {
                        String res_fileName = (String) jsonResp.get("file_name");
                        // Uses the server's returned name, so sendImageMessage finds the record
                        // only if it matches the destination name sent.
                        sendImageMessage(res_fileName, uploadInfo.origin_byte_size);
                    }
                } catch (JSONException jsonEx) {
                    LogHelper.e(TAG, "Error sendImageByHttp = " + jsonEx.getMessage());
                    String server_file_name = ServerAddress.UPLOAD_URL + uploadInfo.newFileNmae;
                    sendFailProcess(server_file_name);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHelper.e(TAG, "sendImageByHttp onFailure " + statusCode);
                String server_file_name = ServerAddress.UPLOAD_URL + uploadInfo.newFileNmae;
                publishProgress(server_file_name, 100, true, ChatUtils.DownloadStatusCode.ERROR_UNKNOWN);
                Toast.makeText(context, context.getString(R.string.chat_image_send_fail) + " : " + statusCode, Toast.LENGTH_SHORT).show();
                sendFailProcess(server_file_name);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // A total of 1 is ignored; otherwise e.g. 150000 of 600000 bytes gives 25, and a
                // total of 0 or less gives 0%.
                if (totalSize == 1) return; // totalSize 1 은 무시한다.
                int uploadPercent = 0;
                if (totalSize > 0) uploadPercent = (int)(((double)bytesWritten/(double)totalSize) * 100);
                String server_file_name = ServerAddress.UPLOAD_URL + uploadInfo.newFileNmae;
                ChatUtils.DownloadStatusCode statCode = ChatUtils.DownloadStatusCode.DOWNLOADING;
                publishProgress(server_file_name, uploadPercent, false, statCode);
            }
        });
    }

    /**
     * fileSize is the locally encoded full-image size. A single room needs singleUser and the
     * record, a multiple room only the record and uses its room key; any other case only logs.
     */
    private void sendImageMessage(String destname, long fileSize) {
        String server_file_name = ServerAddress.UPLOAD_URL + destname;
        ChatDownloadInfo imageInfo = savedImageMap.get(server_file_name);

        if (mRoomType.equalsIgnoreCase("single") && singleUser != null && imageInfo != null) {
            LogHelper.e(TAG, "send Single sendImageMessage ... " + server_file_name);
            if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
                FirebaseChatManager.getInstance(context).execSendChatSingleExtraFile(imageInfo.image_client_key, server_file_name, singleUser, "image",
                        Long.toString(fileSize), imageInfo.originFileName);
            } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
                ParseUserManager.getInstance().getParseChatRoomManager().execSendChatSingleExtraFile(imageInfo.image_client_key, server_file_name, singleUser, "image",
                        Long.toString(fileSize), imageInfo.originFileName);
            }
        } else if (mRoomType.equalsIgnoreCase("multiple") && imageInfo != null) {
            LogHelper.e(TAG, "send Multiple sendImageMessage ... " + server_file_name);
            if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
                FirebaseChatManager.getInstance(context).execSendChatMultipleExtraFile(imageInfo.image_room_key, server_file_name, "image",
                        imageInfo.image_client_key, Long.toString(fileSize), imageInfo.originFileName);
            } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
                ParseUserManager.getInstance().getParseChatRoomManager().execSendChatMultipleExtraFile(imageInfo.image_room_key, server_file_name, "image",
                        imageInfo.image_client_key, Long.toString(fileSize), imageInfo.originFileName);
            }
        } else {
            LogHelper.e(TAG, "Error sendImageMessage imageInfo null " + server_file_name);
        }
    }

    /**
     * Synchronized; expects a record under max_file_name, since the client key is read from it
     * without a null check.
     */
    private synchronized void publishProgress(String max_file_name, int uploadPercent, boolean isFinish, ChatUtils.DownloadStatusCode statusCode) {
        ChatDownloadInfo imageInfo = savedImageMap.get(max_file_name);
        Intent intent = new Intent();
        intent.setAction("chat.progress_update");
        intent.putExtra("fileName", max_file_name);
        intent.putExtra("percent", uploadPercent);
        intent.putExtra("finish", isFinish);
        intent.putExtra("roomKey", mRoomKey);
        intent.putExtra("clientKey", imageInfo.image_client_key);
        intent.putExtra("uploadMsgType", "image");

        mBroadcastManager.sendBroadcast(intent);
    }

    private void sendFailProcess(String server_file_name) {
        // Code by room type and backend: single gives 202 Firebase or 2005 Parse, multiple gives
        // 207 or 2006; any other room type returns without reporting.
        int errCode = -1;
        if (mRoomType.equalsIgnoreCase("single")) {
            if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
                errCode = 202;
            } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
                errCode = 2005;
            }
        } else if (mRoomType.equalsIgnoreCase("multiple")) {
            if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
                errCode = 207;
            } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
                errCode = 2006;
            }
        } else {
            LogHelper.e(TAG, "Error room type");
            return;
        }
        ChatDownloadInfo info = savedImageMap.get(server_file_name);
        LogHelper.e(TAG, "sendFailProcess " + server_file_name + " , " + info.image_client_key);
        // The two handlers take the error code and client key in opposite order.
        if (mCallFromType == ChatUtils.ChatMakeCallFromType.FIREBASE) {
            FirebaseChatManager.getInstance(context).errorHandler(errCode, info.image_client_key, -20, "");
        } else if (mCallFromType == ChatUtils.ChatMakeCallFromType.PARSE) {
            ParseUserManager.getInstance().getParseChatRoomManager().errorHandler(info.image_client_key, errCode, "");
        }

    }
}
