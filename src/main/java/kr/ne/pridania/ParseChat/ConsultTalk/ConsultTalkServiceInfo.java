package kr.ne.pridania.ParseChat.ConsultTalk;

//  kakao, facebook, instagram, naver, mo 서비스타입
//  id 비즈니스 아이디 recv_mobile_push  푸시수신단말기리스트
public class ConsultTalkServiceInfo {
    public String service_id;
    public String service_type;
    public String service_name;
    public String recv_mobile_push;
}
