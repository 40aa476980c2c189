/*
 * Asks the Android media scanner to index one file. The constructor stores the file and the
 * optional listener, then opens a scanner connection. Once connected, the file's absolute path is
 * submitted. When the scan completes, the path and content Uri are passed to the listener and the
 * connection is closed.
 */
package kr.ne.pridania.FirebaseChat.ChatUtil;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanning implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConnection;
    private File mTargetFile;
    private NotiyScanCompltedInterface scanCompltedCallback;

    public MediaScanning(Context context, File targetFile, NotiyScanCompltedInterface callback) {
        mTargetFile = targetFile;
        scanCompltedCallback = callback;
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        String path = mTargetFile.getAbsolutePath();
        mConnection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (scanCompltedCallback != null) {
            scanCompltedCallback.notiyScanCompleted(path, uri);
        }
        // The connection is closed after this single scan, so an instance scans one file only.
        mConnection.disconnect();
    }

    public interface NotiyScanCompltedInterface {
        void notiyScanCompleted(String filePath, Uri uri);
    }
}
