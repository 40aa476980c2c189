/*
 * Static helpers used by both chat back ends. They cover room, message and emoticon types, upload
 * and display limits, file-name and extension rules, thumbnail paths on the server and under the
 * app root, copying a picked Uri to a file, and handing downloaded files to system viewers. All
 * state is static: the two display resolutions are set by the screens and read elsewhere, and the
 * temp photo and thumbnail folders live under CommUtil.getAppRootPath. Thumbnail files follow one
 * naming rule ("thumb_" prefix, and .png for videos) that the path converters and
 * makeVideoThumbFileName share.
 */
package kr.ne.pridania.FirebaseChat.ChatUtil;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.MediaStoreFile;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Shared helpers of the chat screens (Firebase and Parse): room, message and file-send types,
 * upload limits, temp and thumbnail files under the app root, download-folder lookups, and
 * opening or playing downloaded files.
 */
public class ChatUtils {
    private static final String TAG = "ChatUtils";

    /** Largest file the chat uploads (bytes). */
    public static final long UPLOAD_MAX_LIMITE_SIZE = 50L * 1024 * 1024;
    /** Size limit handed to the camera when a video is recorded for the chat (bytes). */
    public static final long TAKE_VIDEO_MAX_SIZE = UPLOAD_MAX_LIMITE_SIZE;
    /** Days an uploaded chat file stays on the server. */
    private static final int FILE_STORED_DAYS = 30;

    /** Set by the chat screens from the window width. */
    public static int DISPLAY_MAX_RESOLUTION = 540;
    public static int DISPLAY_EMOTICON_MAX_RESOLUTION = 270;

    private static final String TEMP_PHOTO_NAME = "rtc_temp.jpg";
    private static final String THUMB_PREFIX = "thumb_";

    public enum ChatMakeCallFromType {FIREBASE, PARSE}

    public enum ChatRoomType {CHAT, SMS, CONFERENCE}

    public enum UpdateAction {
        CHAT_ACTION_ADD_CHILD, CHAT_ACTION_ADD_ALL_CHILD, CHAT_ACTION_ADD_NEED_POPUP, CHAT_ACTION_SINGLE_OPP_USER_EXIT
    }

    /** Sent as a Serializable extra of the "chat.progress_update" broadcast. */
    public enum DownloadStatusCode {START, DOWNLOADING, SUCCESS, ERROR, ERROR_404, ERROR_UNKNOWN}

    /** The panels under the chat input. */
    public enum ChatFileSendType {
        FILE("file"), EMOTICON("emoticon");

        private final String typeName;

