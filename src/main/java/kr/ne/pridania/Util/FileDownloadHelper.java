/*
 * Downloads one file over HTTP into the public Downloads folder and tells an optional callback
 * whether it worked. The constructor fixes the URL, the file name and the target folder, and the
 * setters change the dialog and the callback. requestDownload sends the stored access token. On
 * Android 10 (Q) and later, the response handler replaces any file with the same name through
 * CommUtil's helpers; on older versions it uses a file-channel copy. It then dismisses the dialog.
 */
package kr.ne.pridania.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Environment;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.aar.LogHelper;

public class FileDownloadHelper {

    private static final String TAG = "FileDownloadHelper";

    /**
     * Read only when requestDownload opens the dialog, so changing it afterwards has no effect on
     * a request already started.
     */
    private boolean showProgress = true;

    private ProgressDialog progressDlg = null;

    private String progressMessage;
    private String saveUrl, saveFileName;
    private String downloadUrl, downloadFileName;

    private Activity ownerActivity;

    private DownloadCompleatedCallback downloadCompleatedCallback;

    public FileDownloadHelper(Activity ownerActivity, String url, String fileName) {

        this.ownerActivity = ownerActivity;
        this.downloadUrl = url;
        this.downloadFileName = fileName;

        // Target folder for the copy on versions before Q; Q and later go through CommUtil and do
        // not use this path.
        saveUrl = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        saveFileName = fileName;

        progressMessage = ownerActivity.getString(R.string.common_now_downloading);
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    public void setShowProgress(boolean isShow) {
        showProgress = isShow;
    }

    public void setDownloadCompleatedCallback(DownloadCompleatedCallback downloadCompleatedCallback) {
        this.downloadCompleatedCallback = downloadCompleatedCallback;
    }

    public void requestDownload() {
        RequestParams params = new RequestParams();
        // The token goes out as a request parameter named oauth_token; until it is set, the
        // manager returns an empty string.
        params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        // The two parts are joined with no separator, so downloadUrl must end with a slash: a url
        // ending in "/notice/" plus the name "a.pdf" requests ".../notice/a.pdf".
        String requestDownloadPath = downloadUrl + downloadFileName;

        LogHelper.d(TAG , "requestDownloadPath = " + requestDownloadPath);

        // The dialog is shown before the request starts and dismissed in every response branch, so
        // it stays up, non-cancelable, for the whole download.
        showProgress();
        HttpRequestFromLib.get(requestDownloadPath, params, new FileAsyncHttpResponseHandler(ownerActivity) {

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                LogHelper.e(TAG, "onFailure = " + statusCode);

                hideProgress();
                if (downloadCompleatedCallback != null) {
                    downloadCompleatedCallback.downloadCompleated(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                LogHelper.e(TAG, "downloadFile onSuccess " + statusCode +
                        ", savedFileName = " + saveFileName);

                // On Q and later the old copy is removed and the new one saved through CommUtil,
                // keyed by downloadFileName; the callback runs before the dialog is dismissed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        //다운로드 디렉토리에 먼저 파일을 삭제하자.
                        CommUtil.deleteFileInDownloadFolderOverQS(ownerActivity.getApplicationContext(), downloadFileName);

                        CommUtil.saveDownloadFileOverQOS(ownerActivity.getApplicationContext(), file, downloadFileName);

                        if (downloadCompleatedCallback != null) {
                            downloadCompleatedCallback.downloadCompleated(true);
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "download error = " + e.getMessage());
                        if (downloadCompleatedCallback != null) {
                            downloadCompleatedCallback.downloadCompleated(false);
                        }
                    }
                    hideProgress();
                } else {
                    FileChannel inputChannel = null;
                    FileChannel outputChannel = null;
                    try {
                        File outputFile = new File(saveUrl, saveFileName);
                        if (outputFile.exists()) {
                            LogHelper.d(TAG, saveFileName + " existed...");
                            // 파일이 이미있으면 기존에 존재하는 파일삭제
                            outputFile.delete();
                        }

                        inputChannel = new FileInputStream(file).getChannel();
                        outputChannel = new FileOutputStream(outputFile).getChannel();
                        // Copies the whole temporary file from offset 0, for as many bytes as the
                        // input channel reports.
                        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());

                        inputChannel.close();
                        outputChannel.close();

                        String downloadPath = outputFile.getAbsolutePath();
                        LogHelper.e(TAG, "downloadPath = " + downloadPath);

                        // Success is reported only after both channels are closed; any exception
                        // on the way, including a failed open or copy, goes to the catch and
                        // reports false instead.
                        if (downloadCompleatedCallback != null) {
                            downloadCompleatedCallback.downloadCompleated(true);
                        }
                    } catch (Exception e) {
                        LogHelper.e(TAG, "download error = " + e.getMessage());
                        if (downloadCompleatedCallback != null) {
                            downloadCompleatedCallback.downloadCompleated(false);
                        }
                    } finally {
                        hideProgress();
                    }
                }
            }
        });
    }

    /**
     * Creates a new dialog on each call, only when showProgress is true, using the message current
     * at that moment; otherwise progressDlg stays null and hideProgress does nothing.
     */
    private void showProgress() {
        if (showProgress) {
            progressDlg = new ProgressDialog(ownerActivity);
            progressDlg.setCancelable(false);
            progressDlg.setMessage(progressMessage);
            progressDlg.show();
        }
    }

    private void hideProgress() {
        if (progressDlg != null && progressDlg.isShowing()) {
            progressDlg.dismiss();
        }
    }


    /**
     * Receives true once the file is saved to the Downloads folder, and false on an HTTP failure
     * or any exception while saving.
     */
    public interface DownloadCompleatedCallback {
        public void downloadCompleated(boolean isSuccess);
    }
}
