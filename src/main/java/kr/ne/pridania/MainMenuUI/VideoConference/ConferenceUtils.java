package kr.ne.pridania.MainMenuUI.VideoConference;

/**
 * What the conference chat panels (Firebase and Parse) report to ConferenceActivity.
 */
public class ConferenceUtils {

    /**
     * Both chat panels report through this one interface, so a method added here must be
     * implemented by every panel listener.
     */
    public interface ChatUIInterface {
        /** The chat list was tapped: the activity hides the chat and toggles the call controls. */
        void onClickListView();

        /** A message arrived; the activity shows it as a popup while the chat is hidden. */
        void onChatMsgReceived(String name, String msg);

        /** The user's unread count in the conference chat changed. */
        void onChangedMyUnreadCnt();
    }
}
