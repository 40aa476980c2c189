/*
 * Holds one organization directory entry as public mutable fields. getSnapShotUserData fills
 * userid and three status fields, and the manager's listener later overwrites those three on the
 * cached object.
 */
package kr.ne.pridania.FirebaseOrganization;

import android.graphics.Bitmap;

public class OrgUserInfo {
    public int depth;
    public String sms_dn;
    public String idx;
    public String ext;
    public String orders;
    public String groups;
    public String userid;
    public String username;
    public String email;

    public String company;
    public String avatar_url;
    /**
     * Starts as "N" for every new entry.
     */
    public String favorite_yn = "N";
    public String presence;
    public String mobile;
    public Bitmap photo;
    public boolean isGroup;
    public String grade;
    public String mobile_status;
    public String description;
    public boolean isGroupOpen;
    public String voip;
}
