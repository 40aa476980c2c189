/*
 * Mutable record for one blocked-number entry from the server, plus a selection flag.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

public class BlockListInfo {

    public String idx;
    public String userid;
    public String to_phone_num;
    public String phone_num;
    public String reg_time;

    public boolean isSelected;

}
