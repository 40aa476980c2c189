/*
 * Holds a user's description, mobile status and presence text, empty by default.
 */
package kr.ne.pridania.FirebaseChat.ChatStructure;

public class UserStatus {

    public String  description = "";
    public String  mobile_status ="";
    public String presence = "";

    public UserStatus () {
    }

}
