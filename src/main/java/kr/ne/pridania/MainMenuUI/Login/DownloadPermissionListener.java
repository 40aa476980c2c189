/*
 * Receives the result of the write-storage permission request made by DownloadConfirmListener.
 */
package kr.ne.pridania.MainMenuUI.Login;

import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

import kr.ne.pridania.aar.LogHelper;

/**
 * 다운로드 권한 체크 요청
 */
class DownloadPermissionListener implements PermissionListener {
    final DownloadConfirmListener clickListener;
    DownloadPermissionListener(DownloadConfirmListener listener) {
        clickListener = listener;
    }
    @Override
    public void onPermissionGranted() {
        // Takes the same steps as the Android 10+ branch of DownloadConfirmListener: show the
        // progress dialog, then run a new download task on the activity.
        clickListener.activity.showVersionDownloadProgressDialog();
        clickListener.activity.new VersionDownloadProcess().execute();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        // Only logs the refusal, so the download does not start.
        LogHelper.e(LoginActivity.TAG, "onPermissionDenied - WRITE_EXTERNAL_STORAGE");
    }
}
