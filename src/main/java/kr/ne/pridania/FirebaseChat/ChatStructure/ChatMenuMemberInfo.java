/*
 * Holds a member's id, name and grade, and orders members alphabetically by username.
 */
package kr.ne.pridania.FirebaseChat.ChatStructure;

public class ChatMenuMemberInfo implements Comparable<ChatMenuMemberInfo> {
    public String userid;
    public String username;
    public String grade;

    public ChatMenuMemberInfo(String _userid, String _username, String _grade) {
        this.userid = _userid;
        this.username = _username;
        this.grade = _grade;
    }

    /**
     * Case-sensitive String comparison; a null username on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(ChatMenuMemberInfo item) {
        return username.compareTo(item.username);
    }

}
