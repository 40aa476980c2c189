/*
 * Exposes Java methods to JavaScript running in a WebView: logging, opening a URL in an outside
 * browser and placing an audio call. The two actions that leave the page check the sitePage flag
 * first and return without acting when it is false. The owning fragment must keep that flag
 * current through setSitePage as each page starts loading. Link opening asks for Chrome by package
 * first and, if starting it throws, retries with an intent any browser can take.
 */
package kr.ne.pridania.MainMenuUI.ExtraService;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;

public class ExtraServiceBridge {
    private final static String TAG = "ExtraServiceBridge";

    private Context context;
    // Set by the fragment for each page it shows: only the service site's own pages may open links
    // or place calls, not the pages of other sites it links to.
    private volatile boolean sitePage = false;

    public ExtraServiceBridge(Context context){
        this.context = context;
    }

    public void setSitePage(boolean sitePage){
        this.sitePage = sitePage;
    }

    @JavascriptInterface
    public void android_log(String logMsg){
        LogHelper.d(TAG, "android_log = " + logMsg);
    }

    @JavascriptInterface
    public void android_loadUrl(String urlStr){
        LogHelper.d(TAG, "android_loadUrl = " + urlStr);
        if(!sitePage) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
        // Needed to start an activity from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try{
            context.startActivity(intent);
        }catch (Exception e){
            // Chrome not available: fall back to any browser
            try{
                LogHelper.e(TAG, "error android_loadUrl (1) : " + e.getMessage());
                // A fresh intent without setPackage lets the system choose any app that handles
                // the URL; a failure here is only logged.
                intent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlStr));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }catch (Exception ee){
                LogHelper.e(TAG, "error android_loadUrl (2) : " + ee.getMessage());
            }
        }
    }

    @JavascriptInterface
    public void makeCall(String phoneNumber){
        LogHelper.d(TAG, "makeCall = " + phoneNumber);
        if(!sitePage) return;
        phoneNumber = CommUtil.removeExtraStringInPhoneNumber(phoneNumber);
        VOIPService.startActionIDialCall(context, phoneNumber, PridaniaRTC.RTCType.AUDIO);
    }
}