        ChatFileSendType(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    /** Emoticons; the file name is the one under ServerAddress.EMOTICON_URL. */
    public enum ChatEmotiSendType {
        EMOTI_SKYRTC_SIMPLE01, EMOTI_SKYRTC_SIMPLE02, EMOTI_SKYRTC_SIMPLE03, EMOTI_SKYRTC_SIMPLE04, EMOTI_SKYRTC_SIMPLE05,
        EMOTI_SKYRTC_SIMPLE06, EMOTI_SKYRTC_SIMPLE07, EMOTI_SKYRTC_SIMPLE08, EMOTI_SKYRTC_SIMPLE09, EMOTI_SKYRTC_SIMPLE10,
        EMOTI_SKYRTC_SIMPLE11, EMOTI_SKYRTC_SIMPLE12, EMOTI_SKYRTC_SIMPLE13, EMOTI_SKYRTC_SIMPLE14, EMOTI_SKYRTC_SIMPLE15,
        EMOTI_SKYRTC_SIMPLE16, EMOTI_SKYRTC_SIMPLE17, EMOTI_SKYRTC_SIMPLE18, EMOTI_SKYRTC_SIMPLE19, EMOTI_SKYRTC_SIMPLE20,
        EMOTI_SKYRTC_GULEMI01, EMOTI_SKYRTC_GULEMI02, EMOTI_SKYRTC_GULEMI03, EMOTI_SKYRTC_GULEMI04, EMOTI_SKYRTC_GULEMI05,
        EMOTI_SKYRTC_GULEMI06, EMOTI_SKYRTC_GULEMI07, EMOTI_SKYRTC_GULEMI08, EMOTI_SKYRTC_GULEMI09, EMOTI_SKYRTC_GULEMI10,
        EMOTI_SKYRTC_GULEMI11, EMOTI_SKYRTC_GULEMI12, EMOTI_SKYRTC_GULEMI13, EMOTI_SKYRTC_GULEMI14, EMOTI_SKYRTC_GULEMI15;

        /** EMOTI_SKYRTC_SIMPLE01 is "simple01.png", the name of its drawable too. */
        public String getEmotiFileName() {
            // The prefix is cut by length, so every constant must begin with "EMOTI_SKYRTC_";
            // GULEMI15 gives "gulemi15.png".
            return name().substring("EMOTI_SKYRTC_".length()).toLowerCase(Locale.US) + ".png";
        }
    }

    public static void setDisplayMaxResolution(int resolution) {
        DISPLAY_MAX_RESOLUTION = resolution;
    }

    public static void setDisplayEmoticonResolution(int resolution) {
        DISPLAY_EMOTICON_MAX_RESOLUTION = resolution;
    }

    /** A stable notification id for a room key. */
    public static int getSumOfString(String str) {
        // Sums the char codes, so only the set of chars counts and not their order: "ab" and "ba"
        // both give 97 + 98 = 195. null and "" give 0.
        int sum = 0;
        if (str != null) {
            for (int i = 0; i < str.length(); i++) sum += str.charAt(i);
        }
        return sum;
    }

    /** The extension without the dot, "" when there is none. */
    public static String Extension(String fileName) {
        if (fileName == null) return "";
        // Cutting at the last '/' first keeps a dot in a folder name out: "v1.2/readme" gives "",
        // while "a/b.tar.gz" gives "gz".
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getFileExtensionFromUrl(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // Falls back to the plain last-dot rule when the framework finds no extension in the
        // string.
        return (ext == null || ext.isEmpty()) ? Extension(url) : ext;
    }

    public static boolean isVideoFile(String path) {
        String mime = getMimeType(path);
        return mime != null && mime.startsWith("video");
    }

    private static String getMimeType(String fileName) {
        // Lower-cased first, since MimeTypeMap looks up lower-case extensions: "CLIP.MP4" still
        // maps to a video type. Returns null when the extension is unknown or empty.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(Extension(fileName).toLowerCase(Locale.US));
    }

    public static boolean checkSameDAY(long time1, long time2) {
        // Both calendars use the default time zone, so "same day" means the local calendar day.
        Calendar c1 = Calendar.getInstance(), c2 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean checkSameMINUTE(long time1, long time2) {
        // Compares whole minutes since the epoch: 120,000 and 179,999 ms are both minute 2, while
        // 180,000 is minute 3. The day check comes first.
        return checkSameDAY(time1, time2) && time1 / 60000 == time2 / 60000;
    }

    /** The last day an uploaded file sent at transactionTime can be downloaded. */
    public static String getFileStoredEndDate(long transactionTime) {
        // The 24L keeps the product in long: 30 × 86,400,000 = 2,592,000,000 ms would overflow int
        // (limit 2,147,483,647).
        return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                .format(new Date(transactionTime + FILE_STORED_DAYS * 24L * 60 * 60 * 1000));
    }

    /** Upload name: <user id>_<time>_<index>.<extension of path>. */
    public static String makeDestFileName(Context context, String path, int idx) {
        // Empty or null paths give "" without touching the DB.
        if (path == null || path.isEmpty()) return "";
        String userId = DBManager.getInstance(context).selectUserInfo().user_id;
        String ext = Extension(path).toLowerCase(Locale.US);
        // Example: path "/x/Photo.JPG" with idx 2 gives "<user id>_<millis>_2.jpg"; a path without
        // an extension gets no dot.
        return userId + "_" + System.currentTimeMillis() + "_" + idx + (ext.isEmpty() ? "" : "." + ext);
    }

    /** The server's thumbnail of an uploaded image or avatar: "thumb_" before the file name. */
    public static String convertThumbFullPath(String url) {
        // null and "" come back unchanged.
        if (url == null || url.isEmpty()) return url;
        int slash = url.lastIndexOf('/');
        // A name that already starts with "thumb_" is returned as is, so converting twice is
        // harmless. With no '/', slash is -1 and the whole string counts as the file name.
        if (url.startsWith(THUMB_PREFIX, slash + 1)) return url;
        // Example: "files/b.png" becomes "files/thumb_b.png".
        return url.substring(0, slash + 1) + THUMB_PREFIX + url.substring(slash + 1);
    }

    /** The thumbnail name AsyncUploadVideo uploads beside a video: thumb_<name>.png. */
    public static String makeVideoThumbFileName(String videoFileName) {
        int dot = videoFileName.lastIndexOf('.');
        // Only the last extension is dropped: "clip.mp4" becomes "thumb_clip.png" and "a.b.mp4"
        // becomes "thumb_a.b.png".
        return THUMB_PREFIX + (dot < 0 ? videoFileName : videoFileName.substring(0, dot)) + ".png";
    }

    public static String convertThumbVideoFullPath(String videoUrl) {
        if (videoUrl == null) return null;
        int slash = videoUrl.lastIndexOf('/');
        // Only the last path segment is renamed; "files/clip.mp4" becomes "files/thumb_clip.png".
        return videoUrl.substring(0, slash + 1) + makeVideoThumbFileName(videoUrl.substring(slash + 1));
    }

    /** <app root>/<room key>/thumb, made if missing; null if it cannot be made. */
    public static File makeTempThumbDirectory(Context context, String roomKey) {
        // The same folder that getTempThumbFullLocalPath reads from.
        File dir = new File(CommUtil.getAppRootPath(context), roomKey + "/thumb");
        if (!dir.exists() && !dir.mkdirs()) {
            LogHelper.e(TAG, "makeTempThumbDirectory fail " + dir);
            return null;
        }
        return dir;
    }

    public static void writeTempThumbImage(File dir, String fileName, byte[] data) {
        // The dir must already exist (see makeTempThumbDirectory). An existing file of that name
        // is overwritten, and any failure is only logged.
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(data);
        } catch (Exception e) {
            LogHelper.e(TAG, "writeTempThumbImage " + e.getMessage());
        }
    }

    /** The local copy of a room's thumbnail, or null if there is none. */
    public static String getTempThumbFullLocalPath(Context context, String roomKey, String fileName) {
        File file = new File(CommUtil.getAppRootPath(context), roomKey + "/thumb/" + fileName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public static byte[] getTempThumbImageByte(Context context, String roomKey, String fileName) {
        String path = getTempThumbFullLocalPath(context, roomKey, fileName);
        // A missing file returns null without logging; a read error also ends in null.
        if (path == null) return null;
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            LogHelper.e(TAG, "getTempThumbImageByte " + e.getMessage());
            return null;
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // listFiles is null for a plain file, so recursion stops there. Children are deleted first
        // because a directory must be empty to delete; delete results are not checked.
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /** Where the camera and the web capture write the photo to send. */
    public static String getTempPhotoPath(Context context) {
        // A single fixed name, so each new capture replaces the previous photo.
        return new File(CommUtil.getAppRootPath(context), TEMP_PHOTO_NAME).getAbsolutePath();
    }

    public static Uri makeTempPhotoURI(Context context) {
        // Wrapped by the FileProvider so the camera app can be given write access to the file.
        return CommUtil.getUriFromFileProvider(context, new File(getTempPhotoPath(context)));
    }

    /** One name for the vCard made for sending: its makers and its readers each ask for it anew. */
    public static String createVCFFileName() {
        return "contact.vcf";
    }

    /**
     * A file path for a picked content Uri: the media store's path when it gives one, otherwise
     * a copy in the cache directory.
     */
    public static String getPathFromURI(Context context, Uri uri) {
        // A file Uri already carries its path, so no query or copy is made.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Fallback copy name when the provider gives no display name.
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex("_data");
                // The legacy "_data" column is used only when it points to a file that exists;
                // otherwise the file is copied.
                if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).exists()) {
                    return cursor.getString(data);
                }
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getName keeps only the last segment, so a display name containing '/' cannot
                // leave the cache directory.
                if (display >= 0 && cursor.getString(display) != null) name = new File(cursor.getString(display)).getName();
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "getPathFromURI " + e.getMessage());
        }
        File copy = new File(context.getCacheDir(), name);
        // A failed query still falls through to this copy. A null stream ends in the catch and the
        // method returns null.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream; the loop stops on any value that is not
            // positive.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            LogHelper.e(TAG, "getPathFromURI copy " + e.getMessage());
            return null;
        }
        return copy.getAbsolutePath();
    }

