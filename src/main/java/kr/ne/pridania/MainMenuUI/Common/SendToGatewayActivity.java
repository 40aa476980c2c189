/*
 * Takes content that another app shares into this app and forwards it to either the chat screen or
 * the SMS screen. onCreate reads the intent action and MIME type into fields, turns the share away
 * when logged out, and then picks a route. Normal login users can send only images and plain text,
 * and only by SMS. Other users pick chat or SMS from a popup for images and text, and send video,
 * vCard and every other type to chat. Images are copied to local files first; other streams are
 * copied on API 29 and above, and a vCard is rewritten to a file on a background task behind a
 * progress dialog. Routes that succeed end by starting the target activity, or LoginActivity when
 * no main activity is active, and then finishing this one.
 */
package kr.ne.pridania.MainMenuUI.Common;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kr.ne.pridania.ApplicationLifecycleHandler;
import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Chatting.FileShareByChatActivity;
import kr.ne.pridania.MainMenuUI.Login.LoginActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.MainMenuUI.Sms.SmsActivity;
import kr.ne.pridania.MainMenuUI.Sms.SmsUtil;
import kr.ne.pridania.ParseChat.Sms.ParseSmsActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * Works as a short-lived relay: it sets no layout of its own, shows only toasts, the choice popup
 * and a progress dialog, and finishes once it has handed the content on.
 */
public class SendToGatewayActivity extends BaseAppCompatActivity {
    private static final String TAG = "SendToGatewayActivity";

    /**
     * Send-option tokens passed to handleText and handleImage. They are compared with equals, so
     * any other value makes those methods forward nothing.
     */
    private final String SEND_OPTION_CHAT = "chat";
    private final String SEND_OPTION_SMS = "sms";

    /**
     * Set once in onCreate and read again by the popup and SMS-count callbacks, which run after
     * onCreate has returned.
     */
    private String action = null;
    private String type = null;

