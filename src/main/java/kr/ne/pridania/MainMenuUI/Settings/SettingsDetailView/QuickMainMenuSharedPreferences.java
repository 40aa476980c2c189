package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import android.content.Context;
import android.content.SharedPreferences;

import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.Util.CommUtil;

/**
 * The quick menu bar of the main screen: whether it shows, and which menu (MainMenu2 quick menu
 * key) sits in each of its MainMenu2.MAX_QUICK_MENU_CNT slots.
 */
public class QuickMainMenuSharedPreferences {
    private static final String USE_QUICK_MENU = "use_quick_menu";
    /**
     * Slot keys are this prefix plus the slot number, e.g. "quick_menu_index_0".
     */
    private static final String QUICK_MENU_INDEX = "quick_menu_index_";

    private static final String[] DEFAULT_QUICK_MENU = {
            MainMenu2.MAIN_MENU_HOME, MainMenu2.MAIN_MENU_KEYPAD, MainMenu2.MAIN_MENU_CONTACT,
            MainMenu2.MAIN_MENU_CALLHISTORY, MainMenu2.MAIN_MENU_SETTINGS};

    /** Puts the default menus back into the slots. */
    public static void resetQuickMenu(Context context) {
        SharedPreferences.Editor editor = CommUtil.getAppPreferences(context).edit();
        for (int i = 0; i < MainMenu2.MAX_QUICK_MENU_CNT; i++) {
            // Slots past the default menus are removed so they read back as empty (null).
            if (i < DEFAULT_QUICK_MENU.length) {
                editor.putString(QUICK_MENU_INDEX + i, DEFAULT_QUICK_MENU[i]);
            } else {
                editor.remove(QUICK_MENU_INDEX + i);
            }
        }
        // apply writes to disk in the background; reads through the same preferences see the new
        // values at once.
        editor.apply();
    }

    /** The menu key in slot index, or null for an empty slot. */
    public static String getQuickMenuIndexString(Context context, int index) {
        return CommUtil.getAppPreferences(context).getString(QUICK_MENU_INDEX + index, null);
    }

    public static boolean getUseQuickMenu(Context context) {
        // The bar shows until the preference has been stored as false.
        return CommUtil.getAppPreferences(context).getBoolean(USE_QUICK_MENU, true);
    }
}
