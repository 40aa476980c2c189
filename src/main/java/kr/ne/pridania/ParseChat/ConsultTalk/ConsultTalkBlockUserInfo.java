/*
 * Plain data holder of four public fields with no behavior of its own.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

public class ConsultTalkBlockUserInfo {

    public int idx;

    public String reg_user_id;

    public String customer_key;

    public String reg_date;
}
