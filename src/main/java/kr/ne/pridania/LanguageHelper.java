package kr.ne.pridania;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import kr.ne.pridania.Util.CommUtil;

/**
 * The display language chosen in the settings. It is stored as a language code (e.g. "ko", "en");
 * with none stored the device language is used. Every screen applies it when it attaches
 * (BaseAppCompatActivity).
 */
public class LanguageHelper {
    private static final String PREF_LANGUAGE = "app_language";

    public static String getLanguage(Context context) {
        String code = CommUtil.getAppPreferences(context).getString(PREF_LANGUAGE, null);
        // An empty stored code counts as no choice, so the device language is returned instead.
        return TextUtils.isEmpty(code) ? Locale.getDefault().getLanguage() : code;
    }

    /** Stores the code and applies it at once to the application and to this context. */
    public static void setLanguage(Context context, String code) {
        CommUtil.getAppPreferences(context).edit().putString(PREF_LANGUAGE, code).apply();
        // The application's resources and this context's resources can be separate objects, so
        // each one is updated.
        updateResources(context.getApplicationContext().getResources(), code);
        updateResources(context.getResources(), code);
    }

    /** The context a screen should use, showing the stored language. */
    public static Context onAttach(Context base) {
        String code = CommUtil.getAppPreferences(base).getString(PREF_LANGUAGE, null);
        // With no stored choice the base context is returned unchanged and follows the device
        // language.
        if (TextUtils.isEmpty(code)) {
            return base;
        }
        // This is a copy, so the base context's own configuration is left untouched.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(code));
        return base.createConfigurationContext(config);
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, String code) {
        Locale locale = new Locale(code);
        // This also changes the process-wide default, so later Locale.getDefault() calls see this
        // code, including getLanguage's fallback.
        Locale.setDefault(locale);
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
