/*
 * Plain data holder for one consultation memo: its text, room, user, and the customer number and
 * key it belongs to.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

public class ConsultTalkMemoInfo {
    public String ch_id;
    public String room_id;
    public String memo;
    public String reg_date;
    public String service_type;

    public String user_id;

    public String customer_number; // 관련 전화 번호
    public String customer_key;

    public String rep_number; // 대표 번호
}
