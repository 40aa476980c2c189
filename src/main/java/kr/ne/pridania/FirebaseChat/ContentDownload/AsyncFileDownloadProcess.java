/*
 * Downloads a chat attachment over HTTP and reports its progress through local broadcasts. Callers
 * use the setters to give the request path, room and client keys, message type and original name
 * before the task runs. A static map of in-flight paths stops a second task for the same path.
 * doInBackground starts the request on the UI thread through publishProgress, then polls every 200
 * ms and broadcasts the percent that the handler's onProgress writes. On success the temporary
 * file is copied into the public Downloads folder, and a final broadcast carries the status code.
 */
package kr.ne.pridania.FirebaseChat.ContentDownload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseChat.ChatUtil.MediaScanning;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class AsyncFileDownloadProcess extends AsyncTask<Void, Void, Integer> {
    private final static String TAG = AsyncFileDownloadProcess.class.getSimpleName();
    /**
     * Shared by every instance and keyed by request path. An entry is added in onStart and removed
     * in onFinish or onFailure, so a present key means that path is already downloading.
     */
    private static HashMap<String, Boolean> checkDownLoad = new HashMap<>();
    private Context mContext;

    /**
     * Set true before polling starts and cleared by the success or failure callback, which ends
     * the polling loop.
     */
    private boolean isDownloadnig = false;
    /**
     * Holds 0 to 100. It is written by onProgress and read by the polling loop.
     */
    private int downloadPercent = 0;
    /**
     * Set only when the path is already downloading; it makes doInBackground return -1 without
     * starting a request.
     */
    private boolean downloadCancel = false;
    private LocalBroadcastManager mBroadcastManager;
    private String requestDownloadPath;
    private String mMsgType;
    private String mRoomKey;
    private String mClientKey;
    private String mOriginFileName = "";
    private Toast downloadToast;

    public AsyncFileDownloadProcess(Context context) {
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void setRoomKey(String roomKey) {
        mRoomKey = roomKey;
    }

    public void setClientKey(String clientKey) {
        mClientKey = clientKey;
    }

    /**
     * This value is the request path for the HTTP get, the key in checkDownLoad, the "fileName"
     * broadcast extra and the database lookup key.
     */
    public void setDownloadFileName(String downloadName) {
        requestDownloadPath = downloadName;
    }


    public void setMsgType(String msgType) {
        mMsgType = msgType;
    }


    public void setOriginFileName(String originFileName) {
        mOriginFileName = originFileName;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A duplicate path shows a toast and cancels this task before the background step begins.
        if (checkDownLoad.containsKey(requestDownloadPath)) {
            showToast(mContext.getString(R.string.chat_now_file_downloading));
            isDownloadnig = false;
            downloadCancel = true;
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        if (downloadCancel) {
            return -1;
        }
        // publishProgress runs onProgressUpdate on the UI thread, which creates the handler and
        // starts the request there.
        publishProgress();
        isDownloadnig = true;
        // Each tick broadcasts the current percent as DOWNLOADING, for example 512 of 2048 bytes
        // sends 25. The loop ends when a callback clears the flag or the percent reaches 100,
        // which is clamped.
        while (isDownloadnig) {
            try {
                Thread.sleep(200);
                if (downloadPercent >= 100) {
                    downloadPercent = 100;
                    break;
                }
                // The flag is checked again because a callback may clear it during the sleep; this
                // avoids a DOWNLOADING broadcast after the final one.
                if (isDownloadnig) {
                    downloadProgress(downloadPercent, false, ChatUtils.DownloadStatusCode.DOWNLOADING);
                }
            } catch (InterruptedException e) {
                LogHelper.e(TAG, "InterruptedException " + e.getMessage());
                return -1;
            }
        }

        // Returns 1 whether the download succeeded or failed, since the outcome travels only in
        // the broadcasts.
        return 1;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        downloadFile();
    }


    private void downloadFile() {

        RequestParams params = new RequestParams();
        // The access token is sent as a request parameter.
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        LogHelper.d(TAG, "requestDownloadPath = " + requestDownloadPath);
        String savedFileName;
        // Only the last segment of the original name is kept, so "a/b/report.pdf" is saved as
        // "report.pdf". A null or empty name falls back to the name taken from the request path.
        String originName = mOriginFileName != null ? new File(mOriginFileName).getName() : "";
        if (!originName.isEmpty())
            savedFileName = originName;
        else
            savedFileName = CommUtil.getFileNameFromURL(requestDownloadPath);
        LogHelper.d(TAG, "savedFileName = " + savedFileName);
        HttpRequestFromLib.get(requestDownloadPath, params, new FileAsyncHttpResponseHandler(mContext) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                LogHelper.e(TAG, "onFailure = " + statusCode);
                isDownloadnig = false;
                String showFileName;
                // Unlike the saved name, the toast shows the original name as given, directory
                // part included.
                if (mOriginFileName != null && !mOriginFileName.isEmpty()) {
                    showFileName = mOriginFileName;
                } else {
                    showFileName = CommUtil.getFileNameFromURL(requestDownloadPath);
                }
                showToast(showFileName + "\n" + mContext.getString(R.string.settings_download_fail) + " : "
                        + statusCode);
                checkDownLoad.remove(requestDownloadPath);
                ChatUtils.DownloadStatusCode code = ChatUtils.DownloadStatusCode.ERROR_UNKNOWN;
                // Both branches assign a value, so 404 gives ERROR_404 and any other status gives
                // ERROR.
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    code = ChatUtils.DownloadStatusCode.ERROR_404;
                } else
                    code = ChatUtils.DownloadStatusCode.ERROR;
                // The final broadcast always has percent 100 and finish set, so receivers can
                // close their progress display.
                downloadProgress(100, true, code);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                LogHelper.e(TAG, "downloadFile onSuccess " + statusCode + ", savedFileName = " + savedFileName);
                isDownloadnig = false;
                // On Android Q and later, any same-named file in Downloads is deleted first and
                // the file is then saved through CommUtil. Any exception is broadcast as ERROR and
                // no completion toast is shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        CommUtil.deleteFileInDownloadFolderOverQS(mContext.getApplicationContext(), savedFileName);
                        CommUtil.saveDownloadFileOverQOS(mContext.getApplicationContext(), file, savedFileName);
                        downloadProgress(100, true, ChatUtils.DownloadStatusCode.SUCCESS);
                        showToast(mContext.getString(R.string.chat_download_compleated));
                    } catch (Exception e) {
                        LogHelper.e(TAG, "download error = " + e.getMessage());
                        downloadProgress(100, true, ChatUtils.DownloadStatusCode.ERROR);
                    }

                } else {
                    try {
                        File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File dest = new File(downloadFolder, savedFileName);
                        // Names that resolve outside the Downloads folder, such as "../x", raise
                        // an IOException, which ends in an ERROR broadcast.
                        if (!dest.getCanonicalPath().startsWith(downloadFolder.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid file name: " + savedFileName);
                        }
                        // A file with the same name is deleted so the copy replaces it.
                        if (dest.exists()) {
                            LogHelper.d(TAG, savedFileName + " existed...");
                            dest.delete();
                        }
                        FileChannel src = new FileInputStream(file).getChannel();
                        FileChannel dsc = new FileOutputStream(dest).getChannel();
                        // Copies the whole temporary file, starting at offset 0, into the
                        // destination.
                        dsc.transferFrom(src, 0, src.size());
                        src.close();
                        dsc.close();
                        String downloadPath = dest.getAbsolutePath();
                        LogHelper.e(TAG, "downloadPath = " + downloadPath);
                        // Only video files have their local path stored, keyed by the request
                        // path.
                        if (ChatUtils.isVideoFile(downloadPath)) {
                            DBManager.getInstance(mContext).updateDownloadPath(requestDownloadPath, downloadPath);
                        }
                        // Asks the media scanner to index the new file so it shows in media
                        // listings; its callback only logs.
                        new MediaScanning(mContext, dest, scanCompltedInterface);
                        downloadProgress(100, true, ChatUtils.DownloadStatusCode.SUCCESS);
                        showToast(mContext.getString(R.string.chat_download_compleated));
                    } catch (FileNotFoundException e) {
                        LogHelper.e(TAG, "FileNotFoundException " + e.getMessage());
                        downloadProgress(100, true, ChatUtils.DownloadStatusCode.ERROR);
                    } catch (IOException e) {
                        LogHelper.e(TAG, "IOException " + e.getMessage());
                        downloadProgress(100, true, ChatUtils.DownloadStatusCode.ERROR);
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // For example, 750 of 1000 bytes gives 75. A total of zero or less, as when the
                // size is unknown, gives 0.
                downloadPercent = totalSize > 0 ? (int) ((bytesWritten * 1.0 / totalSize) * 100) : 0;
            }

            @Override
            public void onStart() {
                super.onStart();
                // The path is registered when the request starts, so a later task for the same
                // path sees it in onPreExecute.
                checkDownLoad.put(requestDownloadPath, true);
                downloadProgress(0, false, ChatUtils.DownloadStatusCode.START);
                showToast(mContext.getString(R.string.settings_start_download));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after either success or failure, clearing the path so it can be downloaded
                // again.
                checkDownLoad.remove(requestDownloadPath);
            }
        });
    }

    MediaScanning.NotiyScanCompltedInterface scanCompltedInterface = new MediaScanning.NotiyScanCompltedInterface() {
        @Override
        public void notiyScanCompleted(String filePath, Uri uri) {
            LogHelper.d(TAG, "notiyScanCompleted");
        }
    };

    /**
     * Any earlier toast is cancelled so only the latest message stays on screen.
     */
    private void showToast(String message) {
        if (downloadToast != null) {
            downloadToast.cancel();
        }
        downloadToast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        downloadToast.show();
    }

    /**
     * Called from both the polling thread and the handler callbacks; synchronized keeps these
     * calls from overlapping. Each call sends action "chat.progress_update" with the path,
     * percent, finish flag, keys, message type and status code.
     */
    private synchronized void downloadProgress(int percent, boolean finish, ChatUtils.DownloadStatusCode code) {
        Intent intent = new Intent();
        intent.setAction("chat.progress_update");
        intent.putExtra("fileName", requestDownloadPath);
        intent.putExtra("percent", percent);
        intent.putExtra("finish", finish);
        intent.putExtra("roomKey", mRoomKey);
        intent.putExtra("clientKey", mClientKey);
        intent.putExtra("uploadMsgType", mMsgType);
        intent.putExtra("downloadStatusCode", code);
        mBroadcastManager.sendBroadcast(intent);
    }
}
