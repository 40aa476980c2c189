/*
 * Picks the status icon for a user and trims group paths. setStatus reads a UserStatus's computer
 * presence code and mobile status code, compares them with the string codes held by the two enums,
 * and sets one drawable on the given ImageView. getLastGroupName returns the part of a
 * pipe-separated group path after the last pipe.
 */
package kr.ne.pridania.FirebaseOrganization;

import android.widget.ImageView;

import kr.ne.pridania.FirebaseChat.ChatStructure.UserStatus;
import kr.ne.pridania.R;

public class FirebaseOrgUtil {
    public static final int ORG_MODE_NORMAL = 0;
    public static final int ORG_MODE_CALL_SELECT = 1;
    public static final String ORG_MODE = "orgMode";

    public enum Computer_Status {
        OFFLINE("0"), ONLINE("1"), AWAY("2"), BUSY("3"), CALLING("4"),
        CTI_READY("6"), CTI_SAVING("7"), NIGHT_WORKING("9");

        private final String presence;

        Computer_Status(String presence) {
            this.presence = presence;
        }

        public String getPresence() {
            return presence;
        }
    }

    public enum Phone_Status {
        OFFLINE("0"), ONLINE("1"), AWAY("2"), BUSY("3"), CALLING("4");

        private final String presence;

        Phone_Status(String presence) {
            this.presence = presence;
        }

        public String getPresence() {
            return presence;
        }
    }

    public static void setStatus(ImageView userState, UserStatus status) {

        // Null, empty or the literal text "null" become "0" by writing back into the passed
        // UserStatus, so the caller's object is changed. This means a missing field read from a
        // snapshot as "null" counts as offline.
        if (status.presence == null || status.presence.isEmpty() || status.presence.equalsIgnoreCase("null")) {
            status.presence = "0";
        }
        if (status.mobile_status == null || status.mobile_status.isEmpty() || status.mobile_status.equalsIgnoreCase("null")) {
            status.mobile_status = "0";
        }

        // The branch order sets the priority: a computer call, then a mobile call, then the
        // computer states, and only then the mobile online or offline state. For example, presence
        // "2" with mobile_status "4" shows the call icon, not away.
        if (status.presence.equals(Computer_Status.CALLING.getPresence())) {
            userState.setImageResource(R.drawable.ic_online_call);
        } else if (status.mobile_status.equals(Phone_Status.CALLING.getPresence())) {
            userState.setImageResource(R.drawable.ic_online_call);
        } else if (status.presence.equals(Computer_Status.NIGHT_WORKING.getPresence())) {
            userState.setImageResource(R.drawable.ic_night_working);
        } else if (status.presence.equals(Computer_Status.CTI_READY.getPresence())) {
            userState.setImageResource(R.drawable.ic_online_cti_blue);
        } else if (status.presence.equals(Computer_Status.CTI_SAVING.getPresence())) {
            userState.setImageResource(R.drawable.ic_online_cti_save);
        } else if (status.presence.equals(Computer_Status.ONLINE.getPresence())) {
            userState.setImageResource(R.drawable.ic_online_green);
        } else if (status.presence.equals(Computer_Status.AWAY.getPresence())) {
            userState.setImageResource(R.drawable.ic_online_yellow);
        } else if (status.presence.equals(Computer_Status.BUSY.getPresence())) {
            userState.setImageResource(R.drawable.ic_online_red);
        } else if (status.mobile_status.equals(Phone_Status.ONLINE.getPresence())) {
            userState.setImageResource(R.drawable.ic_mobile_green);
        } else if (status.mobile_status.equals(Phone_Status.OFFLINE.getPresence())) {
            userState.setImageResource(R.drawable.ic_offline_grey);
        } else {
            userState.setImageResource(R.drawable.ic_mobile_green);
        }
    }

    /**
     * For example, "A|B|C" gives "C", and a name with no pipe comes back unchanged. A null
     * argument throws NullPointerException.
     */
    public static String getLastGroupName(String groupName) {
        int start = groupName.lastIndexOf("|");
        if (start != -1) {
            groupName = groupName.substring(start + 1);
        }
        return groupName;
    }
}
