/*
 * Shows a page's JavaScript alert() and confirm() calls as native AlertDialogs, holding at most
 * one dialog and one unanswered JsResult at a time. Each callback builds a dialog that cannot be
 * cancelled and hands it to show, which first settles any earlier result as cancelled, then
 * records the new result and dialog. finish is the single exit for the button clicks and
 * onDestoryOwnerView alike: it answers the pending result once, dismisses the dialog if it is
 * still on screen and clears both fields.
 */
package kr.ne.pridania.WebClient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows a page's JavaScript alert() and confirm() as the app's dialogs. The owner calls
 * onDestoryOwnerView when its view goes, which closes an open dialog and answers it as cancelled.
 */
public class AlertWebChromeClient extends WebChromeClient {
    /**
     * The dialog last shown, or null once finish has run.
     */
    private AlertDialog mDialog;
    /**
     * The result the page's script is blocked on; it is nulled right after being answered, so
     * confirm or cancel reaches it only once.
     */
    private JsResult mPendingResult;

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        show(new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(true);
                    }
                }), result);
        // Returning true tells the WebView that this client handles the alert, so it shows no
        // dialog of its own and waits for the JsResult.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        show(new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(false);
                    }
                }), result);
        return true;
    }

    private void show(AlertDialog.Builder builder, JsResult result) {
        // Settling the previous result first keeps an earlier script call from waiting forever
        // when a second dialog replaces the first.
        finish(false);
        mPendingResult = result;
        mDialog = builder.show();
    }

    private void finish(boolean confirmed) {
        if (mPendingResult != null) {
            if (confirmed) mPendingResult.confirm();
            else mPendingResult.cancel();
            mPendingResult = null;
        }
        // dismiss runs only while the dialog is still showing; a second finish call finds both
        // fields null and does nothing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * The owner calls this when its view goes away; the page's pending call is answered as
     * cancelled.
     */
    public void onDestoryOwnerView() {
        finish(false);
    }
}
