/*
 * Receives a tapped link, made of a data string and a scheme, and routes it without showing a
 * layout of its own. A phone scheme opens a dialog that chooses between a native call and an
 * in-app audio call. An email scheme opens a mail-app chooser, and a web scheme opens a viewer.
 * onCreate checks the intent, then checkScheme removes the scheme prefix from mDataString, which
 * the handlers then read. Each of the four handlers ends with finish, and so do the dialog's
 * cancel path and any out-of-range choice.
 */
package kr.ne.pridania.MainMenuUI.Common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;

public class LinkifyChooserActivity extends BaseAppCompatActivity {
    private static final String TAG = LinkifyChooserActivity.class.getSimpleName();

    /**
     * Both fields are set in onCreate. mDataString is rewritten in checkScheme and, for web links,
     * again in goUrl.
     */
    String mScheme, mDataString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataString = getIntent().getDataString();
        mScheme = getIntent().getScheme();
        // A link with no data or no scheme can't be routed, so the activity closes at once.
        if (mDataString == null || mScheme == null) {
            LogHelper.e(TAG, "mDataString and mScheme error");
            finish();
            return;
        }
        LogHelper.d(TAG, "mDataString = "+mDataString+", mScheme = "+mScheme);

        checkScheme();
    }

    private void checkScheme() {
        // String.replace removes every occurrence of "scheme:", not only the leading one. For
        // scheme tel and data tel:0101234567, the result is 0101234567, and the call and mail
        // handlers expect this bare value.
        mDataString = mDataString.replace(getIntent().getScheme()+":","");
        if (mScheme.equals(getString(R.string.schme_phone))) {
            // phone
            showSendCallSelectPopup();
        } else if (mScheme.equals(getString(R.string.schme_email))) {
            // email
            goEmail();
        } else if (mScheme.equals(getString(R.string.schme_weburl))) {
            // URL
            goUrl();
        }
    }

    private void showSendCallSelectPopup() {
        LogHelper.d(TAG, "showSendCallSelectPopup");
        // Choose how to place the call
        final ArrayList<String> menuList = new ArrayList<>();
        menuList.add(getString(R.string.chat_link_send_call_native));
        menuList.add(getString(R.string.chat_link_send_call_rtc));

        // The selection handler below maps positions by the order of menuList. Reordering the two
        // add calls would therefore swap the actions.
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(this, getString(R.string.chat_link_choice_send_to_call), menuList, -1);
        singleChoiceDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int selectedPosition) {
                LogHelper.d(TAG, "notifySelectedMenu = "+menuList.get(selectedPosition));
                if (selectedPosition == 0) {
                    goNativeCall();
                } else if (selectedPosition == 1) {
                    goRTCCall();
                } else {
                    // Any position other than 0 or 1 closes the screen without placing a call.
                    finish();
                }
            }
        });
        singleChoiceDialog.setCancelCallback(new SingleChoiceDialog.SingleChoiceCancelInterface() {
            @Override
            public void notifyCanceled() {
                LogHelper.d(TAG, "showSendCallSelectPopup notifyCanceled");
                finish();
            }
        });
        singleChoiceDialog.showDlg();
    }

    private void goRTCCall() {
        LogHelper.d(TAG, "LinkifyChooserActivity goRTCCall = "+mDataString);
        // Passes the stripped number to VOIPService as an audio-only call, then closes.
        VOIPService.startActionIDialCall(this, mDataString, PridaniaRTC.RTCType.AUDIO);
        finish();
    }

    private void goNativeCall() {
        LogHelper.d(TAG, "LinkifyChooserActivity goNativeCall = "+mDataString);
        CallUtil.sendCallByNativeCall(this, mDataString);
        finish();
    }

    private void goUrl() {
        LogHelper.d(TAG, "LinkifyChooserActivity goUrl = "+mDataString);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mDataString.startsWith("http://") || mDataString.startsWith("https://"));
        else
            mDataString = "http://" + mDataString;

        i.setData(Uri.parse(mDataString));
        // If no app can handle the view intent, startActivity throws. The error is only logged,
        // and the activity still finishes.
        try {
            startActivity(i);
        } catch (Exception e) {
            LogHelper.e(TAG, "error goUrl "+e.getMessage());
        }

        finish();
    }

    private void goEmail() {
        LogHelper.d(TAG, "LinkifyChooserActivity goEmail = "+mDataString);

        // fromParts builds a mailto Uri with the address as its scheme-specific part and encodes
        // it. The chooser then lets the user pick a mail app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mDataString, null));
        try {
            startActivity(Intent.createChooser(intent, "Send email..."));
        } catch (Exception e) {
            LogHelper.e(TAG, "error goEmail "+e.getMessage());
        }
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
