package kr.ne.pridania.MainMenuUI.Settings.NameCard;

//명함 전송 메시지
public class NameCardMsgInfo {
    //명함 백그라운드 이미지 경로.
    public String imgFilePath;
    //명함 컨텐츠.
    public String message;
    //명함 백그라운드 이미지.
    public byte[] nameCardImg;
    //명함 타이틀.
    public String title;
}
