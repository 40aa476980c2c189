/*
 * Carries the prepared thumbnail and video requests, their names, thumbnail bytes and original
 * size from doInBackground to onProgressUpdate.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraVideo;

import com.loopj.android.http.RequestParams;

public class RequestVideoUploadInfo {
    public RequestParams videoThumbRequestParams;
    public RequestParams videoFileRequestParams;

    public String thumbFileName;
    public byte[] thumbImageInByte;

    public String videoFileName;
    public long origin_video_byte_size;
    public String originFileName;
}
