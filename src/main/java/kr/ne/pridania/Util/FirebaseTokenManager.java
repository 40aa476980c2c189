/*
 * Keeps one shared, in-memory set of auth tokens and an expiry value; getInstance creates the
 * instance on its first call and returns the same one afterwards.
 */
package kr.ne.pridania.Util;

public class FirebaseTokenManager {
    private static FirebaseTokenManager mFirebaseTokenManager;

    /**
     * Each value starts as an empty string, so getters return "" rather than null until a setter
     * runs; setters store whatever they receive.
     */
    private String FBTOKEN = "";
    private String ACCESS_TOKEN = "";
    private String REFRESH_TOKEN = "";
    private String EXPIRES_IN = "";

    private final static String TAG = "FirebaseTokenManager";

    private FirebaseTokenManager() {
    }

    public static FirebaseTokenManager getInstance() {
        if (mFirebaseTokenManager == null) {
            mFirebaseTokenManager = new FirebaseTokenManager();
        }

        return mFirebaseTokenManager;
    }

    public void setFBTOKEN(String token) {
        FBTOKEN = token;
    }

    public String getFBTOKEN() {
        return FBTOKEN;
    }

    public void setACCESS_TOKEN(String token) {
        ACCESS_TOKEN = token;
    }

    public String getACCESS_TOKEN() {
        return ACCESS_TOKEN;
    }

    public void setREFRESH_TOKEN(String token) {
        REFRESH_TOKEN = token;
    }

    public String getREFRESH_TOKEN() {
        return REFRESH_TOKEN;
    }

    public void setEXPIRES_IN(String EXPIRES_IN) {
        this.EXPIRES_IN = EXPIRES_IN;
    }

    public String getEXPIRES_IN() {
        return EXPIRES_IN;
    }
}
