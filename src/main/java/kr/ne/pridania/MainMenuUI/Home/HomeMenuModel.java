/*
 * Holds one home menu entry: a built-in menu named by text or by string resource, with an icon, a
 * support flag and a badge count, or a custom site with a name and URL. It implements Parcelable
 * so lists of entries can travel in intent extras and fragment arguments.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.os.Parcel;
import android.os.Parcelable;

public class HomeMenuModel implements Parcelable {
    public String menuId;
    public String menuName;
    /**
     * Each public constructor fills either this resource id or menuName, never both.
     */
    public int menuNameResId;
    public int iconResId;
    public boolean isSupportMenu;
    public int badgeCnt;

    /**
     * Neither constructor sets these two fields; code outside this class assigns them for
     * custom-site entries.
     */
    public String siteName;
    public String siteUrl;

    public HomeMenuModel() {
    }

    /**
     * Despite the parameter name, the int is stored in menuNameResId, and menuName stays null.
     */
    public HomeMenuModel(String menuId, int menuName, int iconResId, boolean isSupportMenu, int badgeCnt) {
        this.menuId = menuId;
        this.menuNameResId = menuName;
        this.iconResId = iconResId;
        this.isSupportMenu = isSupportMenu;
        this.badgeCnt = badgeCnt;
    }

    public HomeMenuModel(String menuId, String menuName, int iconResId, boolean isSupportMenu, int badgeCnt) {
        this.menuId = menuId;
        this.menuName = menuName;
        this.iconResId = iconResId;
        this.isSupportMenu = isSupportMenu;
        this.badgeCnt = badgeCnt;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other would shift every later field.
     */
    protected HomeMenuModel(Parcel in) {
        menuId = in.readString();
        menuName = in.readString();
        menuNameResId = in.readInt();
        iconResId = in.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false.
        isSupportMenu = in.readByte() != 0;
        badgeCnt = in.readInt();
        siteName = in.readString();
        siteUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(menuId);
        dest.writeString(menuName);
        dest.writeInt(menuNameResId);
        dest.writeInt(iconResId);
        dest.writeByte((byte) (isSupportMenu ? 1 : 0));
        dest.writeInt(badgeCnt);
        dest.writeString(siteName);
        dest.writeString(siteUrl);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are carried.
        return 0;
    }

    /**
     * Used by Bundle and Intent to rebuild entries, for example in getParcelableArrayList.
     */
    public static final Creator<HomeMenuModel> CREATOR = new Creator<HomeMenuModel>() {
        @Override
        public HomeMenuModel createFromParcel(Parcel in) {
            return new HomeMenuModel(in);
        }

        @Override
        public HomeMenuModel[] newArray(int size) {
            return new HomeMenuModel[size];
        }
    };
}
