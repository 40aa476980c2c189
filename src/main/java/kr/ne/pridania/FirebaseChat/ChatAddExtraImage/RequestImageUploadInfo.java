/*
 * Holds the per-image data for an upload: request params for the original and the thumbnail, file
 * names, the image's index, thumbnail bytes and the original size.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraImage;

import com.loopj.android.http.RequestParams;

public class RequestImageUploadInfo {
	public RequestParams orignParams;
	public RequestParams thumbParams;
    public String newFileNmae;
	public byte[] thumbImageInByte;
    public int index;
    public long origin_byte_size;
	public String thumbFileName;
	public String originFileName;

    /**
     * The thumbnail bytes and original size are filled in later through their setters;
     * originFileName is not set here.
     */
    public RequestImageUploadInfo(RequestParams originParams, RequestParams thumbParams, int index, String newFileNmae, String thumbFileName) {
		this.orignParams = originParams;
		this.thumbParams = thumbParams;
	    this.index = index;
		this.thumbFileName = thumbFileName;
		this.newFileNmae = newFileNmae;
	}

	public void setThumbBitmap(byte[] thumbImageInByte) {
		this.thumbImageInByte = thumbImageInByte;
	}

    public void setOriginByteSize(long byteSize) {
        this.origin_byte_size = byteSize;
    }
}
