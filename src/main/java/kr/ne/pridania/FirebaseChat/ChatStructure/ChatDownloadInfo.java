package kr.ne.pridania.FirebaseChat.ChatStructure;

/**
 * Plain holder for one download or upload transfer; it has no constructor or checks, so any field
 * may be null until the caller fills it.
 */
public class ChatDownloadInfo {
    public String downloadFilePath; // 다운로드 최종 저장 파일 경로 ( 단말 )
    public String image_room_key; // 방 키
    public String image_client_key; // 이미지 갖고 있는 아이디
    public byte[] image_data; // 이미지 바이트
    public String image_thumb_file_name; // 이미지를 위한 서버 파라미터
    public String image_from_user; // 이미지 갖고 있는 아이디
    public long image_create_time; // 이미지 생성 시간
    public String upload_message; // 업로드 관련 메세지
    public String upload_finish; // 업로드 끝남
    public String contentType; // 이미지인지 파일인지 분류
    public String originFileName; // 화면상에 보여질 파일 이름
}
