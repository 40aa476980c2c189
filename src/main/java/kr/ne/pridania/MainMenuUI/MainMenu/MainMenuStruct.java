package kr.ne.pridania.MainMenuUI.MainMenu;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

/**
 * Describes one menu page. The fragment class is written to the parcel along with the other fields.
 */
public class MainMenuStruct implements Parcelable {
    public String quick_menu;
    public int titleResId;
    public int position;
    public int iconResId;
    public Class<? extends Fragment> fragment;
    public MainMenuStruct(int titleResId, int position, int iconResId, Class<? extends Fragment> fragment, String quick_menu) {
        this.titleResId = titleResId;
        this.position = position;
        this.iconResId = iconResId;
        this.fragment = fragment;
        this.quick_menu = quick_menu;
    }

    /**
     * The read order must match writeToParcel: three ints, then the string, then the fragment class.
     */
    protected MainMenuStruct(Parcel in) {
        titleResId = in.readInt();
        position = in.readInt();
        iconResId = in.readInt();
        quick_menu = in.readString();
        //noinspection unchecked
        fragment = (Class<? extends Fragment>) in.readSerializable();
    }

    public static final Creator<MainMenuStruct> CREATOR = new Creator<MainMenuStruct>() {
        @Override
        public MainMenuStruct createFromParcel(Parcel in) {
            return new MainMenuStruct(in);
        }

        @Override
        public MainMenuStruct[] newArray(int size) {
            return new MainMenuStruct[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titleResId);
        dest.writeInt(position);
        dest.writeInt(iconResId);
        dest.writeString(quick_menu);
        dest.writeSerializable(fragment);
    }
}
