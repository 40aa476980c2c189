/*
 * Immutable record of one media store entry (its row id, display name, content Uri and file path),
 * set once by the constructor, which takes the Uri before the path.
 */
package kr.ne.pridania.Util;

import android.net.Uri;

public class MediaStoreFile {
    private long id;
    private String display_name;
    private String filePath;
    private Uri uri;

    public MediaStoreFile(long id, String display_name, Uri uri, String filePath) {
        this.id = id;
        this.display_name = display_name;
        this.uri = uri;
        this.filePath = filePath;
    }

    public long getId() {
        return id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getFilePath() {
        return filePath;
    }
}
