/*
 * Holds one user's login credentials, SIP account details and membership settings as public,
 * mutable fields. The constructor fills the login and SIP fields, and the membership fields keep
 * their defaults until code assigns them.
 */
package kr.ne.pridania.UserInfo;

public class UserInfo {
    public String user_id;
    public String user_pswd;
    public String user_sip_id;
    public String user_sip_pswd;
    public String user_sip_address;
    public String user_sip_port;
    public String auto_login;
    public String init_screen;
    public String member_type = ""; //회원 유형 코드
    public String payment_type = "";    //prepaid:선불제, postpaid:후불제
    public String rec_cd = "";   //추천인 코드
    public String regch_type = "";   //가입유형
    public String vms_cd = "";   //직원코드(회원이 기업회원의 멤버인 경우)
    public String rcc_use = "N";  //스니펫 RCC(실시간 통화감청) 이용 가능여부
    public String cb_permission = "0";   //스니펫 CB(실시간 통화분배) 등록가능여부
    public String company = "";
    public String rcc_dn = "";   //rec번호

    /**
     * The arguments come in a different order from the fields: auto_login and init_screen come
     * first, then the id, password and SIP values.
     */
    public UserInfo(String auto_login, String init_screen, String user_id, String user_pswd, String user_sip_id,
                    String user_sip_pswd, String user_sip_address, String user_sip_port){
        this.auto_login = auto_login;
        this.init_screen = init_screen;
        this.user_id = user_id;
        this.user_pswd = user_pswd;
        this.user_sip_id = user_sip_id;
        this.user_sip_pswd = user_sip_pswd;
        this.user_sip_address = user_sip_address;
        this.user_sip_port = user_sip_port;
    }

    @Override
    public String toString(){
        // Only the SIP id goes into the text, so neither password field shows up when the object
        // is printed.
        return "CurrentUserInfo user_sip_id = "+user_sip_id;
    }
}
