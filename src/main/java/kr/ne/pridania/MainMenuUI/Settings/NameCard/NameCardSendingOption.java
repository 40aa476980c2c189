package kr.ne.pridania.MainMenuUI.Settings.NameCard;

public class NameCardSendingOption {
    public int numberOption; // 사용번호 설정
    public int sendMode; // 수신/발신 설정
    public int sendOption; // 발신 옵션 설정
    public int missedOption; // 부재중 전화
    public int contactSendOption; // 연락처 발신

    /**
     * Bitmask of service days, bit index = SERVICE_DAY ordinal.
     */
    public int serviceDay;
    public int serviceStartTime; // 서비스 제공 시간
    /**
     * End hour, always above the start; 24 means end of day.
     */
    public int serviceEndTime; // 서비스 제공 시간
    /**
     * 0 means no duplicate limit.
     */
    public int duplicateDay; // 중복발송제한 기능
}
