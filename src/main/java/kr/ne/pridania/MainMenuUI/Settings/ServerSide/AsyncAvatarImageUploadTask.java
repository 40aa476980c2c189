/*
 * Uploads a user's avatar as two files: a circular crop of what the ImageView currently shows, and
 * a scaled, rotated copy of the picked image. onPreExecute renders the circle on the UI thread.
 * doInBackground encodes both images into upload parameter sets and publishes them.
 * onProgressUpdate then posts the thumbnail, and the full image is posted only after the server
 * answers with a file name starting with "thumb_". Outcomes reach the registered
 * AvatarUploadInterface either as a negative code or as success with a download URL. onPostExecute
 * reports only background-step errors; network results arrive later through the HTTP callbacks.
 */
package kr.ne.pridania.MainMenuUI.Settings.ServerSide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import kr.ne.pridania.FirebaseChat.ChatAddExtraImage.RequestImageUploadInfo;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONObject;

/**
 * The progress type carries the prepared pair of upload requests to the UI thread; the Integer
 * result is 1 when preparation succeeded, otherwise a negative code.
 */
public class AsyncAvatarImageUploadTask extends AsyncTask<Void, RequestImageUploadInfo, Integer> {
    private static final String TAG = AsyncAvatarImageUploadTask.class.getSimpleName();
    private final Context context;
    private final Uri originAvatarUri;
    private final ImageView avatarImageView;
    /**
     * Created in onPreExecute, compressed in doInBackground and recycled in onPostExecute, so it
     * lives for exactly one run of the task.
     */
    private Bitmap avatarBitMap = null;
    private AvatarUploadInterface uploadAvatarInterface;
    /**
     * Must be set before execute; while it is null, neither success nor failure is delivered
     * anywhere.
     */
    public void setUICallback(AvatarUploadInterface uploadAvatarInterface) { this.uploadAvatarInterface = uploadAvatarInterface; }

    /**
     * Set when the circular crop could not be built, so doInBackground returns -4 before touching
     * the missing bitmap.
     */
    private boolean error_onPreExecute = false;

