/*
 * Carries the prepared request, destination name, original byte size and original name from
 * doInBackground to onProgressUpdate.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraFile;

import com.loopj.android.http.RequestParams;

public class RequestExtraFileUploadInfo {
    public RequestParams uploadFileParams;
    public String uploadFileName;

    public long origin_file_byte_size;
    public String originFileName; //original file name
}
