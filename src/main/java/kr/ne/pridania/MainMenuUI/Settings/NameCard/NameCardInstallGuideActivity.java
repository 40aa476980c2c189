/*
 * Downloads an APK from a server into the public Download folder and then opens it so it can be
 * installed. The click handler shows a progress dialog and starts an AsyncTask. The task's first
 * progress update runs on the UI thread and starts the HTTP file request. The background loop then
 * polls the shared downloadPercent every 200 ms and pushes it to the dialog. The HTTP callbacks
 * update that percent and clear the loop flag. On success they copy the file under a fixed name
 * and open it; on failure they hide the dialog and show the status code.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.Manifest;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;

/*
PR서비스에서 전자명함 기능을 제공하기 위해 PR APP 설치 가이드 기능 제공
 */
public class NameCardInstallGuideActivity extends BaseAppCompatActivity {
    private static final String TAG = NameCardInstallGuideActivity.class.getSimpleName();

    /**
     * File name appended to the server's versions path to form the request URL.
     */
    private final String DOWNLOAD_APK = "kr.ne.pridania.prmessage.apk";
    /**
     * Name the file is saved under in the Download folder; any earlier file with this name is
     * deleted first.
     */
    private final String SAVE_FILE_NAME = "PR-App.apk";
    /**
     * Shared by the activity and the task: it is created by showDownloadProgressDialog and set
     * back to null by hideDownloadProgressDialog.
     */
    private ProgressDialog barProgressDialog;
    /**
     * Holds the latest toast so showToast can cancel it before showing the next one, keeping only
     * one message on screen.
     */
    private Toast downloadToast;

