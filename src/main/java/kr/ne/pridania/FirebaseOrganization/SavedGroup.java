/*
 * A node in a group tree. The three-argument constructor marks the node as a group with children.
 * The no-argument one keeps every default: depth -1, empty strings, false flags and null
 * child_list and user_info.
 */
package kr.ne.pridania.FirebaseOrganization;

import java.util.ArrayList;

public class SavedGroup {
    public int depth = -1;
    public String groupName = "";
    public boolean hasChild = false;
    public String parent = "";
    public boolean isOpened = false;
    /**
     * Stays null unless a caller assigns a list, so adding to it without a check throws.
     */
    public ArrayList<SavedGroup> child_list = null;
    public OrgUserInfo user_info = null;
    public boolean isNode = false;

    public SavedGroup(int depth, String groupName, String parent) {
        this.depth = depth;
        this.groupName = groupName;
        this.parent = parent;
        isNode = true;
        hasChild = true;
    }

    public SavedGroup() {
    }

    public String getGroupName() {
        return groupName;
    }
    @Override
    public String toString(){
        return "SavedGroup have depth = "+depth+" , groupName = "+groupName;
    }
}
