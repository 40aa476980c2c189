/*
 * Shows the installed app version next to the version the server reports and offers two ways to
 * update: opening the store listing, or downloading an APK from the server and opening it for
 * install. onViewCreated calls initVersion, which compares version codes, sets the labels and
 * button state, and builds savedFileName. A server update opens a progress dialog and runs
 * VersionDownloadProcess. Its background loop polls a percentage that the HTTP callbacks write,
 * and the first progress publish starts the download on the UI thread. Success or failure clears
 * the shared flag, which ends the loop.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.Manifest;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.PermissionListener;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.HttpRequestFromLib;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

public class VersionSettingFragment extends Fragment {
    private static final String TAG = "VersionSettingFragment";

    private View mView;
    private TextView mCurrentVersionTextView;
    private TextView mNewVersionTextView;

    private Button marketBtn;
    private Button serverBtn;

    /**
     * Built in initVersion from the server version name and the package name; if it is still empty
     * when the task runs, doInBackground returns -1 and no download starts.
     */
    private String savedFileName = "";
    /**
     * Created in launchBarDialog and set back to null by hideDialog, so later progress updates
     * must null-check it.
     */
    private ProgressDialog barProgressDialog;

    /**
     * Kept so that each new message cancels the one still on screen instead of queueing behind it.
     */
    private Toast downloadToast;

    public static VersionSettingFragment newInstance() {
        VersionSettingFragment fragment = new VersionSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public VersionSettingFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        mView = inflater.inflate(R.layout.fragment_settings_version, container, false);
        mCurrentVersionTextView = mView.findViewById(R.id.currentVersion);
        mNewVersionTextView = mView.findViewById(R.id.newVersion);

        marketBtn = mView.findViewById(R.id.marketBtn);
        marketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "click marketBtn..");
                updateFromPlaystore();
            }
        });
        serverBtn = mView.findViewById(R.id.serverBtn);
        serverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "click serverBtn..");
                // From API 29 the file is saved through CommUtil's helpers, so no permission is
                // asked for; older versions write straight into the public Downloads folder and
                // need WRITE_EXTERNAL_STORAGE first.
                if (Build.VERSION.SDK_INT >= 29) {
                    updateFromServer();
                } else {
                    CommUtil.permissionCheck(getActivity(), new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            updateFromServer();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            // A denial is only logged; the user sees nothing and no download
                            // starts.
                            LogHelper.e(TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
                        }
                    }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });
        // The server button and its description are hidden whatever the version check finds;
        // initVersion still sets the button's enabled state.
        serverBtn.setVisibility(View.GONE);
        mView.findViewById(R.id.serverBtnDesc).setVisibility(View.GONE);
        return mView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set only when the host is SettingsDetailViewActivity; any other host keeps
        // its own title.
        if(SettingsDetailViewActivity.class.isInstance(getActivity())) {
            ((SettingsDetailViewActivity)getActivity()).setTitleSettings(getString(R.string.settings_version_information));
        }
        initVersion();
    }
    private void initVersion() {
        String currentVersion = CommUtil.getVersionName(getContext());
        mCurrentVersionTextView.setText(currentVersion);
        // With a server version name of 2.1.0 this gives skyrtc_2.1.0_<package>.apk; the skyrtc
        // prefix is what deleteOldAPKVersion matches on.
        savedFileName = "skyrtc_" + MainActivity.server_version_name + "_" + getContext().getPackageName() + ".apk";
        int versionCode = CommUtil.getVersionCode(getContext());
        // For example, installed code 15 and server code 16 shows the server name in the badge
        // color and enables the button; equal or higher codes show the current version and disable
        // it.
        if (versionCode < MainActivity.server_version_code) {
            mNewVersionTextView.setText(MainActivity.server_version_name);
            mNewVersionTextView.setTextColor(getResources().getColor(R.color.badgeColor));
            serverBtn.setEnabled(true);
        } else {
            mNewVersionTextView.setText(currentVersion);
            serverBtn.setEnabled(false);
        }
    }
    private void updateFromPlaystore() {
        CommUtil.openAppRating(getContext());
    }
    private void updateFromServer() {
        // Old skyrtc APKs are swept only below API 29; on newer versions onSuccess deletes the one
        // file with the same name instead.
        if (Build.VERSION.SDK_INT < 29) {
            deleteOldAPKVersion();
        }
        launchBarDialog();
        VersionDownloadProcess versionDownloadProcess = new VersionDownloadProcess();
        versionDownloadProcess.execute();
    }
    /**
     * The Boolean progress value means "start the download" when true and "refresh the bar" when
     * false; the result is -1 for a missing file name and 1 otherwise.
     */
    class VersionDownloadProcess extends AsyncTask<Void, Boolean, Integer> {
        /**
         * Shared between the polling loop and the HTTP callbacks; onSuccess and onFailure clear
         * it, which ends the loop.
         */
        private boolean isDownloadnig = false;
        /**
         * Written by onProgress and read by the loop and by onProgressUpdate.
         */
        private int downloadPercent = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(savedFileName == null || savedFileName.isEmpty()) {
                LogHelper.e(TAG, "savedFileName empty");
                return -1;
            }
            isDownloadnig = true;
            // The request has to start from the UI thread, so the first publish with true makes
            // onProgressUpdate call downloadNewVersion.
            publishProgress(true);
            // Polls every 200 ms and ends either when the percentage reaches 100 or when a
            // callback clears the flag.
            while (isDownloadnig) {
                try {
                    Thread.sleep(200);
                    if(downloadPercent >= 100) {
                        downloadPercent = 100;
                        return 1;
                    }
                    if(isDownloadnig) {
                        publishProgress(false);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "Error doInBackground " + e.getMessage());
                }
            }
            return 1;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // Only the first publish carries true, so the request is sent once.
            if (values[0]) {
                downloadNewVersion();
            }
            if(barProgressDialog != null) {
                barProgressDialog.setProgress(downloadPercent);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Only the empty-name case shows a toast here; HTTP failures are reported by
            // onFailure.
            if(result == -1) {
                showToast(getContext().getString(R.string.common_apk_file_err));
            }
        }
        private void downloadNewVersion() {
            RequestParams params = new RequestParams();
            // The access token goes as a query parameter, and the URL is the server base followed
            // by the package name and ".apk".
            params.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            String package_name_ = getContext().getPackageName();
            String url_sub = ServerAddress.VERSION_DOWNLOAD_URL + package_name_ + ".apk";
            LogHelper.d(TAG, "downloadNewVersion = " + url_sub);
            HttpRequestFromLib.get(url_sub, params, new FileAsyncHttpResponseHandler(getContext()) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    LogHelper.e(TAG, "onFailure = " + statusCode);
                    isDownloadnig = false;
                    hideDialog();
                    showToast(getString(R.string.settings_download_fail) + " : " + statusCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    LogHelper.e(TAG, "downloadFile onSuccess " + statusCode + ", savedFileName = " + savedFileName);
                    isDownloadnig = false;
                    // The bar is set to 100 just before hideDialog dismisses it and sets the field
                    // to null.
                    barProgressDialog.setProgress(100);
                    hideDialog();
                    showToast(getFragment().getString(R.string.settings_download_success));

                    // On API 29+ any earlier file with the same name is removed and the download
                    // is saved through CommUtil, which returns a Uri that is opened with
                    // ChatUtils. Below API 29 the temp file is copied into the public Downloads
                    // folder under savedFileName and opened by path.
                    if(Build.VERSION.SDK_INT >= 29) {
                        try {
                            CommUtil.deleteFileInDownloadFolderOverQS(getActivity().getApplicationContext(), savedFileName);
                            Uri uri = CommUtil.saveDownloadFileOverQOS(getActivity().getApplicationContext(), file, savedFileName);
                            ChatUtils.actionFileView(getContext(), uri, savedFileName);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "download error = " + e.getMessage());
                        }
                    } else {
                        try {
                            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                            File initialFile = new File(downloadDir, savedFileName);
                            if(initialFile.exists()) {
                                LogHelper.d(TAG, savedFileName + " existed...");
                                initialFile.delete();
                            }

                            FileChannel source = new FileInputStream(file).getChannel();
                            FileChannel destination = new FileOutputStream(initialFile).getChannel();
                            // Copies the whole temp file, from position 0 for its full size, into
                            // the Downloads copy.
                            destination.transferFrom(source, 0, source.size());
                            source.close();
                            destination.close();
                            String downloadPath = initialFile.getAbsolutePath();
                            LogHelper.e(TAG, "downloadPath = " + downloadPath);
                            launchInstall(downloadPath);

                        } catch (FileNotFoundException e) {
                            LogHelper.e(TAG, "FileNotFoundException " + e.getMessage());
                        } catch (IOException e) {
                            LogHelper.e(TAG, "IOException " + e.getMessage());
                        }
                    }
                }
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // For example, 512000 of 2048000 bytes gives 0.25 × 100 = 25; an unknown total
                    // (zero or less) gives 0.
                    downloadPercent = totalSize > 0 ? (int) ((bytesWritten * 1.0 / totalSize) * 100) : 0;
                }

                @Override
                public void onStart() {
                    super.onStart();
                    // called before request is started
                    showToast(getFragment().getString(R.string.settings_start_download));
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                }
            });
        }
        private void showToast(String msg) {
            if (downloadToast != null) {
                downloadToast.cancel();
            }
            downloadToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            downloadToast.show();
        }
        /**
         * Inside the anonymous handler `this` is the handler, so this gives it an explicit
         * reference to the outer fragment.
         */
        final VersionSettingFragment getFragment() {
            return VersionSettingFragment.this;
        }
    }
    /**
     * Lists the readable, non-directory .apk files in the public Downloads folder and deletes
     * those whose lowercased name starts with skyrtc; other APKs are left alone.
     */
    private void deleteOldAPKVersion() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) return false;
                if (!file.canRead()) return false;
                return file.getName().toLowerCase().endsWith(".apk");
            }
        };
        File apkFiles[] = dir.listFiles(filter);
        // listFiles returns null if the folder cannot be read, and then nothing is deleted.
        if (apkFiles != null && apkFiles.length > 0) {
            final int ss = apkFiles.length;
            for (int i = 0; i < ss; i++) {
                File apkFile = apkFiles[i];
                if (apkFile.getName().toLowerCase().startsWith("skyrtc")) {
                    LogHelper.e(TAG, "delete file = " + apkFile.getName());
                    apkFile.delete();
                }
            }
        }
    }
    /**
     * A horizontal 0–100 bar that the user cannot cancel; only hideDialog closes it.
     */
    private void launchBarDialog() {
        //progress bar 띄우기
        barProgressDialog = new ProgressDialog(getContext());
        barProgressDialog.setTitle(R.string.settings_downloading_new_version);
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        barProgressDialog.setProgress(0);
        barProgressDialog.setCancelable(false);
        barProgressDialog.setMax(100);
        barProgressDialog.show();
    }
    /**
     * Setting the field to null lets onProgressUpdate skip updates after the dialog is gone.
     */
    private void hideDialog() {
        if(barProgressDialog != null) {
            barProgressDialog.dismiss();
            barProgressDialog = null;
        }
    }
    /**
     * Hands the saved APK's absolute path to ChatUtils, which opens it, on the pre-API-29 path.
     */
    private void launchInstall(String downloadPath) {
        ChatUtils.actionFileView(getContext(), downloadPath);
    }
}
