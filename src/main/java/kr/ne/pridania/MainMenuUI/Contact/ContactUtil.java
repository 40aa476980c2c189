/*
 * Static helpers for contact records (ContactsInfo) and caller-ID records (McidInfo), plus the
 * string keys, group ids, context-menu ids and number-type tags they share. Search helpers test a
 * word against a contact's name, company or any of its five number lists, and number-type lookups
 * follow the fixed order mobile, work, home, fax, other. setPrimaryNumber changes the record it is
 * given: it picks the first entry of the first non-empty list in that order, and
 * findRepresentNumber calls it when no primary number is stored yet. The remaining helpers
 * highlight a matched word in a TextView, split a comma-separated group-id string, and join the
 * matching group names.
 */
package kr.ne.pridania.MainMenuUI.Contact;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.StringTokenizer;

import kr.ne.pridania.MainMenuUI.Dial.McidInfo;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ContactSearcher;
import kr.ne.pridania.aar.LogHelper;

public class ContactUtil {
    private static final String TAG = "ContactUtil";

    public static final String CONTACT_SELECT_RESULT = "contact_selected";
    public static final String CONTACT_TYPES_PUB = "PUB";
    public static final String CONTACT_TYPES_PRI = "PRI";

    public static final String CONTACT_TYPES = "types";
    public static final String CONTACT_INPUT_TYPE = "inputType";

    public static final String FIND_TYPES_ADDRESS = "ADDRESS";
    public static final String FIND_TYPES_ORGAN = "ORGAN";

    public static final String GROUP_INFO = "groupItemInfo";

    public static final int TYPE_ID_NO_GROUPS = 0;
    /**
     * The private and public group ids are negative, so they stay apart from the no-group id 0.
     */
    public static final int TYPE_ID_PRI_GROUPS = -1;
    public static final int TYPE_ID_PUB_GROUPS = -2;

    public static final String FIND_TYPES_CALL_INFO = "callInfo";

    public static final int CONTEXT_MENU_CONTACT_DELETE     = 0;
    public static final int CONTEXT_MENU_FAVORITE_ADD       = 1;
    public static final int CONTEXT_MENU_FAVORITE_DELETE    = 2;
    public static final int CONTEXT_MENU_SEND_NAMECARD      = 3;
    public static final int CONTEXT_MENU_NAMECARD_BLOCKLIST_ADD = 4;
    public static final int CONTEXT_MENU_SEND_MESSAGE       = 5;
    public static final int CONTEXT_MENU_SEND_MO_SMS_MESSAGE = 6;
    public static final int CONTEXT_MENU_SEND_CONSULT_TALK_MESSAGE = 7;
    public static final int CONTEXT_MENU_COPY_NUMBER = 8;

    /**
     * Each constant carries a short tag string, and getType returns that tag, not the enum name.
     * These tags are what get written into primary_number_type and num_type, and they are what the
     * numType/inputType arguments are compared against. The declaration order matches the priority
     * used in setPrimaryNumber.
     */
    public enum CONTACT_NUMBER_TYPES {
        MOBILE("mobile", 0),
        WORK("ext", 1),
        HOME("voip", 2),
        FAX("fax", 3),
        OTHER("etc", 4);
        private String type;
        private int value;

        CONTACT_NUMBER_TYPES(String name, int value) {
            this.type = name;
            this.value = value;
        }