    public NameCardInstallGuideActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_card_install_guide);
    }

    /**
     * Android 10 (Q) and above saves through CommUtil, so it needs no storage permission. Below Q
     * the file is written directly to the public Download directory, which needs
     * WRITE_EXTERNAL_STORAGE to be granted first.
     */
    public void onClickInstallPRApplication(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showDownloadProgressDialog();
            new DownloadPRApplicationProcess().execute();
        } else {
            CommUtil.permissionCheck(this, new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    showDownloadProgressDialog();
                    new DownloadPRApplicationProcess().execute();
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    // Denial is only logged: no dialog is shown and no download starts.
                    LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                }
            }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Progress values are Booleans: true marks the single start signal and false marks a bar
     * refresh.
     */
    class DownloadPRApplicationProcess extends AsyncTask<Void, Boolean, Integer> {
        /**
         * Keeps the polling loop alive; it is cleared by the HTTP success and failure callbacks.
         */
        private boolean isDownloadnig = false;
        /**
         * Written by the HTTP onProgress callback and read by the polling loop and
         * onProgressUpdate.
         */
        private int downloadPercent = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 1;
            isDownloadnig = true;
            // Passing true makes onProgressUpdate start the request on the UI thread, not on this
            // worker thread.
            publishProgress(true); // Start Download
            // Download loop
            while (isDownloadnig) {
                try {
                    // A 200 ms pause means the dialog is refreshed about five times a second.
                    Thread.sleep(200);
                    // Once the percent reaches 100 it is clamped and the task ends, even if the
                    // success callback has not yet cleared the flag.
                    if (downloadPercent >= 100) {
                        downloadPercent = 100;
                        return result;
                    }else {
                        if (isDownloadnig) {
                            publishProgress(false); // Update Progress Bar
                        }
                    }
                } catch (Exception e) {
                    // An interruption or any other exception is logged, and the loop keeps
                    // polling.
                    LogHelper.e(TAG, "Error " + "doInBackground " + e.getMessage());
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Boolean... isStart) {
            super.onProgressUpdate(isStart);
            // Only the first update carries true, so the request is started exactly once.
            if (isStart[0]) { // Start File Download
                downloadPRApplication();
            }

            if (barProgressDialog != null) {
                // For example, 512 of 2048 bytes written gives a bar at 25.
                barProgressDialog.setProgress(downloadPercent);
            }
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == -1) {
                showToast(getString(R.string.common_apk_file_err));
            }
        }

        private void downloadPRApplication() {
            RequestParams params = new RequestParams();
            // The current access token is sent as the oauth_token request parameter.
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

            String url = "https://rtc.pr-download.example/versions/" + DOWNLOAD_APK;
            LogHelper.d(TAG, "downloadPRApplication = " + url);

            // The handler stores the response body in a temporary file and hands it to onSuccess.
            HttpRequestFromLib.get(url, params, new FileAsyncHttpResponseHandler(NameCardInstallGuideActivity.this) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    LogHelper.e(TAG, "onFailure = " + statusCode);
                    // Clearing the flag ends the polling loop in doInBackground.
                    isDownloadnig = false;

                    hideDownloadProgressDialog();
                    // The HTTP status is appended to the message, e.g. a 404 reply shows the
                    // failure text followed by ": 404".
                    showToast(getString(R.string.settings_download_fail) + " : " + statusCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File responseFile) {
                    LogHelper.e(TAG, "downloadFile onSuccess " + statusCode + ", SAVE_FILE_NAME = " + SAVE_FILE_NAME);

                    isDownloadnig = false;
                    // Fills the bar, because polling may stop before the last onProgress value is
                    // shown.
                    barProgressDialog.setProgress(100);

                    // On Q and above, CommUtil helpers find and write the file by name; deleting
                    // first lets the new copy keep the fixed name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)  {
                        // for Android 10 (Q)
                        try {
                            // Download 폴더의 이전 파일 삭제
                            CommUtil.deleteFileInDownloadFolderOverQS(NameCardInstallGuideActivity.this, SAVE_FILE_NAME);

                            // 다운로드 파일 Download 폴더에 저장
                            Uri uri = CommUtil.saveDownloadFileOverQOS(NameCardInstallGuideActivity.this, responseFile,  SAVE_FILE_NAME);
                            hideDownloadProgressDialog();
                            showToast(getString(R.string.settings_download_success));
                            // Opens the saved content Uri so the system can offer to install the
                            // APK.
                            ChatUtils.actionFileView(NameCardInstallGuideActivity.this, uri, SAVE_FILE_NAME);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "download error = " + e.getMessage());
                            hideDownloadProgressDialog();
                            showToast(getString(R.string.settings_download_fail));
                        }
                    } else {
                        try {
                            File dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File destinationFile = new File(dirPath, SAVE_FILE_NAME);
                            // Removes the old copy so the new one is written under the same fixed
                            // name.
                            if (destinationFile.exists()) {
                                LogHelper.d(TAG, SAVE_FILE_NAME + " existed...");
                                destinationFile.delete();
                            }

                            // Copies the whole temporary file, from position 0 through its size,
                            // into the destination channel.
                            FileChannel src = new FileInputStream(responseFile).getChannel();
                            FileChannel dst = new FileOutputStream(destinationFile).getChannel();
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();

                            String downloadPath = destinationFile.getAbsolutePath();
                            LogHelper.e(TAG, "downloadPath = " + downloadPath);

                            hideDownloadProgressDialog();
                            // The toast includes the absolute path, so the user can see where the
                            // APK was saved.
                            showToast(downloadPath + " " + getString(R.string.settings_download_success));

                            launchInstall(downloadPath);
                        } catch (FileNotFoundException e) {
                            LogHelper.e(TAG, "FileNotFoundException " + e.getMessage());
                            hideDownloadProgressDialog();
                            showToast(getString(R.string.settings_download_fail));
                        } catch (IOException e) {
                            LogHelper.e(TAG, "IOException " + e.getMessage());
                            hideDownloadProgressDialog();
                            showToast(getString(R.string.settings_download_fail));
                        }
                    }
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Integer percent, e.g. 750 of 1000 bytes gives 75. An unknown or zero size
                    // gives 0, so the loop then runs until a callback clears the flag.
                    downloadPercent = totalSize > 0 ? (int) (bytesWritten * 1.0 / totalSize * 100) : 0;
                }

                @Override
                public void onStart() {
                    // called before request is started
                    super.onStart();
                    // Tells the user the request has begun, before any bytes arrive.
                    showToast(getString(R.string.settings_start_download));
                }

                @Override
                public void onFinish() {
                    // called when request is finished
                    super.onFinish();
                }
            });
        }


        /**
         * Runs on the UI thread, because it is only called from UI-thread callbacks.
         */
        private void showToast(String msg) {
            if (downloadToast != null) {
                downloadToast.cancel();
            }

            downloadToast = Toast.makeText(NameCardInstallGuideActivity.this,  msg, Toast.LENGTH_SHORT);
            downloadToast.show();
        }
    }


    /**
     * Passes the plain file path to the actionFileView overload that takes a path string, used
     * below Android 10.
     */
    private void launchInstall(String downloadPath) {
        ChatUtils.actionFileView(NameCardInstallGuideActivity.this, downloadPath);
    }

    /**
     * A new dialog is built on each call, with a 0 to 100 range. It cannot be cancelled, so the
     * user cannot dismiss it while the download runs.
     */
    private void showDownloadProgressDialog() {
        barProgressDialog = new ProgressDialog(NameCardInstallGuideActivity.this);
        barProgressDialog.setTitle(R.string.common_now_downloading);
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barProgressDialog.setProgress(0);
        barProgressDialog.setCancelable(false);
        barProgressDialog.setMax(100);
        barProgressDialog.show();
    }

    /**
     * Setting the field to null after dismissing makes a second call do nothing.
     */
    private void hideDownloadProgressDialog() {
        if (barProgressDialog != null && barProgressDialog.isShowing() ) {
            barProgressDialog.dismiss();
            barProgressDialog = null;
        }
    }

}
