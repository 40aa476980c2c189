/*
 * Opens a chat when a push-message intent arrives, and then closes at once without showing any UI
 * of its own. Only the "kr.ne.pridania.PMS.Chat" action is handled. goPMSChat reads the
 * "pms_go_chat" bundle and stops early, with a log or a toast, in four cases: a call screen is up,
 * no usable stored user exists, the app is logged out, or the bundle's user id differs from the
 * stored one. If no main activity is running, the same bundle is handed to LoginActivity.
 * Otherwise the Parse chat room manager opens the existing room, or for a single room it opens one
 * from the other user's id.
 */
package kr.ne.pridania.PMS;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import kr.ne.pridania.ApplicationLifecycleHandler;
import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatStructure.ChattingMemberInfo;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.ParseChat.ParseUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class PMSInterActivity extends BaseAppCompatActivity {

    private static final String TAG = PMSInterActivity.class.getSimpleName();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Intent intent = getIntent();
        if ( intent != null ) {
            String action = intent.getAction();
            LogHelper.d( TAG, "PMSInterActivity action : " + action);
            // Any other action, or a missing action, skips the chat routing and falls straight
            // through to finish().
            if ( action != null && "kr.ne.pridania.PMS.Chat".equals(action) )  {
                goPMSChat( intent );
            }
        }
        // This runs on every path, including after goPMSChat has started another activity, so this
        // activity never stays on the back stack.
        finish();
    }

    private void goPMSChat( Intent intent ) {
        Bundle goChatData = intent.getBundleExtra("pms_go_chat");
        if ( goChatData == null ) {
            LogHelper.e( TAG, "goPMSChat pms_go_chat bundle is null");
            return ;
        }
        // A missing "user_id" becomes "", which can never equal the stored user id because that id
        // is checked to be non-empty, so such bundles end at the different-user toast.
        String from_user_id = goChatData.getString("user_id","");
        String room_id = goChatData.getString(ParseUtils.Messages.COL_room_id,"");
        String chat_room_type = goChatData.getString(ParseUtils.ROOMSClass.COL_room_type);
        // Null when absent; a null here rules out the single-room fallback when the room is not
        // found.
        String chat_dest_id = goChatData.getString("other_id", null);

        LogHelper.e( TAG, "AutoStart GO_PMS_CHAT");
        if ( PridaniaRTCApplication.getInstance().isCallScreen() ) {
            //이미 전화가 걸려와서 받기버튼이나 거절 버튼을 기다리고 있다면 다른 액션을 취하지 않는다..
            LogHelper.e( TAG, "onReceive - now CallScreenActivity is running..");
            return;
        }

        // A stored user must have both a non-empty user_id and a non-empty user_sip_id, or the
        // routing stops with a toast.
        UserInfo userInfo = DBManager.getInstance(this).selectUserInfo();
        if ( userInfo == null || userInfo.user_id == null || userInfo.user_id.isEmpty()
                || userInfo.user_sip_id == null || userInfo.user_sip_id.isEmpty() ) {
            Toast.makeText(this, R.string.toast_no_user_information, Toast.LENGTH_SHORT).show();
            return;
        }

        boolean is_logout = !SharedPreferenceManager.getLoginStatus(this);
        if ( is_logout ) {
            LogHelper.e( TAG, "onReceive - now logout status..");
            Toast.makeText(this, R.string.toast_now_logout, Toast.LENGTH_SHORT).show();
            return;
        }

        // The bundle's user id must match the logged-in user exactly (case-sensitive
        // String.equals).
        if ( !userInfo.user_id.equals(from_user_id) ) {
            //chat_username 이 로그인한 아이디와 틀린 경우.. chat_username == rtc user id
            Toast.makeText(this, R.string.pms_different_rtc_user, Toast.LENGTH_SHORT).show();
            return;
        }

        LogHelper.e( TAG, "GO_PMS_CHAT room_id : " + room_id + " , room_type : " + chat_room_type );
        if (  ((PridaniaRTCApplication)getApplicationContext()).getForegroundMainActivityStatus()
                == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
            //Main Activity 가 동작 중이 아니다..
            //로그인 창을 띄우고 로그인 시도 중에 채팅을 연결시도한다..
            LogHelper.e( TAG, "NO_ACTIVITY");
            // The original bundle travels on under the same "pms_go_chat" key, so the login screen
            // receives the same room and user data this method read.
            Intent i = new Intent(this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("pms_go_chat", goChatData);
            // If neither chat flavour is supported, nothing is started and no toast is shown; the
            // intent is dropped silently.
            if ( MainMenu2.isSupportParseChat(this) == true || MainMenu2.isSupportChat(this) == true) {
                //채팅을 지원하는 경우에만 로그인 창을 보여 준다.
                startActivity(i);
            }
        } else {
            //Parse Chat을 지원하는 경우 방으로 바로 진입한다..
            if (MainMenu2.isSupportParseChat(this) == true ) {
                try {
                    if (ParseUserManager.getInstance().getParseChatRoomManager()
                            .startExistedChatActivity(room_id) == false) {
                        //방이 없는 경우...
                        if (chat_room_type.equals("single") && chat_dest_id != null) {
                            //single 채팅방 인 경우 바로 시작이 가능하다.
                            ChattingMemberInfo chatUserInfo = new ChattingMemberInfo(chat_dest_id, 0L, "", "");
                            // Only the destination id is known here, so the member info is built
                            // with 0L and empty strings for its other fields.
                            ParseUserManager.getInstance().getParseChatRoomManager()
                                    .goSingleChatRoom(chatUserInfo, null);
                        } else {
                            //그룹 채팅인 경우 방이 리스트에 없으면 채팅을 시작할 수 없다.
                            Toast.makeText(this, R.string.chat_no_room, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the Parse manager chain ends here and is only logged, so
                    // the user sees no toast on this path.
                    LogHelper.e( TAG, "ParseUserManager.getInstance is null" + e.getMessage());
                }
            } else {
                Toast.makeText(this, R.string.pms_no_support_parse_chat, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
