/*
 * Shared helpers and constants for name card features, including enums for send mode, send option,
 * service day, number type, contact and missed call options, and repeat intervals.
 * requestSendNameCard reads the saved message from the database and passes it to a send manager.
 * checkAvailableNumber decides whether a phone number may receive a card.
 */
package kr.ne.pridania.MainMenuUI.Settings.NameCard;

import android.content.Context;

import kr.ne.pridania.MainMenuUI.MainMenu.PermissionConst;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class NameCardUtils {
    public static final int NAME_CARD_IMG_WIDTH = 400;
    public static final int NAME_CARD_IMG_HEIGHT = 640;

    public enum SEND_MODE {
        RECEIVE, SEND, RECEIVE_SEND
    }

    public enum SEND_OPTION {
        AUTO    // 자동 발송
        , MANUAL  // 수동 발송
    }

    public enum SERVICE_DAY {
        NONE
        , SUN
        , MON
        , TUE
        , WED
        , THU
        , FRI
        , SAT
    }

    public enum NUMBER_OPTION {
        VOIP,
        LTE,
        VOIP_LTE
    }

    public enum CONTACT_SEND_OPTION {
        OFF, ON
    }

    /**
     * Each constant holds its display title and its int value independently, for example D5 has
     * title "5" but value 4, so neither should be computed from the other or from ordinal().
     */
    public enum DUPLICATE {
        NONE("없음", 0),
        D1("1", 1),
        D3("3", 3),
        D5("5", 4),
        D7("7", 5),
        D15("15", 15),
        D30("30", 30),;

        private String title;
        private int value;

        DUPLICATE(String title, int value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle() {
            return this.title;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum MISSED_OPTION {
        OFF, ON
    }

    /**
     * Returns true once the message has been handed to the send manager, not after delivery is
     * confirmed. A missing record, a null title or an empty title all give false without sending.
     */
    public static boolean requestSendNameCard(Context context, String phoneNumber) {
        NameCardSendManager nameCardSendManager;
        NameCardMsgInfo nameCardMsgInfo;

        nameCardMsgInfo = DBManager.getInstance(context)
                .getNameCardMsgInfo();

        if (nameCardMsgInfo != null && nameCardMsgInfo.title != null && !nameCardMsgInfo.title.isEmpty()) {
            nameCardSendManager = new NameCardSendManager(context);
            nameCardSendManager.sendNameCardMessage(phoneNumber, nameCardMsgInfo);
            return true;
        }

        LogHelper.d("NameCardUtils", "requestSendNameCard");

        return false;
    }

    public static boolean checkAvailableNumber(Context context, String phoneNumber) {
        // When the manifest check fails, any non-null number passes. Otherwise a number must start
        // with "010", so "01012345678" passes and "0212345678" does not.
        if (!PermissionConst.check_uses_permission_in_manifest_for_namecard(context)) {
            if (phoneNumber != null) {
                return true;
            } else {
                return false;
            }
        } else if (phoneNumber != null && phoneNumber.startsWith("010")) {
            return true;
        }

        return false;
    }

}
