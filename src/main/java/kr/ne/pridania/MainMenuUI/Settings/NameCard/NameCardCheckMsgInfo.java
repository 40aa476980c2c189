/*
 * Plain holder for a name-card check message: the destination number, a check count and a check
 * time, all kept as strings and set and read through getters and setters with no validation.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

public class NameCardCheckMsgInfo {
    private String to_number;
    private String check_cnt;
    private String check_time;

    public String getTo_number() {
        return to_number;
    }

    public String getCheck_cnt() {
        return check_cnt;
    }

    public String getCheck_time() {
        return check_time;
    }

    public void setTo_number(String to_number) {
        this.to_number = to_number;
    }

    public void setCheck_cnt(String check_cnt) {
        this.check_cnt = check_cnt;
    }

    public void setCheck_time(String check_time) {
        this.check_time = check_time;
    }
}
