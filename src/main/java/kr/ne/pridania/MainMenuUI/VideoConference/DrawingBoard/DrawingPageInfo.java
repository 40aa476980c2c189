/*
 * Holds one drawing-board page's keys, background image, owner and size, and carries them between
 * Android components as a Parcelable. Only the string and int fields are written to the parcel. A
 * copy built from a parcel has a null Firebase reference and a null listener.
 */
package kr.ne.pridania.MainMenuUI.VideoConference.DrawingBoard;

import android.os.Parcel;
import android.os.Parcelable;

import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;

public class DrawingPageInfo implements Parcelable {
    public String                           pageKey;
    public String                           boardKey;
    public String                           background_img;
    public String                           isControllerWatching;
    public String                           owner;
    public int                              page_height;
    public int                              page_width;

    /**
     * This Firebase reference is not parceled.
     */
    public Firebase                         ref_isControllerWatching;

    /**
     * This listener is not parceled, so the code that attaches it must keep its own handle for
     * removal.
     */
    public ValueEventListener               evt_isControllerWatching;

    public DrawingPageInfo() {}

    /**
     * The fields must be read in exactly the order writeToParcel writes them, with boardKey last,
     * or the values land in the wrong fields.
     */
    protected DrawingPageInfo(Parcel in) {
        pageKey = in.readString();
        background_img = in.readString();
        isControllerWatching = in.readString();
        owner = in.readString();
        page_height = in.readInt();
        page_width = in.readInt();
        boardKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageKey);
        dest.writeString(background_img);
        dest.writeString(isControllerWatching);
        dest.writeString(owner);
        dest.writeInt(page_height);
        dest.writeInt(page_width);
        dest.writeString(boardKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild objects and arrays of this type from a parcel.
     */
    public static final Parcelable.Creator<DrawingPageInfo> CREATOR = new Creator<DrawingPageInfo>() {
        @Override
        public DrawingPageInfo createFromParcel(Parcel source) {
            return new DrawingPageInfo(source);
        }

        @Override
        public DrawingPageInfo[] newArray(int size) {
            return new DrawingPageInfo[size];
        }
    };
}