    /**
     * Activity 가 호출될 때
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.d(TAG, "onCreate SendToGatewayActivity");

        Intent intent = getIntent();
        action = intent.getAction(); //intent action
        type = intent.getType(); //mime type

        LogHelper.d(TAG, "intent.getAction() = " + action);
        LogHelper.d(TAG, "intent.getType() = " + type);

        // Checked before any routing, so a share made while logged out ends with a toast and never
        // reaches the cache copies or the network request.
        if(!SharedPreferenceManager.getLoginStatus(this)) {
            LogHelper.e(TAG, "now logout status..");
            this.showToastMsgAndExit(R.string.toast_now_logout);
            return;
        }

        // Normal login users get no choice: images and plain text go straight to SMS, and every
        // other type, video and vCard included, is refused with a toast.
        if(CommUtil.isNormalLoginUser(this)) {
            LogHelper.d(TAG, "share for personl user..");
            if (type.startsWith("image/")) {
                handleImage(SEND_OPTION_SMS);
            } else if (type.startsWith("text/plain")) {
                handleText(SEND_OPTION_SMS);
            } else {
                LogHelper.e(TAG, "no support share type");
                this.showToastMsgAndExit(R.string.share_memmber0_desc);
            }
        } else {
            //공유된 type 에 의거하여 어떻게 보낼지 결정한다.
            if (type.startsWith("image/")) {
                // Image and plain text are the only types that offer a choice; the popup callback
                // checks the type again to pick the handler.
                this.showShareSelectPopup();
            }
            else if (type.startsWith("video/")) {
                handleVideo();
            }
            else if (type.startsWith("text/plain")) {
                this.showShareSelectPopup();
            }
            else if(type.startsWith("text/x-vcard")) {
                // A vCard is read from its stream and rewritten as a local file before it is sent,
                // unlike other files, which are passed on by Uri.
                handleTextVcard(SEND_OPTION_CHAT);
            } else {
                // Any type not matched above goes to chat as a generic file.
                handleFile();
            }
        }
    } //end onCreate

    /**
     * Builds the menu from whichever of chat and SMS are supported, so it holds zero, one or two
     * entries, with chat first when both are present. The callback maps the chosen index back to
     * its label and compares labels rather than positions, so the right handler runs even when
     * only SMS is listed and sits at index 0. Cancelling the dialog finishes the activity.
     */
    private void showShareSelectPopup() {
        LogHelper.d(TAG, "showShareSelectPopup");
        final ArrayList<String> menuList = new ArrayList<String>();

        if(MainMenu2.isSupportChat(this) || MainMenu2.isSupportParseChat(this)) {
            menuList.add(getString(R.string.action_mainmenu_chactting));
        }

        if(MainMenu2.isSupportSms(this) || MainMenu2.isSupportParseSms(this)) {
            menuList.add(getString(R.string.action_mainmenu_sms));
        }

        // With no supported method the toast is shown and the method returns without opening the
        // dialog.
        if(menuList.size() == 0) {
            LogHelper.d(TAG, "showShareSelectPopup no menu popup");
            Toast.makeText(this, R.string.share_no_support, Toast.LENGTH_SHORT).show();
            return;
        }

        SingleChoiceDialog popup = new SingleChoiceDialog(this,
                                        this.getString(R.string.share_select_share_method),
                                        menuList,
                                        -1);
        popup.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int selected) {
                String selectedString = menuList.get(selected);
                LogHelper.d(TAG, "select = " + selectedString);

                // The same popup serves both image and text shares, so the stored MIME type
                // decides which handler receives the chosen option.
                if (type.startsWith("image/")) {
                    if(selectedString.equals(getString(R.string.action_mainmenu_chactting))) {
                        handleImage(SEND_OPTION_CHAT);
                    } else if(selectedString.equals(getString(R.string.action_mainmenu_sms))) {
                        handleImage(SEND_OPTION_SMS);
                    }
                } else if (type.startsWith("text/plain")) {
                    if(selectedString.equals(getString(R.string.action_mainmenu_chactting))) {
                        handleText(SEND_OPTION_CHAT);
                    } else if(selectedString.equals(getString(R.string.action_mainmenu_sms))) {
                        handleText(SEND_OPTION_SMS);
                    }

                } else {
                    LogHelper.e(TAG, "abnormal showShareSelectPopup action");
                }
            }
        });

        popup.setCancelCallback(new SingleChoiceDialog.SingleChoiceCancelInterface() {
            @Override
            public void notifyCanceled() {
                LogHelper.d(TAG,"showShareSelectPopup notifyCanceled");
                finish();
            }
        });

        popup.showDlg();
    }//end showShareSelectPopup

    /**
     * Handle text being sent as an intent.
     */
    private void handleText(String sendOption) {
        // A null EXTRA_TEXT ends the share with a toast; an empty but non-null string is still
        // forwarded.
        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        LogHelper.d(TAG, "handleText sharedText = " + sharedText);
        if (sharedText != null) {
            if(sendOption.equals(SEND_OPTION_SMS)) {
                startSendToActionForSMSWithText(sharedText);
            }
            else if(sendOption.equals(SEND_OPTION_CHAT)) {
                startSendToActionForChatWithTxt(sharedText);
            }
        } else {
            LogHelper.e(TAG, "sharedText is empty");
            this.showToastMsgAndExit(R.string.share_no_text);
        }
    } //end handleText


    /**
     * The sendOption argument is not read here; when the background task succeeds, the vCard
     * always goes to chat through sendFileByChat.
     */
    private void handleTextVcard(String sendOption) {
        Uri vcardUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        LogHelper.d(TAG, "handleTextVcard VcardText");
        new AsyncCreateVCFFile(vcardUri).execute();
    }
    /**
     * Wraps the written vCard file in a one-element list of file Uris and hands it to the chat
     * route with the file type "file".
     */
    private void sendFileByChat(File sharedFile) {
        Uri sharedFileUri = Uri.fromFile(sharedFile);
        if(sharedFileUri != null) {
            ArrayList<Uri> fileList = new ArrayList<Uri>();
            fileList.add(sharedFileUri);
            this.startSendToActionForChat(fileList, "file");
        }
    }

    /**
     * Forwards only ACTION_SEND with a non-null EXTRA_STREAM. On API 29 and above, the stream is
     * first copied with CommUtil.copyMyExternalCacheDir and the copy's file Uri is sent; the
     * method returns if that copy is null. Below 29, the shared Uri itself is sent.
     */
    private void handleFile() {
        if (Intent.ACTION_SEND.equals(action)) {
            LogHelper.d(TAG, "handleFile");
            Uri sharedUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (sharedUri != null) {
                ArrayList<Uri> fileList = new ArrayList<Uri>();

                if (Build.VERSION.SDK_INT >= 29) {
                    File mycacheFile = CommUtil.copyMyExternalCacheDir(this, sharedUri);
                    if (mycacheFile == null) {
                        LogHelper.d(TAG, "OVER Q OS Can't share file");
                        return;
                    }

                    Uri mycacheUri = Uri.fromFile(mycacheFile);
                    fileList.add(mycacheUri);
                } else {
                    fileList.add(sharedUri);
                }

                this.startSendToActionForChat(fileList, "file");

            }
        }
    }

    /**
     * Follows the same steps as handleFile and differs only in the "video" type passed to the chat
     * route as the file_type extra.
     */
    private void handleVideo() {
        if (Intent.ACTION_SEND.equals(action)) {
            LogHelper.d(TAG, "handleVideo");
            Uri sharedUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (sharedUri != null) {
                ArrayList<Uri> videoList = new ArrayList<Uri>();

                if (Build.VERSION.SDK_INT >= 29) {
                    File mycacheFile = CommUtil.copyMyExternalCacheDir(this, sharedUri);
                    if (mycacheFile == null) {
                        LogHelper.d(TAG, "OVER Q OS Can't share file");
                        return;
                    }

                    Uri mycacheUri = Uri.fromFile(mycacheFile);
                    videoList.add(mycacheUri);
                } else {
                    videoList.add(sharedUri);
                }

                this.startSendToActionForChat(videoList, "video");
            }
        }
    } //end handleVideo

    /**
     * Activity 를 실행한 Intent의 action 을 확인하여 단일/다중 이미지 공유를 처리하고,
     * 지원하지 않는 action 일 경우는 Toast message 표시하고 Finishing 한다.
     * @param sendOption
     */
    private void handleImage(String sendOption) {
        Intent intent = getIntent();

        if (Intent.ACTION_SEND.equals(action)) {
            handleSendImage(intent, sendOption); // Handle single image being sent
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            handleSendMultipleImages(intent, sendOption); // Handle multiple images being sent
        } else {
            LogHelper.e(TAG, "error action type");
            // Unlike the other exits, this one shows a literal English message instead of a string
            // resource.
            this.showToastMsgAndExit("Image action type error");
        }
    } // end handleImage

    /**
     * Image 1개가 공유된경우 Image의 정보를 받아서 선택한 방식으로 전송한다.
     * @param intent */
    private void handleSendImage(Intent intent, String sendOption) { // Handle single image being sent
        LogHelper.d(TAG, "handleSendImage = " + sendOption);
        // When EXTRA_STREAM is absent nothing is copied or sent.
        Uri shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (shareUri != null) {
            ArrayList<Uri> imageUris = new ArrayList<Uri>();

            // Both branches copy into the cache and stop if the copy returned null.
            if (Build.VERSION.SDK_INT >= 29) {
                File mycacheFile = CommUtil.copyMyExternalCacheDir(this, shareUri);
                if (mycacheFile == null) {
                    LogHelper.d(TAG, "OVER Q OS Can't share file");
                    return;
                }

                Uri mycacheUri = Uri.fromFile(mycacheFile);
                imageUris.add(mycacheUri);
            } else {
                File mycacheFile = CommUtil.copyMyExternalCacheDir(this, shareUri);
                if (mycacheFile == null) {
                    LogHelper.d(TAG, "Can't share file");
                    return;
                }
                imageUris.add(Uri.fromFile(mycacheFile));
            }

            if(sendOption.equals(SEND_OPTION_SMS)) {
                startSendToActionForSMSWithImage(imageUris);
            }
            else if(sendOption.equals(SEND_OPTION_CHAT)) {
                this.startSendToActionForChat(imageUris, "image");
            }
        }
    } // end handleSendImage

    /**
     * Image 2개이상이 공유된경우 Image의 정보를 받아서 선택한 방식으로 전송한다.
     * @param intent */
    private void handleSendMultipleImages(Intent intent, String sendOption) { // Handle multiple images being sent
        LogHelper.d(TAG, "handleSendMultipleImages = " + sendOption);
        // For ACTION_SEND_MULTIPLE, EXTRA_STREAM holds an ArrayList of Uris. The copies go into a
        // new list, so the list that is sent holds only local file Uris, in the same order as the
        // shared ones.
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            ArrayList<Uri> imageUris2 = new ArrayList<Uri>();

            // Each item is copied in turn. One failed copy drops the whole batch,
            // because the method returns before anything is sent.
            for (Uri item : imageUris) {
                if (Build.VERSION.SDK_INT >= 29) {
                    File mycacheFile = CommUtil.copyMyExternalCacheDir(this, item);
                    if (mycacheFile == null) {
                        LogHelper.d(TAG, "OVER Q OS Can't share file");
                        return;
                    }

                    Uri mycacheUri = Uri.fromFile(mycacheFile);
                    imageUris2.add(mycacheUri);
                } else {
                    File mycacheFile = CommUtil.copyMyExternalCacheDir(this, item);
                    if (mycacheFile == null) {
                        LogHelper.d(TAG, "Can't share file");
                        return;
                    }
                    imageUris2.add(Uri.fromFile(mycacheFile));
                }
            }

            if(sendOption.equals(SEND_OPTION_SMS)) {
                startSendToActionForSMSWithImage(imageUris2);
            }
            else if(sendOption.equals(SEND_OPTION_CHAT)) {
                this.startSendToActionForChat(imageUris2, "image");
            }
        }
    } //end handleSendMultipleImages


    /**
     * With NO_ACTIVITY the text goes to LoginActivity under the shareType and shareText extras and
     * this activity finishes. Otherwise the prepaid SMS check decides whether the SMS screen
     * opens.
     */
    private void startSendToActionForSMSWithText(String sharedText) {
        if((((PridaniaRTCApplication)getApplicationContext()).getForegroundMainActivityStatus() == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY)) {
            LogHelper.d(TAG,"Application now no active - startSendToActionForSMSWithText");

            Intent loginIntent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TOP lets LoginActivity start from this context and removes any
            // activities stacked above an existing instance of it.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtra("shareType", "text");
            loginIntent.putExtra("shareText", sharedText);
            startActivity(loginIntent);
            this.finish();
        } else {
            LogHelper.d(TAG,"Application now active");
            //공유된 텍스트를 가지고 sms방으로 이동시킨다.
            requestCheckSmsCount(null, sharedText);
        }
    }

    /**
     * Mirrors the text variant for images: the copied file Uris travel to LoginActivity as the
     * shareImages list, or to the SMS count check with an empty text.
     */
    private void startSendToActionForSMSWithImage(ArrayList<Uri> imageUris) {
        if(((PridaniaRTCApplication)getApplicationContext()).getForegroundMainActivityStatus() == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
            LogHelper.d(TAG,"Application now no active - startSendToActionForSMSWithImage");

            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtra("shareType", "image");
            loginIntent.putParcelableArrayListExtra("shareImages", imageUris);
            startActivity(loginIntent);
            this.finish();
        } else {
            LogHelper.d(TAG,"Application now active");
            //공유된 이미지를 가지고 sms방으로 이동시킨다.
            requestCheckSmsCount(imageUris, "" );
        }
    }

    
    private void startSendToActionForChatWithTxt(String sharedText) {
        // The empty branch is the supported case; only the else branch acts, ending the share when
        // neither chat kind is available.
        if(MainMenu2.isSupportChat(this) || MainMenu2.isSupportParseChat(this)) {
            //지원한다면...
        }
        else {
            LogHelper.e(TAG, "startSendToActionForChat. no support chat menu");
            this.showToastMsgAndExit(R.string.share_no_support_chat);
            return;
        }

        LogHelper.d(TAG, "startSendToActionForChatWithTxt");
        Intent appIntent = null;

        if(((PridaniaRTCApplication)getApplicationContext()).getForegroundMainActivityStatus() == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
            LogHelper.d(TAG,"Application now no active - startSendToActionForChatWithTxt");
            //로그인 페이지로 바로 이동시킨다.
            appIntent = new Intent(this,LoginActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The chat route uses the keys file_type and share_text, which differ from the
            // shareType and shareText keys the SMS route puts on its LoginActivity intent.
            appIntent.putExtra("file_type", "text");
            appIntent.putExtra("share_text", sharedText);
            startActivity(appIntent);
        } else {
            appIntent = new Intent(this,FileShareByChatActivity.class);
            // SINGLE_TOP with CLEAR_TOP clears any activities above an existing
            // FileShareByChatActivity and delivers this intent to it through onNewIntent instead
            // of creating a second instance.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appIntent.putExtra("file_type", "text");
            appIntent.putExtra("share_text", sharedText);
            startActivity(appIntent);
        }
        finish();
    }

    /**
     * 1개이상의 파일을 채팅으로 공유한다.
     * @param imageUris
     */
    private void startSendToActionForChat(ArrayList<Uri> imageUris, String fileType) {
        // Serves images, videos, generic files and the vCard file, with fileType naming which one.
        // The list holds more than one Uri only for a multiple-image share.
        if(MainMenu2.isSupportChat(this) || MainMenu2.isSupportParseChat(this)) {
            //지원한다면...
        }
        else {
            LogHelper.e(TAG, "startSendToActionForChat. no support chat menu");
            this.showToastMsgAndExit(R.string.share_no_support_chat);
            return;
        }

        if(((PridaniaRTCApplication)getApplicationContext()).getForegroundMainActivityStatus() == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
            LogHelper.d(TAG,"Application now no active - startSendToActionForChat");
            //로그인 페이지로 바로 이동시킨다.
            Intent appIntent = new Intent(this,LoginActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appIntent.putExtra("file_type", fileType);
            // The Uri list rides under file_uris, next to file_type, for both LoginActivity and
            // FileShareByChatActivity.
            appIntent.putParcelableArrayListExtra("file_uris", imageUris);
            startActivity(appIntent);
        } else {
            Intent appIntent = new Intent(this,FileShareByChatActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appIntent.putExtra("file_type", fileType);
            appIntent.putParcelableArrayListExtra("file_uris", imageUris);
            startActivity(appIntent);
        }
        finish();
    } //end startSendToActionForChat

    /**
     * Non-prepaid users skip the balance check and open the SMS screen at once. Prepaid users
     * trigger an asynchronous request with the sender number, the type SMS and the current access
     * token, and the reply arrives in notifySmsCount. The stored MIME type, not which argument is
     * filled, picks the image or text screen, so callers pass null images for text and an empty
     * text for images.
     */
    private void requestCheckSmsCount(final ArrayList<Uri> imageUris, final String shareText) {
        LogHelper.d(TAG,"requestCheckSmsCount");
        //선불 사용자가 아니면 잔여 건수 확인 없이 바로 sms 화면으로 이동한다.
        if(!SmsUtil.isPrepaidUser(this)) {
            LogHelper.d(TAG,"no isPrepaidUser");
            if(type.startsWith("image/")) {
                this.goSmsActivityForImage(imageUris);
            } else if (type.startsWith("text/plain")) {
                this.goSmsActivityForText(shareText);
            }
            return;
        }

        SimpleArrayMap<String, String> param = new SimpleArrayMap<String, String>();
        param.put("from_user", SharedPreferenceManager.getMySmsDN(this));
        param.put("type", "SMS");
        param.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());

        AsyncSettingsServerHttp requestNoticeDataHttpRequest = new AsyncSettingsServerHttp(101, param);
        requestNoticeDataHttpRequest.setRequestGetPrepaidSmsCount(new AsyncSettingsServerHttp.GetPrepaidSmsCount() {
            @Override
            public void notifySmsCount(int smsCount) {
                LogHelper.d(TAG,"notifySmsCount = " + smsCount);
                //선불 SMS 잔여 카운트
                if(smsCount > 0) {
                    if (type.startsWith("image/")) {
                        goSmsActivityForImage(imageUris);
                    } else if (type.startsWith("text/plain")) {
                        goSmsActivityForText(shareText);
                    }
                } else if(smsCount == 0) {
                    LogHelper.d(TAG, "sms count is 0.. need to pay");
                    //sms 를 전송 할 수 없다는 Toast를 표시해 줘야 한다....
                    showToastMsgAndExit(R.string.sms_sendable_count_0);
                } else {
                    LogHelper.e(TAG,"error process about check sms count");
                    showToastMsgAndExit(R.string.login_failed_unknown);
                }
            }
        });
        // The activity stays open with no layout while the request runs, and finishing is left to
        // the callback.
        requestNoticeDataHttpRequest.execute();
    } //end requestCheckSmsCount



    /**
     * 공유된 이미지와 함께 sms 화면으로 이동한다.
     */
    private void goSmsActivityForImage(ArrayList<Uri> smsJsonObjList) {
        LogHelper.d(TAG, "goSmsActivityForImage");

        // ParseSmsActivity is chosen when both SMS kinds are supported. With neither, the method
        // logs and returns without starting anything.
        Class<?> smsClass = null;
        if (MainMenu2.isSupportParseSms(this)) {
            smsClass = ParseSmsActivity.class;
        }
        else if (MainMenu2.isSupportSms(this)) {
            smsClass = SmsActivity.class;
        } else {
            LogHelper.e(TAG, "goSmsActivityForImage no support SMS");
            return;
        }

        Intent smsIntent = new Intent(this, smsClass);
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Sets isRoomCreated to true and roomType to "unknown", the same values the text route
        // sends, so the two SMS routes differ only in shareType and the payload extra.
        smsIntent.putExtra("isRoomCreated", true);
        smsIntent.putExtra("roomType", "unknown");
        smsIntent.putExtra("shareType", "image");
        smsIntent.putParcelableArrayListExtra("shareImages", smsJsonObjList);
        startActivity(smsIntent);
        finish();
    } //end goSmsActivityForImage

    private void goSmsActivityForText(String shareText) {
        LogHelper.d(TAG, "goSmsActivityForText");
        
        Class<?> smsClass = null;
        if (MainMenu2.isSupportParseSms(this)) {
            smsClass = ParseSmsActivity.class;
        }
        else if (MainMenu2.isSupportSms(this)) {
            smsClass = SmsActivity.class;
        } else {
            LogHelper.e(TAG, "goSmsActivityForText no support SMS");
            return;
        }
        
        Intent smsIntent = new Intent(this, smsClass);
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        smsIntent.putExtra("isRoomCreated", true);
        smsIntent.putExtra("roomType", "unknown");
        smsIntent.putExtra("shareType", "text");
        smsIntent.putExtra("shareText", shareText);
        startActivity(smsIntent);
        finish();
    } //end goSmsActivityForText

    /**
     * The two overloads differ only in taking a string resource id or a literal message. The toast
     * is shown before finish and stays on screen after the activity ends.
     */
    private void showToastMsgAndExit(int endMsgId) {
        Toast.makeText(this, endMsgId, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showToastMsgAndExit(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "SendToGatewayActivity onDestroy");
    }

    /**
     * Holds the single progress dialog shown while the vCard is written. showProgressDlg sets it,
     * setCancelProgressDlg acts only while it is non-null, and hideProgressDlg sets it back to
     * null.
     */
    private ProgressDialog asyncDialog = null; //default

    /**
     * @param text
     * 프로그래스 다이알로그 활성화 함수
     */
    private void showProgressDlg(String text) {
        // Each call replaces the field with a new dialog that starts as non-cancelable;
        // setCancelProgressDlg can make it cancelable afterwards.
        asyncDialog = new ProgressDialog(this);
        asyncDialog.setCancelable(false);
        asyncDialog.setMessage(text);
        asyncDialog.show();
    } //end showProgressDlg

    /**
     * 프로그래스 다이알로그 비활성화 함수
     */
    private void hideProgressDlg() {
        if (asyncDialog != null) {
            asyncDialog.dismiss();
            asyncDialog = null;
        }
    } //end hideProgressDlg

    /**
     * Must be called after showProgressDlg, because before that the field is null and the listener
     * is never attached.
     */
    private void setCancelProgressDlg(DialogInterface.OnCancelListener cancelevnet) {
        if (asyncDialog != null) {
            asyncDialog.setCancelable(true);
            asyncDialog.setOnCancelListener(cancelevnet);
        }
    } //end setCancelProgressDlg


    /**
     * Runs createVCFFile off the UI thread. onPreExecute shows the dialog and ties its cancel to
     * the canceled flag, doInBackground reads and writes the file while polling that flag, and
     * onPostExecute hides the dialog and turns the result code into a chat send or a toast.
     */
    class AsyncCreateVCFFile extends AsyncTask<Void, Integer, Integer> {
        Uri vcardUri;
        boolean canceled = false;
        public AsyncCreateVCFFile(Uri vcardUri) {
            super();
            this.vcardUri = vcardUri;
        }

        @Override
        protected void onPreExecute() {
            // Reset here so the flag reflects only cancels made during this run.
            this.canceled = false;
            showProgressDlg(getString(R.string.chat_create_vcf));
            setCancelProgressDlg(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogHelper.d(TAG, "AsyncCreateVCFFile DialogInterface onCancel");
                    // Set on the UI thread when the user cancels the dialog; the read loop checks
                    // it before appending each byte and stops with -100.
                    canceled = true;
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return createVCFFile(vcardUri);
        } //end doInBackground

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hideProgressDlg();
            LogHelper.d(TAG, "AsyncCreateVCFFile onPostExecute result = " + result);
            // Only 1 sends the file, and -100 reports a user cancel. Every other code, -1 through
            // -6, ends with the generic failure toast.
            if(result == 1) {
                // Rebuilds the output path with the same two calls createVCFFile used for writing,
                // because doInBackground returns only a code and not the file.
                File rootPath = CommUtil.getAppRootPath(SendToGatewayActivity.this);
                File readyFile = new File(rootPath, ChatUtils.createVCFFileName());

                //let's send file by chatmessage..
                sendFileByChat(readyFile);
            }
            else if(result == -100) {
                //User cancel..
                showToastMsgAndExit(R.string.common_canceled);
            }
            else {
                showToastMsgAndExit(R.string.login_failed_unknown);
            }
        }

        /**
         *
         * @param inputUri
         * @return
         *           1: ok
         *          -1: 입력 InputStream 오류.
         *          -3: 예상하지 못한 오류. android 관련
         *          -4: 출력할 파일 open error. FileNotFoundException
         *          -5: 출력할 파일. write IOException
         *          -6: 출력할 파일. write Exception
         *          -100: 사용자가 Progressdialog를 Cancel 한경우임.
         */
        private int createVCFFile(Uri inputUri) {
            LogHelper.d(TAG, "createVCFFile Start");

            ContentResolver contentResolver = getContentResolver();

            // Starts at -1 so that a failure to open the stream already carries the input-error
            // code.
            int ret = -1;
            /*Step1.첨부파일 -> 내부적으로 전송하기 위한 Ready*/
            StringBuffer fileBody = new StringBuffer("");
            InputStream inputStream = null;
            try {
                // A FileNotFoundException here gives -1, and any other exception, runtime ones
                // included, gives -3. The finally block closes the stream in every case.
                inputStream = contentResolver.openInputStream(inputUri);
                int c;
                try {
                    // Reads one byte per read call, so a cancel is noticed after any byte rather
                    // than only at the end of the stream.
                    while ((c = inputStream.read()) != -1) {
                        if(canceled) {
                            LogHelper.d(TAG, "createVCFFile canceled.. return -100");
                            if(inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // This return also runs the outer finally, so the stream is closed a
                            // second time there.
                            return -100;
                        }
                        // Each byte becomes one char (0-255); Step 2 writes these chars back
                        // as ISO-8859-1, which gives the same bytes, so any charset is kept.
                        fileBody.append((char) c);
                    }
                } catch (IOException e) {
                    //읽는 도중 오류가 나면 그때까지 읽은 내용으로 진행한다.
                    e.printStackTrace();
                }
                // Reached after a full read or after a read error partway through, so a partly
                // read vCard still counts as success.
                ret = 1;
            } catch (FileNotFoundException e) {
                LogHelper.e(TAG, "error FileNotFoundException " + e.getMessage());
                ret = -1;
            } catch (Exception e) {
                LogHelper.e(TAG, "error Exception " + e.getMessage());
                ret = -3;
            } finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Stops before any file is touched when the read step failed.
            if(ret != 1) {
                return ret;
            }

            /*Step2.첨부파일 -> 내부 전송용으로 파일 쓰기*/
            String vcardBody = new String(fileBody);
            FileOutputStream readyFileOS = null;

            // The output file is named by ChatUtils.createVCFFileName under the app root path, and
            // onPostExecute builds the same path to find it.
            File rootPath = CommUtil.getAppRootPath(SendToGatewayActivity.this);
            File readyFile = new File(rootPath, ChatUtils.createVCFFileName());

            // Any earlier file at this path is removed, so the write starts from an empty file.
            if (readyFile.exists()) {
                readyFile.delete();
            }

            // Opening failures give -4, write failures -5 and anything else -6. With no exception,
            // ret keeps the 1 set in Step 1.
            try {
                //파일 끝부분에 이어쓰기: true, 기존파일 삭제 후 새로쓰기: false
                readyFileOS = new FileOutputStream(readyFile, false);
                readyFileOS.write(vcardBody.getBytes(StandardCharsets.ISO_8859_1));
            } catch (FileNotFoundException e) {
                LogHelper.e(TAG, "error FileNotFoundException " + e.getMessage());
                ret = -4;
            } catch (IOException e) {
                LogHelper.e(TAG, "error IOException " + e.getMessage());
                ret = -5;
            } catch (Exception e) {
                LogHelper.e(TAG, "error Exception " + e.getMessage());
                ret = -6;
            } finally {
                if (readyFileOS != null) {
                    try {
                        readyFileOS.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            LogHelper.d(TAG, "createVCFFile End");
            // Returns 1 only when Step 1 set it and the write raised no exception.
            return ret;
        } //end createVCFFile
    } //end class AsyncCreateVCFFile
} //end class SendToGatewayActivity
