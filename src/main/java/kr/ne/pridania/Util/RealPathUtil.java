package kr.ne.pridania.Util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import kr.ne.pridania.aar.LogHelper;

/**
 * A file system path for a picked Uri: the file itself, the MediaStore data path, or else a copy
 * in the app's external cache.
 */
public class RealPathUtil {
    private static final String TAG = RealPathUtil.class.getSimpleName();

    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            // A file: Uri already holds the path.
            return uri.getPath();
        }
        // Any failure of the DATA query falls through to the cache copy.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // DATA may be null or name a file this app cannot read; only a readable path is
                // returned.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "getRealPath query " + e.getMessage());
        }
        File copy = CommUtil.copyMyExternalCacheDir(context, uri);
        // Null when the copy could not be made.
        return copy == null ? null : copy.getAbsolutePath();
    }
}