        public String getType() {
            return type;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Gives the no-group id as text, i.e. "0".
     */
    public static String getNoGroupID() {
        return String.valueOf(TYPE_ID_NO_GROUPS);
    }


    /**
     * If no primary number is stored, this fills one in through setPrimaryNumber, which also
     * changes the record. If every number list is empty, primary_number stays empty and "" is
     * returned.
     */
    public static String findRepresentNumber(ContactsInfo info) {
        if (!info.primary_number.isEmpty()) {
            return info.primary_number;
        }
        setPrimaryNumber(info);
        if (!info.primary_number.isEmpty()) {
            return info.primary_number;
        }
        return "";
    }

    /**
     * Needs all five lists to be non-null. They start as empty lists in ContactsInfo.
     */
    public static int totalNumberCntInContact(ContactsInfo info) {
        return info.number_mobile.size() + info.number_work.size() +
                info.number_home.size() + info.number_fax.size() + info.number_other.size();
    }

    /**
     * A null company name counts as no match. Any non-null name is passed to
     * ContactSearcher.matchString.
     */
    public static boolean hasContainCompany(ContactsInfo info, String inputWord) {
        if (info.company_name == null) {
            return false;
        }
        if (ContactSearcher.matchString(info.company_name, inputWord)) {
            return true;
        }
        return false;
    }

    //이름 또는 번호에 일치하는 string이 있는지 비교하는 함수
    public static boolean hasContainNameOrNumber(ContactsInfo info, String inputWord) {
        if (ContactSearcher.matchString(info.username, inputWord)) {
            return true;
        }
        if (info.number_mobile != null && info.number_mobile.size() > 0) {
            for (ContactsNumInfo f : info.number_mobile) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        if (info.number_work != null && info.number_work.size() > 0) {
            for (ContactsNumInfo f : info.number_work) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        if (info.number_home != null && info.number_home.size() > 0) {
            for (ContactsNumInfo f : info.number_home) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        if (info.number_fax != null && info.number_fax.size() > 0) {
            for (ContactsNumInfo f : info.number_fax) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        if (info.number_other != null && info.number_other.size() > 0) {
            for (ContactsNumInfo f : info.number_other) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        return false;
    }

    //번호에 일치하는 string이 있는지만 비교하는 함수
    public static boolean hasContainNumberInContactInfo(ContactsInfo info, String inputWord) {
        if (info.number_mobile != null && info.number_mobile.size() > 0) {
            for (ContactsNumInfo f : info.number_mobile) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        if (info.number_work != null && info.number_work.size() > 0) {
            for (ContactsNumInfo f : info.number_work) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        if (info.number_home != null && info.number_home.size() > 0) {
            for (ContactsNumInfo f : info.number_home) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        if (info.number_fax != null && info.number_fax.size() > 0) {
            for (ContactsNumInfo f : info.number_fax) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        if (info.number_other != null && info.number_other.size() > 0) {
            for (ContactsNumInfo f : info.number_other) {
                if (f.nums.contains(inputWord)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first entry of the first non-empty list becomes primary. Its num_type is
     * overwritten with that list's tag and it is flagged "Y". Flags already set on other entries
     * are left as they are. When every list is empty, only an error is logged and primary_number
     * is not changed.
     */
    public static void setPrimaryNumber(ContactsInfo info) {
        if (info.number_mobile != null && info.number_mobile.size() > 0) {
            info.primary_number = info.number_mobile.get(0).nums;
            info.primary_number_type = CONTACT_NUMBER_TYPES.MOBILE.getType();
            info.number_mobile.get(0).num_type = CONTACT_NUMBER_TYPES.MOBILE.getType();
            info.number_mobile.get(0).main_num = "Y";
        }
        else if (info.number_work != null && info.number_work.size() > 0) {
            info.primary_number = info.number_work.get(0).nums;
            info.primary_number_type = CONTACT_NUMBER_TYPES.WORK.getType();
            info.number_work.get(0).num_type = CONTACT_NUMBER_TYPES.WORK.getType();
            info.number_work.get(0).main_num = "Y";
        }
        else if (info.number_home != null && info.number_home.size() > 0) {
            info.primary_number = info.number_home.get(0).nums;
            info.primary_number_type = CONTACT_NUMBER_TYPES.HOME.getType();
            info.number_home.get(0).num_type = CONTACT_NUMBER_TYPES.HOME.getType();
            info.number_home.get(0).main_num = "Y";
        }
        else if (info.number_fax != null && info.number_fax.size() > 0) {
            info.primary_number = info.number_fax.get(0).nums;
            info.primary_number_type = CONTACT_NUMBER_TYPES.FAX.getType();
            info.number_fax.get(0).num_type = CONTACT_NUMBER_TYPES.FAX.getType();
            info.number_fax.get(0).main_num = "Y";
        }
        else if (info.number_other != null && info.number_other.size() > 0) {
            info.primary_number = info.number_other.get(0).nums;
            info.primary_number_type = CONTACT_NUMBER_TYPES.OTHER.getType();
            info.number_other.get(0).num_type = CONTACT_NUMBER_TYPES.OTHER.getType();
            info.number_other.get(0).main_num = "Y";
        }
        else {
            LogHelper.e(TAG, "setPrimaryNumber have no pri number");
        }
    }

    /**
     * Flags only the first entry whose number equals num exactly, in the list chosen by the type
     * tag. For example, ("ext", "02-555") marks the first work entry equal to "02-555". An unknown
     * tag returns without changes, and primary_number/primary_number_type are never touched here.
     */
    public static void setPrimaryNumber(ContactsInfo info, String numType, String num) {
        ArrayList<ContactsNumInfo> array;
        if (numType.equals(CONTACT_NUMBER_TYPES.MOBILE.getType())) {
            array = info.number_mobile;
        }
        else if (numType.equals(CONTACT_NUMBER_TYPES.WORK.getType())) {
            array = info.number_work;
        }
        else if (numType.equals(CONTACT_NUMBER_TYPES.HOME.getType())) {
            array = info.number_home;
        }
        else if (numType.equals(CONTACT_NUMBER_TYPES.FAX.getType())) {
            array = info.number_fax;
        }
        else if (numType.equals(CONTACT_NUMBER_TYPES.OTHER.getType())) {
            array = info.number_other;
        }
        else {
            return;
        }
        for (ContactsNumInfo dd : array) {
            if (dd.nums.equals(num)) {
                dd.main_num = "Y";
                break;
            }
        }
    }

    /**
     * McidInfo keeps plain number strings. The tag returned is for the first list, in priority
     * order, that has a number containing inputWord. Returns null when nothing matches. All five
     * lists must be non-null.
     */
    public static String findNumberTypeByNumber(McidInfo info, String inputWord) {

        for (String num : info.number_mobile) {
            if (num.contains(inputWord)) {
                return CONTACT_NUMBER_TYPES.MOBILE.getType();
            }
        }
        for (String num : info.number_work) {
            if (num.contains(inputWord)) {
                return CONTACT_NUMBER_TYPES.WORK.getType();
            }
        }
        for (String num : info.number_home) {
            if (num.contains(inputWord)) {
                return CONTACT_NUMBER_TYPES.HOME.getType();
            }
        }
        for (String num : info.number_fax) {
            if (num.contains(inputWord)) {
                return CONTACT_NUMBER_TYPES.FAX.getType();
            }
        }
        for (String num : info.number_other) {
            if (num.contains(inputWord)) {
                return CONTACT_NUMBER_TYPES.OTHER.getType();
            }
        }

        return null;
    }

    /**
     * Exact equality, unlike the substring matching used by the search helpers.
     */
    private static boolean hasExactNumber(ArrayList<ContactsNumInfo> list, String num) {
        for (ContactsNumInfo n : list) {
            if (n.nums.equals(num)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown type tag is logged and treated as not found.
     */
    public static boolean hasContainNumberInContactInfo(ContactsInfo info, String inputType, String num) {

        if (inputType.equals(CONTACT_NUMBER_TYPES.MOBILE.getType())) {
            return hasExactNumber(info.number_mobile, num);
        }
        else if (inputType.equals(CONTACT_NUMBER_TYPES.WORK.getType())) {
            return hasExactNumber(info.number_work, num);
        }
        else if (inputType.equals(CONTACT_NUMBER_TYPES.HOME.getType())) {
            return hasExactNumber(info.number_home, num);
        }
        else if (inputType.equals(CONTACT_NUMBER_TYPES.FAX.getType())) {
            return hasExactNumber(info.number_fax, num);
        }
        else if (inputType.equals(CONTACT_NUMBER_TYPES.OTHER.getType())) {
            return hasExactNumber(info.number_other, num);
        }
        else {
            LogHelper.e(TAG, "abnormal contact input type....");
        }

        return false;
    }

    /**
     * Substring test. For example, "5678" is found in ["010-1234-5678"].
     */
    public static boolean hasContainNumberInStringArray(ArrayList<String> numbers, String num) {
        for (String number : numbers) {
            if (number.contains(num)) {
                return true;
            }
        }

        LogHelper.d(TAG, "getHasContainNumberInStringArray is false...");
        return false;
    }

    /**
     * Returns the whole stored number of the first entry containing num, or "" when none does. The
     * result is never null.
     */
    public static String getHasContainNumberInStringArray(ArrayList<ContactsNumInfo> info, String num) {
        for (ContactsNumInfo number : info) {
            String num_s = number.nums;
            if (num_s.contains(num)) {
                return num_s;
            }
        }
        return "";
    }

    /**
     * A null list counts as empty. Returns true only when all five lists are null or empty.
     */
    public static boolean checkAllNumberEmpty(ContactsInfo info) {
        if (info.number_home != null && info.number_home.size() != 0) {
            return false;
        }
        if (info.number_mobile != null && info.number_mobile.size() != 0) {
            return false;
        }
        if (info.number_work != null && info.number_work.size() != 0) {
            return false;
        }
        if (info.number_fax != null && info.number_fax.size() != 0) {
            return false;
        }
        if (info.number_other != null && info.number_other.size() != 0) {
            return false;
        }

        return true;
    }

    /**
     * Same rule as the ContactsInfo overload, applied to McidInfo's string lists.
     */
    public static boolean checkAllNumberEmpty(McidInfo info) {
        if (info.number_home != null && info.number_home.size() != 0) {
            return false;
        }
        if (info.number_mobile != null && info.number_mobile.size() != 0) {
            return false;
        }
        if (info.number_work != null && info.number_work.size() != 0) {
            return false;
        }
        if (info.number_fax != null && info.number_fax.size() != 0) {
            return false;
        }
        if (info.number_other != null && info.number_other.size() != 0) {
            return false;
        }

        return true;
    }

    /**
     * If matchStringIndex finds no match (-1), the plain text is shown. Otherwise only the first
     * match is coloured, over matchWord.length() characters. For example, "1234" at index 4 of
     * "010-1234-5678" colours characters 4 to 8. EXCLUSIVE_EXCLUSIVE means text inserted at either
     * end of the span is not coloured.
     */
    public static void setColorSpan(TextView target, String matchWord, String resString, int color) {
        int matchIndex = ContactSearcher.matchStringIndex(resString, matchWord);
        if (matchIndex == -1) {
            target.setText(resString);
            return;
        }
        Spannable spannable = new SpannableString(resString);
        spannable.setSpan(new ForegroundColorSpan(color), matchIndex, matchIndex + matchWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        target.setText(spannable);
    }

    /**
     * StringTokenizer drops empty tokens and does not trim, so "1,,3," gives ["1", "3"], " 2"
     * keeps its space, and an empty string gives an empty list.
     */
    public static ArrayList<String> getGroupIDs(String groupIDString) {
        ArrayList<String> groupIDs = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(groupIDString, ",");
        groupIDs.clear();

        while (st.hasMoreElements()) {
            String nowGroup = (String) st.nextElement();
            groupIDs.add(nowGroup);
        }

        return groupIDs;
    }

    /**
     * For each id, the first group whose id matches ignoring case adds its name plus a comma. Ids
     * with no match are skipped, and a repeated id repeats its name. For example, ids ["1", "3"]
     * with groups 1 "Family" and 3 "Work" give "Family,Work," and then "Family,Work".
     */
    public static String getGroupNames(Context c, ArrayList<ContactGroupData> groupList, ArrayList<String> groupIDList) {
        String group_name_ret = "";

        for (String groupID : groupIDList) {
            for (ContactGroupData groups : groupList) {
                if (groupID.equalsIgnoreCase(groups.group_id)) {
                    group_name_ret += groups.group_name + ",";
                    break;
                }
            }
        }

        // When no id matched, the localized no-group label is returned.
        if (group_name_ret.isEmpty()) {
            return c.getString(R.string.contact_no_group);
        }


        try{
            // Removes the trailing comma that the loop always leaves after the last name.
            group_name_ret = group_name_ret.substring(0, group_name_ret.length() -1);
            LogHelper.d(TAG, "getGroupNames = " + group_name_ret);
        }catch (Exception e){
            LogHelper.e(TAG, "Error getGroupNames " + e.getMessage());
            // Any failure here also falls back to the no-group label.
            group_name_ret = c.getString(R.string.contact_no_group);
        }
        return group_name_ret;
    }
}
