/*
 * A Parcelable holder for one gallery entry, so selections can be passed between components
 * through a Parcel.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraImage;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class CustomGallery implements Parcelable {
    public String sdcardPath;

    public boolean isSeleted = false;

    public long id;

    public boolean error = false;

    public Uri uri;

    public Uri contentUri;

    public CustomGallery() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans as one byte where
     * nonzero means true; a change to one side must be mirrored in the other.
     */
    protected CustomGallery(Parcel in) {
        sdcardPath = in.readString();
        isSeleted = in.readByte() != 0;
        id = in.readLong();
        error = in.readByte() != 0;
        uri = in.readParcelable(Uri.class.getClassLoader());
        contentUri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sdcardPath);
        dest.writeByte((byte) (isSeleted ? 1 : 0));
        dest.writeLong(id);
        dest.writeByte((byte) (error ? 1 : 0));
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(contentUri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<CustomGallery> CREATOR = new Creator<CustomGallery>() {
        @Override
        public CustomGallery createFromParcel(Parcel in) {
            return new CustomGallery(in);
        }

        @Override
        public CustomGallery[] newArray(int size) {
            return new CustomGallery[size];
        }
    };
}
