/*
 * Fetches the app's Google Play store page on a background thread, pulls the listed version string
 * out of the HTML with a regular expression and passes it to an optional callback. doInBackground
 * runs checkVersion with the package name captured at construction. Any failure along the way
 * reaches the callback as the string "error" instead of a version. The callback runs on the worker
 * thread, not in onPostExecute, so a receiver that touches views must switch to the UI thread
 * itself.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class CheckVersionInMarket extends AsyncTask<Void,Void,Void> {

    private static final String TAG = CheckVersionInMarket.class.getSimpleName();
    final String FAppID;

    /**
     * Holds the last market version found, and stays "1" until a check runs.
     */
    private String MarketVersionName = "1";


    private String ExistingVersionName = "1";

    public interface CheckMarketVersionCallback {
        void notifyCheckVersion(String makretVersionName);
    }


    /**
     * Must be set before execute() to receive the result; when it is null, the result is only
     * logged.
     */
    private CheckMarketVersionCallback checkMarketVersionCallback = null;

    private Context context;

    public CheckVersionInMarket(Context context) {
        this.context = context;
        FAppID = context.getPackageName();
    }

    public void setCheckMarketVersionCallback(CheckMarketVersionCallback checkMarketVersionCallback) {
        this.checkMarketVersionCallback = checkMarketVersionCallback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        checkVersion(FAppID);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
    }



    //버전 체크 함수 입니다.
    public void checkVersion (String appID){

        try {
            String strMarket = GetHtml("https://play.google.com/store/apps/details?id="+appID);
            LogHelper.d(TAG, "https://play.google.com/store/apps/details?id= " + appID);
            // Matches from the closing quote and '>' after softwareVersion through the next '<'
            // that is followed by 'd'.
            String search= "softwareVersion\">[^<]*</d";

            Pattern pattern = Pattern.compile(search);
            Matcher matcher = pattern.matcher(strMarket);
            matcher.find();
            // Cuts between the first '>' and the first '<' of the match and trims the result, so
            // softwareVersion"> 1.2.3 </d gives 1.2.3. If find() matched nothing, group(0) throws
            // and the catch below sets "error".
            MarketVersionName = matcher.group(0).substring(matcher.group(0).indexOf(">")+1,matcher.group(0).indexOf("<")).trim();
            LogHelper.d(TAG, "MarketVersionName = " + MarketVersionName);

            ExistingVersionName = CommUtil.getVersionName(context).trim();
            LogHelper.d(TAG, "ExistingVersionName = " + ExistingVersionName);

        }catch (Exception e){
            LogHelper.e(TAG, "Error checkVersion " + e.getMessage());
            // An empty page from GetHtml also ends here, because the pattern then finds no match.
            MarketVersionName = "error";
        }
        // Runs after either outcome, so the callback hears a result or "error"; exceptions thrown
        // by the callback are logged and do not propagate.
        try {
            if (checkMarketVersionCallback != null) {
                checkMarketVersionCallback.notifyCheckVersion(MarketVersionName);
            }
        }catch (Exception e){
            LogHelper.e(TAG, "Error notifyCheckVersion " + e.getMessage());
        }

    }

    //html 긁어오는 함수입니다.
    private String  GetHtml(String link){
        String html ="";
        try{
            // Network or HTTP failures are logged, and whatever was read so far, possibly an empty
            // string, is returned.
            URLConnection urlcon = new URL(link).openConnection();
            urlcon.setRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
            BufferedReader urlconBuff = new BufferedReader(new InputStreamReader(urlcon.getInputStream()));
            String line = null;
            // Lines are joined without separators, so the regex sees the whole page as a single
            // line.
            while (( line = urlconBuff.readLine() ) != null){
                html += line;
            }
        }catch (Exception e){
            LogHelper.e(TAG, "Error GetHtml " + e.getMessage());
        }

        return html;
    }
}
