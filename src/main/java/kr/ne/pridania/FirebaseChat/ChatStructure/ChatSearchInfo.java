/*
 * A plain holder for one search hit: ids, user, text and time. The strings default to "" and the
 * time to 0.
 */
package kr.ne.pridania.FirebaseChat.ChatStructure;

// Search 정보를 담는다.
public class ChatSearchInfo {
    public String idx = "";// primary ID
    public String roomid = "";
    public String message_id = ""; // message key
    public String userid = "";
    public String userName = "";
    public String message = "";
    public long transaction_time = 0;

    public ChatSearchInfo() {

    }
}
