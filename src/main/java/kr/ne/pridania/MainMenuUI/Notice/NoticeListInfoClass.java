/*
 * Mutable record of eight public strings, of which NoticeListAdapter reads five.
 */
package kr.ne.pridania.MainMenuUI.Notice;

public class NoticeListInfoClass {
    public String idx;
    public String rnum;
    public String auth_id;
    public String subject;
    public String check_yn;
    public String start_time;
    public String end_time;
    public String reg_time;
}
