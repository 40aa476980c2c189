/*
 * Uploads a list of image files to the upload URL, one multipart POST per file, and reports one
 * result code to an optional callback. doInBackground reads each file, scales it to the screen's
 * longer side, rotates it, compresses it into memory and passes the request to publishProgress, so
 * each POST starts from onProgressUpdate on the main thread. uploadCheckMap holds the index of
 * every file still waiting for a reply. Each success or failure reply removes its index, and an
 * empty map clears isUploading, which ends the polling in doInBackground. onPostExecute then
 * passes the returned code to the callback, if one was set by then.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

/**
 * The progress type carries one prepared request per file, and the result is the status code
 * handed to the callback.
 */
public class AsyncUploadBoardImage extends AsyncTask<Void, AsyncUploadBoardImage.UploadImageParams, Integer> {
    private static final String TAG = AsyncUploadBoardImage.class.getSimpleName();

    /**
     * This flag is volatile because the background polling loop reads it while finishUploadCheck
     * writes it from the reply handler.
     */
    private volatile boolean                isUploading = false;
    private Context                         context;
    private ArrayList<String>               pathList;
    private ArrayList<String>               uploadNameList;
    private UploadFinishInterface           uploadFinishInterface = null;
    /**
     * finishUploadCheck sets this to 1, but onPostExecute overwrites it with the value returned by
     * doInBackground.
     */
    private int                             resultCode = -1;
    /**
     * The keys are the file indexes 0 to n-1, and each value equals its key. The map is touched
     * only inside code that locks this object.
     */
    private HashMap<Integer, Integer>       uploadCheckMap = new HashMap<>();

    /**
     * The index lets a reply find and remove its own entry in uploadCheckMap.
     */
    public class UploadImageParams{
        int             index;
        RequestParams   requestParams;
    }

    public interface UploadFinishInterface{
        void notifyUploadFinish(int resultCode);
    }

    /**
     * The two lists are read in parallel by index. If uploadNameList is shorter than pathList, get
     * throws, and the catch returns -2.
     */
    public AsyncUploadBoardImage(Context context, ArrayList<String> pathList, ArrayList<String> uploadNameList) {
        this.context = context;
        this.pathList = pathList;
        this.uploadNameList = uploadNameList;
    }

    public void setResultCallback(UploadFinishInterface uploadFinishInterface) {
        this.uploadFinishInterface = uploadFinishInterface;
    }

    @Override
    protected Integer doInBackground(Void... integers) {
        LogHelper.d(TAG, "AsyncUploadImage start doInBackground = " + pathList.size());

        // Every index goes into the map before any request is published, so an early reply cannot
        // empty the map while later files are still queued.
        for (int index = 0; index < pathList.size(); index++){
            uploadCheckMap.put(index, index);
        }

        try {
            for (int index = 0; index < pathList.size(); index++) {
                String path = pathList.get(index);
                String uploadName = uploadNameList.get(index);

                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                if (ChatUtils.Extension(path).equalsIgnoreCase("png")) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                }

                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // For a 1080 x 2340 display, this gives 2340 for both resize steps.
                int dismensionSize = Math.max(dm.widthPixels, dm.heightPixels);
                Bitmap bitmap = CommUtil.resizeBitmapImageFn(CommUtil.resizeScaleBitmapImageFn(path, dismensionSize), dismensionSize);
                bitmap = CommUtil.getRotateBitmap(bitmap, path);
                // Returning -3 stops the loop at once. Files already published still upload, but
                // their replies are not awaited.
                if (bitmap == null) {
                    // 이미지 회전에 실패했을경우
                    return -3;
                } else {
                    // 이미지 회전 성공
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Quality 100 keeps the most detail for JPEG. PNG is lossless and ignores the
                    // quality value.
                    bitmap.compress(compressFormat, 100, bytes);
                    ByteArrayInputStream bs = new ByteArrayInputStream(bytes.toByteArray());
                    LogHelper.d(TAG, "origen byte = " + bytes.size());

                    UploadImageParams uploadImageParams = new UploadImageParams();
                    RequestParams requestParams = new RequestParams();
                    // The file is sent as the "uploadFile" part, using uploadName as its file
                    // name.
                    requestParams.put("uploadFile", bs, uploadName);

                    requestParams.put("oauth_token", "YOUR_OAUTH_TOKEN");
                    requestParams.put("uploadFolder", "board/");
                    uploadImageParams.requestParams = requestParams;
                    uploadImageParams.index = index;

                    publishProgress(uploadImageParams);
                }
            }

        } catch (Exception e) {
            // Any exception while preparing a file, such as a decode or index error, ends the task
            // with -2.
            LogHelper.e(TAG, "Error doInBackground " + e.getMessage());
            return -2;
        }

        // Set only after every image has been published. If a reply clears the map before this
        // line, the map is already empty and the flag stays false.
        synchronized (this) {
            isUploading = !uploadCheckMap.isEmpty();
        }
        // Polls every 200 ms until finishUploadCheck clears the flag. An empty pathList leaves
        // the flag false, so the loop ends on its first check.
        while(true) {
            try {
                Thread.sleep(200);
                if(!isUploading) {
                    break;
                }
            } catch (Exception e) {
                LogHelper.e(TAG, e.getMessage());
                // Only an exception from sleep, such as an interrupt, reaches this catch, and it
                // yields -1.
                return -1;
            }
        }

        // A result of 1 means every published file got a reply, not that every upload succeeded.
        return 1;
    }

    @Override
    protected void onProgressUpdate(UploadImageParams... values) {
        super.onProgressUpdate(values);
        // Each publishProgress call passes exactly one UploadImageParams, so only the first
        // element is used.
        sendImageByHttp(values[0]);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        LogHelper.d(TAG, "AsyncUploadImage onPostExecute end = " + integer);

        resultCode = integer;
        if (uploadFinishInterface != null) {
            uploadFinishInterface.notifyUploadFinish(resultCode);
        }
    }

    private void sendImageByHttp(final UploadImageParams params) {
        LogHelper.d(TAG, "UploadImageParams " + params.index);

        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params.requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                LogHelper.d(TAG, "sendImageByHttp onSuccess");
                finishUploadCheck(params.index);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                LogHelper.d(TAG, "sendImageByHttp onFailure");
                // A failure removes the index just like a success does, so one failed file cannot
                // stall the polling loop.
                finishUploadCheck(params.index);
            }
        });
    }

    private synchronized void finishUploadCheck(int finishIndex) {
        // This containsKey guard makes a second reply for the same index harmless.
        if (uploadCheckMap.containsKey(finishIndex)) {
            uploadCheckMap.remove(finishIndex);
        }

        // Only the reply that empties the map clears isUploading.
        if (uploadCheckMap.size() == 0) {
            LogHelper.d(TAG, "finishUploadCheck ok");
            resultCode = 1;
            isUploading = false;
        }
    }
}