    private static File getDownloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** The path of the file of that name in Downloads, or null. */
    public static String checkExistedFileInDownloadFolder(String fileName) {
        if (fileName == null) return null;
        File file = new File(getDownloadFolder(), fileName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public static boolean checkExistedFile(String path) {
        return path != null && new File(path).exists();
    }

    /** Opens a file with the viewer the system has for its type. */
    public static void actionFileView(Context context, String path) {
        // Wraps the path in a FileProvider Uri so the viewer can be granted read access.
        actionFileView(context, CommUtil.getUriFromFileProvider(context, new File(path)), path);
    }

    public static void actionFileView(Context context, Uri uri, String fileName) {
        String mime = getMimeType(fileName);
        startView(context, uri, mime == null ? "*/*" : mime);
    }

    private static boolean startView(Context context, Uri uri, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        // NEW_TASK lets a non-activity context start the viewer; the read grant opens the content
        // Uri to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogHelper.e(TAG, "no viewer for " + mime);
            return false;
        }
    }

    /** True when the video is there; it is also played when autoPlay is set. */
    public static boolean playDownloadVideo(Context context, Uri uri, boolean autoPlay) {
        if (uri == null) return false;
        // Without autoPlay only the Uri's presence is checked, so it returns true without playing.
        // With autoPlay the result is whether a player was found.
        return !autoPlay || startView(context, uri, "video/*");
    }

    public static boolean playDownloadVideo(Context context, String path, boolean autoPlay) {
        // A missing file returns false before any Uri is made.
        if (!checkExistedFile(path)) return false;
        return playDownloadVideo(context, CommUtil.getUriFromFileProvider(context, new File(path)), autoPlay);
    }

    public static String getVideoDurationTime(Context context, MediaStoreFile file) {
        if (file == null) return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, file.getUri());
            return formatDuration(retriever);
        } catch (Exception e) {
            LogHelper.e(TAG, "getVideoDurationTime " + e.getMessage());
            return null;
        } finally {
            // Released in finally on every path, including after a successful return.
            release(retriever);
        }
    }

    public static String getVideoDurationTime(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return formatDuration(retriever);
        } catch (Exception e) {
            LogHelper.e(TAG, "getVideoDurationTime " + e.getMessage());
            return null;
        } finally {
            release(retriever);
        }
    }

    private static String formatDuration(MediaMetadataRetriever retriever) {
        String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (ms == null) return null;
        // Seconds are truncated: 125,400 ms gives 125 s, which is "02:05". Minutes are not capped,
        // so 3,700 s gives "61:40".
        long sec = Long.parseLong(ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // Release errors are ignored because the result has already been taken.
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