    public AsyncAvatarImageUploadTask(Context context, Uri originAvatarUri, ImageView avatarImageView) {
        this.context = context;
        this.originAvatarUri = originAvatarUri;
        this.avatarImageView = avatarImageView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        try {
            // The view must already be laid out: a zero width or height makes createBitmap throw,
            // and that lands in the catch below.
            avatarBitMap = Bitmap.createBitmap(avatarImageView.getWidth(), avatarImageView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(avatarBitMap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, avatarBitMap.getWidth(), avatarBitMap.getHeight());

            paint.setAntiAlias(true); // 테두리 안티에일리어싱

            canvas.drawARGB(0, 0, 0, 0); // View 부분에 투명으로 칠하고
            paint.setColor(0xFF424242); // 임의의 색

            // 캔버스에 원을 그린다.
            canvas.drawCircle(avatarBitMap.getWidth() / 2, avatarBitMap.getHeight() / 2, avatarBitMap.getWidth() / 2, paint);

            // The view's current content is drawn onto a separate bitmap, so the thumbnail is what
            // is on screen, not the picked file.
            Bitmap viewBitMap = Bitmap.createBitmap(avatarBitMap.getWidth(), avatarBitMap.getHeight(), Bitmap.Config.ARGB_8888);
            avatarImageView.draw(new Canvas(viewBitMap));
            // SRC_IN keeps the view's pixels only where the grey circle is opaque, leaving the
            // corners transparent. The radius is half the width, so a 200x300 view gives a
            // 200-wide circle centred at (100,150).
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(viewBitMap, rect, rect, paint);
            // Its pixels are already copied into avatarBitMap, so the temporary bitmap can be
            // released here.
            viewBitMap.recycle();
        }catch(Exception e) {
            LogHelper.e(TAG, "Error onPreExecute " + e.getMessage());
            error_onPreExecute = true;
        }
    }


    @Override
    protected Integer doInBackground(Void... voids) {


        try {

            if(error_onPreExecute) return -4;
            //파일명설정
            String fileName = CommUtil.getFileNameByFileUri(context, originAvatarUri);

            // Falls back to the last segment of the URI path when the content lookup yields an
            // empty name.
            if (fileName.isEmpty()) fileName = CommUtil.getFileNameFromURL(originAvatarUri.getPath());
            LogHelper.e(TAG, "AsyncAvatarImageUploadTask = " + fileName);

            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            // The extension only chooses the encoding of the full-size image: "png" in any case
            // gives PNG, any other non-empty extension gives JPEG, and no extension aborts with
            // -1.
            final String ext = ChatUtils.Extension(fileName);
            if(ext.isEmpty()) return -1;
            if(ext.equalsIgnoreCase("png")) compressFormat = Bitmap.CompressFormat.PNG;

            // An empty generated name aborts with -2; the thumbnail name below is derived from it.
            final String uploadFileName = ChatUtils.makeDestFileName(context, fileName, 0);
            if(uploadFileName.isEmpty()) return -2;
            // The "thumb_" prefix is what sendThumbImageByHttp checks in the server's reply before
            // sending the full image.
            final String thumbName = "thumb_" + uploadFileName;

            ByteArrayOutputStream croppedBytes = new ByteArrayOutputStream();
            // The crop is always PNG so its transparent corners survive; PNG is lossless, so the
            // quality value 70 has no effect.
            avatarBitMap.compress(Bitmap.CompressFormat.PNG, 70, croppedBytes);

            ByteArrayInputStream thumbM_inputStream = new ByteArrayInputStream(croppedBytes.toByteArray());

            RequestParams uploadThumbnailParams = new RequestParams();
            uploadThumbnailParams.put("uploadFile", thumbM_inputStream, thumbName);
            // The access token is read once here, when the request is prepared, not when it is
            // sent.
            uploadThumbnailParams.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            uploadThumbnailParams.put("uploadFolder", "avatar/");


            // The picked image passes through scaling, resizing (both given 960) and rotation
            // derived from the URI, then is encoded at quality 100 in the format chosen above.
            Bitmap upload_origin_Bitmap = CommUtil.resizeScaleBitmapImageFn(context, originAvatarUri, 960);
            Bitmap upload_resize_Bitmap = CommUtil.resizeBitmapImageFn(upload_origin_Bitmap, 960);
            final Bitmap upload_rotate_Bitmap = CommUtil.getRotateBitmap(context, upload_resize_Bitmap, originAvatarUri);

            ByteArrayOutputStream originByte = new ByteArrayOutputStream();
            upload_rotate_Bitmap.compress(compressFormat, 100, originByte);
            ByteArrayInputStream originByteStream = new ByteArrayInputStream(originByte.toByteArray());

            LogHelper.d(TAG, "origen byte = " + originByte.size());

            RequestParams uploadOriginParams = new RequestParams();
            uploadOriginParams.put("uploadFile", originByteStream, uploadFileName);
            uploadOriginParams.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            uploadOriginParams.put("uploadFolder", "avatar/");


            RequestImageUploadInfo requestInfo = new RequestImageUploadInfo(uploadOriginParams, uploadThumbnailParams, 0, uploadFileName, thumbName);
            // Runs onProgressUpdate on the UI thread, which starts the upload chain while this
            // method goes on to recycle bitmaps and return 1.
            publishProgress(requestInfo);

            // The encoded bytes are already held in the request streams, so freeing these bitmaps
            // does not affect the upload.
            upload_origin_Bitmap.recycle();
            upload_resize_Bitmap.recycle();
            upload_rotate_Bitmap.recycle();

        }catch(Exception e) {
            LogHelper.e(TAG, "Error AsyncAvatarImageUploadTask " + e.getMessage());
            // Any failure in preparation, including a failing CommUtil or ChatUtils call,
            // collapses into -10.
            return -10;
        }
        return 1;
    }


    @Override
    protected void onProgressUpdate(RequestImageUploadInfo... requestImageUploadInfo) {
        super.onProgressUpdate(requestImageUploadInfo);

        // Only index 0 is read because doInBackground publishes exactly once.
        sendThumbImageByHttp(requestImageUploadInfo[0]);
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        super.onPostExecute(resultCode);

        // Safe point to free the crop: doInBackground has finished with it whatever the result
        // code.
        if(avatarBitMap != null) avatarBitMap.recycle();

        // Code 1 is not reported here, because success is known only after both HTTP posts
        // complete.
        if(resultCode != 1)  {
            sendFailProcess(resultCode);
        }


    }





    /**
     * 프로필 이미지를 서버에 업로드한다.
     * @param requestImageUploadInfo thumb 이미지만 업로드한다.
     */
    private void sendThumbImageByHttp(final RequestImageUploadInfo requestImageUploadInfo) {
        // The thumbnail is sent first; its failures map to -100 (HTTP failure), -101 (unparsable
        // reply), -102 (no file_name) and -103 (name without the "thumb_" prefix).
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, requestImageUploadInfo.thumbParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseByte) {

                String jsonString = new String(responseByte);
                LogHelper.e(TAG, "sendThumbImageByHttp response " + jsonString);

                try {
                    JSONObject schedule = new JSONObject(jsonString);
                    if (schedule.has("file_name")) {
                        String res_fileName = (String)schedule.get("file_name");
                        LogHelper.e(TAG, "sendThumbImageByHttp res_fileName = " + res_fileName);
                        // Only this branch continues to the full-size upload; every other outcome
                        // ends the chain with a failure code.
                        if(res_fileName.startsWith("thumb_")) {
                            sendOriginImageByHttp(requestImageUploadInfo);
                        }
                        else sendFailProcess(-103);

                    } else sendFailProcess(-102);

                } catch(Exception e) {
                    LogHelper.e(TAG, "Error sendThumbImageByHttp = " + e.getMessage());
                    sendFailProcess(-101);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable e) {
                LogHelper.e(TAG, "sendThumbImageByHttp onFailure " + statusCode);
                sendFailProcess(-100);
            }
        });
    }

    /**
     * 프로필 이미지를 서버에 업로드한다.
     * @param requestImageUploadInfo 원본 이미지만 업로드한다.
     */
    private void sendOriginImageByHttp(final RequestImageUploadInfo requestImageUploadInfo) {
        // Failures map to -104 (unparsable reply), -105 (no file_name) and -106 (HTTP failure). On
        // success the URL is AVATAR_DOWNLOAD_URL with the returned name appended, so a reply of
        // "a.jpg" yields that base followed by "a.jpg".
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, requestImageUploadInfo.orignParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseByte) {

                String jsonString = new String(responseByte);
                LogHelper.e(TAG, "sendOriginImageByHttp response " + jsonString);

                try {
                    JSONObject schedule = new JSONObject(jsonString);
                    if (schedule.has("file_name")) {
                        String res_fileName = (String)schedule.get("file_name");
                        LogHelper.e(TAG, "sendOriginImageByHttp res_fileName = " + res_fileName);
                        sendSuccessProcess(ServerAddress.AVATAR_DOWNLOAD_URL + res_fileName);
                    }
                    else sendFailProcess(-105);

                } catch(Exception e) {
                    LogHelper.e(TAG, "Error sendThumbImageByHttp = " + e.getMessage());
                    sendFailProcess(-104);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable e) {
                LogHelper.e(TAG, "sendOriginImageByHttp onFailure " + statusCode);
                sendFailProcess(-106);
            }
        });
    }



    /**
     * Reports through the callback if one is set; with no callback the code is only visible in
     * earlier log lines.
     */
    private void sendFailProcess(final int resultCode) {

        if(uploadAvatarInterface != null)
            uploadAvatarInterface.notifyUploadResult(false, resultCode, null);
    }

    private void sendSuccessProcess(final String uploadFileUrl) {

        if(uploadAvatarInterface != null)
            uploadAvatarInterface.notifyUploadResult(true, 1, uploadFileUrl);
    }








    /**
     * Receives true, 1 and the download URL on success, or false, a negative code and null on
     * failure.
     */
    public interface AvatarUploadInterface {
        void notifyUploadResult(final boolean result_success, final int resultCode, final String uploadedImage_url);
    }



}
