/*
 * Plain holder of per-company service settings, made of public boolean switches, a send limit and
 * server strings, with no logic of its own; flags start false, SMS_MAX_SEND_CNT starts at 0, and
 * the strings start null except FIRE_ROOT.
 */
package kr.ne.pridania.ServerHttpManage;

public class CompanyMeta {
	
	/** 
	 * 
	 *  VOIP 가입자 업체 설정값
	 *  */
	public boolean VOIP;
	public boolean MMS;
	public boolean FAX;
	public boolean SMS;			
	public boolean CALL_HISTORY;
	
	/**
	 * 부가서비스
	 */
	public boolean EXTRA_SERVICE;
	
	/**
	 * 수신메세지 분석
	 */
	public boolean MO_SMS;
	
	/**
	 * 수신메세지 백업
	 */
	public boolean MO_SMS_BACKUP;
	
	public int SMS_MAX_SEND_CNT;	// 개별 발송가능 수신자 최대값.

	public boolean CALL_FORWARDING;	//1:착신전환 된다 0:안된다.
	public boolean MMS_NAMECARD;			//1:명함 한다 0:안된다.
	public boolean CALL_RECORD;
	public boolean CONSULT_TALK;
	public boolean DTMF;
	public boolean TTS_RBT;
	/**
	 * Starts null until assigned, as does BOARD_LIST_SERVER.
	 */
	public String FAX_SERVER;
	public boolean BIZSMS;
	public boolean BIZSMS_USE_MMS;
	public boolean VMS;
	public boolean CALLER_ID;
	public boolean PAYMENT;
	public boolean PASSWORD_UPDATE;
	public boolean NOTICE;
	public boolean BOARD_LIST;
	public String  BOARD_LIST_SERVER;
	
	public boolean CONFERENCE;
	public boolean CHAT;
	
	/**
	 * 파싱서버
	 * */
	public boolean PARSE;
	
	/**
	 * 파싱서버 - 채팅
	 * */
	public boolean PARSE_CHAT;
	
	/**
	 * 파싱서버 - 문자
	 * */
	public boolean PARSE_SMS;
	
	/**
	 * 파싱서버 - 단체대화
	 * */
	public boolean PARSE_CONFERENCE;
	
	public boolean GROUPS;
	
	public boolean HPS;
	public boolean ESP;
	public boolean VOUCHER;
	public boolean VMS_EXTENSION;
	public boolean MOBILE_CRM;
	public boolean ADDRESS;
	public boolean PMS;
	public boolean WEBRTC_VIDEO_CALL;
	
	public boolean CHAT_SEND_FILE_DISABLE;
	
	public boolean DISPLAY_GDN_NAME;
	
	/**
	 * Unlike the other String fields, this one starts as an empty string, so reading it before it
	 * is filled never gives null.
	 */
	public String FIRE_ROOT = "";
	
	public boolean VIDEO_CALL;
	
	public boolean OVERSEA_BRIDGE;


}
