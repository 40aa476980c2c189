package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

/**
 * One row of the busy-message list.
 */
public class CallBusyMessageInfo {
    public int idx;             // Database index
    /**
     * Default rows use idx -1.
     */
    public boolean canDelete;   // false : default data, true : insert data
    public boolean isSelected;
    public String message;      // 부재중메시지
}
