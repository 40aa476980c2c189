/*
 * Zips one file and posts it as a multipart upload, then deletes the temporary zip. doInBackground
 * builds the request parameters and passes them through publishProgress to onProgressUpdate, which
 * starts the HTTP post on the UI thread. The background thread then polls a flag until either HTTP
 * callback clears it. The result codes are -1 when the source file is missing, -2 when the file
 * can't be attached, -3 when the wait is interrupted, and 1 once the request finishes, whether it
 * succeeded or failed.
 */
package kr.ne.pridania.Util;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import kr.ne.pridania.FirebaseChat.ChatAddExtraFile.RequestExtraFileUploadInfo;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class AsyncJustUploadFile extends AsyncTask<Void, RequestExtraFileUploadInfo, Integer> {
    private static final String TAG = AsyncJustUploadFile.class.getSimpleName();
    private Context mContext;
    private File mUploadFile;
    /**
     * Set to true just before the polling loop and set back to false by either HTTP callback,
     * which lets doInBackground return.
     */
    private boolean isUploading = false;
    /**
     * Stays null until zipping is attempted, so onPostExecute deletes nothing on the early -1
     * return.
     */
    private File uploadZipFile = null;

    public AsyncJustUploadFile(Context context, File uploadFile){
        mContext = context;
        mUploadFile = uploadFile;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if(!mUploadFile.exists()){
            return -1;
        }
        RequestParams requestParams = new RequestParams();
        String[] inputfile = {mUploadFile.getAbsolutePath()};
        UserInfo userInfo = DBManager.getInstance(mContext).selectUserInfo();
        // The user id is prefixed and ".zip" is appended. For example, user "u1" and file
        // "call.log" give "u1_call.log.zip", written to the app root folder.
        String fileName = userInfo.user_id +"_"+ mUploadFile.getName() + ".zip";
        String outputFile = CommUtil.getAppRootPath(mContext) + "/" + fileName;

        LogHelper.d(TAG, "inputFile = "+outputFile);
        CommUtil.zip(inputfile, outputFile);
        uploadZipFile = new File(outputFile);
        // If zipping produced no file, the original file is uploaded under its own name instead.
        if(uploadZipFile.exists()){
            try {
                requestParams.put("uploadFile", fileName, uploadZipFile);
            } catch (FileNotFoundException e) {
                return -2;
            }
        }else{
            try {
                fileName = mUploadFile.getName();
                requestParams.put("uploadFile", fileName, mUploadFile);
            } catch (FileNotFoundException e) {
                return -2;
            }
        }
        requestParams.put("oauth_token", "YOUR_OAUTH_TOKEN");
        requestParams.put("uploadFolder", "rtc_log/");
        RequestExtraFileUploadInfo requestExtraFileUploadInfo = new RequestExtraFileUploadInfo();
        requestExtraFileUploadInfo.uploadFileParams = requestParams;
        requestExtraFileUploadInfo.uploadFileName = fileName;
        requestExtraFileUploadInfo.originFileName = fileName;

        // AsyncTask runs onProgressUpdate on the UI thread, so the HTTP request starts there
        // rather than on this worker thread.
        publishProgress(requestExtraFileUploadInfo);

        // wait until the HTTP callback reports completion
        isUploading = true;
        // Checks every 200 ms. A failed upload also clears the flag, so a result of 1 means only
        // that the request finished.
        while(isUploading){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return -3;
            }
        }

        return 1;
    }

    @Override
    protected void onProgressUpdate(RequestExtraFileUploadInfo... values) {
        super.onProgressUpdate(values);
        sendFileByHttp(values[0].uploadFileParams);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        LogHelper.d(TAG, "AsyncJustUploadFile onPostExecute = "+result);
        // Removes only the generated zip; the source file is left in place.
        if(uploadZipFile != null && uploadZipFile.exists()){
            uploadZipFile.delete();
        }
    }

    private void sendFileByHttp(RequestParams params) {
        HttpRequestFromLib.post(ServerAddress.UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                new String(response);
                isUploading = false;
                LogHelper.d(TAG, "AsyncJustUploadFile onSuccess");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                isUploading = false;
                LogHelper.d(TAG, "AsyncJustUploadFile onFailure");
            }

            @Override
            public void onProgress(long totalSize, long currentSize) {

            }

        });
    }
}
