/*
 * Uploads a batch of local images to the sign-up upload URL and reports a single result code to a
 * callback. doInBackground re-encodes each image off the main thread and hands each multipart
 * request to onProgressUpdate, which posts it from the main thread. The HTTP responses share the
 * resultCode and isUploading fields with the background thread, which waits on the flag. When the
 * flag clears, onPostExecute passes the resultCode field, not doInBackground's return value, to
 * the callback.
 */
package kr.ne.pridania.MainMenuUI.GoodTelSignUp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

public class AsyncUploadImage extends AsyncTask<Void, AsyncUploadImage.UploadImageParams, Integer>{

    private static final String TAG = AsyncUploadImage.class.getSimpleName();
    private Context context;
    private ArrayList<String> pathList;
    private ArrayList<String> uploadNameList;
    /**
     * Counts successful responses only, so it reaches pathList.size() only when every upload has
     * succeeded.
     */
    AtomicInteger atomicInteger = new AtomicInteger(0);
    private boolean isUploading = false;
    private UploadFinishInterface uploadFinishInterface = null;
    /**
     * Value passed to the callback: 1 when all uploads succeed, 400 when any upload fails, -2 when
     * preparing an image throws, -3 when the wait throws.
     */
    private int resultCode = -1;


    public AsyncUploadImage(Context ctx, ArrayList<String> pathList, ArrayList<String> uploadNameList){
        context = ctx;
        this.pathList = pathList;
        this.uploadNameList = uploadNameList;
    }

    /**
     * onPostExecute reads this once, so it must be set before the task ends; with no callback set,
     * the result is dropped.
     */
    public void setResultCallback(UploadFinishInterface uploadFinishInterface){
        this.uploadFinishInterface = uploadFinishInterface;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        LogHelper.d(TAG, "AsyncUploadImage start doInBackground = " + pathList.size());

        // Set before the first post is published, so a failure that arrives while later images
        // are still being prepared keeps the flag cleared.
        isUploading = true;
        try{
            for(int i = 0; i< pathList.size(); i++){
                String path = pathList.get(i);
                // uploadNameList is read with the same index, so it needs at least as many entries
                // as pathList; a shorter list throws here and the task ends with -2.
                String uploadName = uploadNameList.get(i);

                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

                // Only a png extension keeps PNG; every other file is re-encoded as JPEG.
                if(ChatUtils.Extension(path).equalsIgnoreCase("png")){
                    compressFormat = Bitmap.CompressFormat.PNG;
                }

                Bitmap bitmap = CommUtil.resizeBitmapImageFn(CommUtil.resizeScaleBitmapImageFn(path, 960), 960);
                Bitmap rotateBitmap = CommUtil.getRotateBitmap(bitmap, path);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting, and PNG is lossless and ignores it;
                // each encoded image stays in memory until its post is sent.
                rotateBitmap.compress(compressFormat, 100, baos);
                ByteArrayInputStream bis = new ByteArrayInputStream(baos.toByteArray());

                LogHelper.d(TAG, "origen byte = " + baos.size());

                UploadImageParams uploadImageParams = new UploadImageParams();

                RequestParams requestParams = new RequestParams();
                requestParams.put("uploadFile", bis, uploadName);
                requestParams.put("oauth_token", "YOUR_OAUTH_TOKEN");
                requestParams.put("uploadFolder", "upload/");

                uploadImageParams.requestParams = requestParams;
                uploadImageParams.index = i;
                uploadImageParams.uploadName = uploadName;
                // publishProgress returns at once, so the loop prepares the next image without
                // waiting for any post to finish.
                publishProgress(uploadImageParams);
            }
        }
        catch (Exception e){
            LogHelper.e(TAG, "Error doInBackground " + e.getMessage());
            resultCode = -2;
            return resultCode;
        }

        // Polls every 200 ms until the flag is cleared. Example with three images: successes bring
        // the counter to 1, 2 and 3, and the third success clears the flag with resultCode 1. If
        // the second upload fails instead, the flag clears at once with 400 while the third may
        // still be pending.
        while(isUploading){
            try {
                Thread.sleep(200);
                if(!isUploading)
                    break;
            } catch (Exception e) {
                LogHelper.e(TAG, e.getMessage());
                resultCode = -3;
                return resultCode;
            }
        }

        return 1;
    }

    @Override
    protected void onProgressUpdate(UploadImageParams... params) {
        super.onProgressUpdate(params);

        sendImageByHttp(params[0]);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        LogHelper.d(TAG, "AsyncUploadImage onPostExecute end resultCode = " + resultCode);

        if(uploadFinishInterface != null){
            uploadFinishInterface.notifyUploadFinish(resultCode);
        }

    }

    private void sendImageByHttp(UploadImageParams params){

        LogHelper.d(TAG, "UploadImageParams " + params.index + ", " + params.uploadName);

        HttpRequestFromLib.post(ServerAddress.GOOD_TEL_SIGNUP_UPLOAD_URL, params.requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                LogHelper.d(TAG, "sendImageByHttp onSuccess " + params.index + ", " + params.uploadName);
                finishUploadCheck(params.index);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogHelper.d(TAG, "sendImageByHttp onFailure = " + statusCode + ", " + params.index + ", " + params.uploadName);
                // Failures never add to the counter, so this 400 stays even if the other uploads
                // succeed later.
                resultCode = 400;
                isUploading = false;
            }
        });
    }

    private synchronized void finishUploadCheck(int idx){
        LogHelper.d(TAG, "finishUploadCheck " + idx);
        int finishCnt = atomicInteger.addAndGet(1);
        if(pathList.size() <= finishCnt){
            LogHelper.d(TAG, "finishUploadCheck ok");
            resultCode = 1;
            isUploading = false;
        }
    }

    public class UploadImageParams {
        RequestParams requestParams;
        int index;
        String uploadName;
    }

    public interface UploadFinishInterface{
        void notifyUploadFinish(int resultCode);
    }
}
