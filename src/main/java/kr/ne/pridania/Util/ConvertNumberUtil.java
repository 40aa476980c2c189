package kr.ne.pridania.Util;

/**
 * Number parsing for server values that may carry a Java long suffix ("0L").
 */
public class ConvertNumberUtil {
    /** Throws NumberFormatException for text that is not a whole number. */
    public static long toLong(String value) {
        // A null value throws NullPointerException. " 12L " gives 12; a bare "L" becomes "" and
        // fails in parseLong.
        String text = value.trim();
        if (text.endsWith("L") || text.endsWith("l")) {
            text = text.substring(0, text.length() - 1);
        }
        return Long.parseLong(text);
    }
}
