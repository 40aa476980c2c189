/*
 * Handles the confirm button of the version-download dialog. On Android 10 (API 29, Q) and later
 * it starts the download at once; on older releases it first asks for write-storage permission and
 * leaves the start to DownloadPermissionListener.
 */
package kr.ne.pridania.MainMenuUI.Login;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

import kr.ne.pridania.Util.CommUtil;

class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;
    DownloadConfirmListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.showVersionDownloadProgressDialog();
            activity.new VersionDownloadProcess().execute();
        } else {
            // Passes this object so the permission listener can reach the same activity later.
            CommUtil.permissionCheck(activity,
                    new DownloadPermissionListener(DownloadConfirmListener.this), null ,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
}
