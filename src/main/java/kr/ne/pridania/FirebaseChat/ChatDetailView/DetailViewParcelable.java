/*
 * Carries a chat message's detail fields as a Parcelable so they can travel in a Bundle, as the
 * detail fragment's arguments do. writeToParcel and the Parcel constructor handle the same nine
 * fields, strings and longs, in the same order, and CREATOR rebuilds instances from that stream.
 */
package kr.ne.pridania.FirebaseChat.ChatDetailView;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailViewParcelable implements Parcelable {
    public String roomKey;
    public String messageKey;
    public String message;
    public long contentSize;
    public String sender;
    public long createTime;
    public String contentType;
    public String clientKey;
    public String originFileName;

    public DetailViewParcelable(String roomKey, String messageKey, String message, long contentSize, String sender, long createTime, String contentType, String clientKey, String originFileName) {
        this.roomKey = roomKey;
        this.messageKey = messageKey;
        this.message = message;
        this.contentSize = contentSize;
        this.sender = sender;
        this.createTime = createTime;
        this.contentType = contentType;
        this.clientKey = clientKey;
        this.originFileName = originFileName;
    }

    /**
     * The read order must match writeToParcel exactly. Reordering or adding a field on only one
     * side shifts every later value, for example a long being read where a string was written.
     */
    protected DetailViewParcelable(Parcel in) {
        roomKey = in.readString();
        messageKey = in.readString();
        message = in.readString();
        contentSize = in.readLong();
        sender = in.readString();
        createTime = in.readLong();
        contentType = in.readString();
        clientKey = in.readString();
        originFileName = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(roomKey);
        out.writeString(messageKey);
        out.writeString(message);
        out.writeLong(contentSize);
        out.writeString(sender);
        out.writeLong(createTime);
        out.writeString(contentType);
        out.writeString(clientKey);
        out.writeString(originFileName);
    }

    /**
     * The framework looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<DetailViewParcelable> CREATOR = new Creator<DetailViewParcelable>() {
        @Override
        public DetailViewParcelable createFromParcel(Parcel in) {
            return new DetailViewParcelable(in);
        }

        @Override
        public DetailViewParcelable[] newArray(int size) {
            return new DetailViewParcelable[size];
        }
    };
}
