package kr.ne.pridania.Util;

/**
 * Case-sensitive substring search in which a Korean initial consonant of the keyword (for example
 * "ㄱ") also matches any syllable that starts with it, so "ㄱㄷ" finds "김대리".
 */
public class ContactSearcher {
    private static final char HANGUL_BASE = 0xAC00;
    private static final char HANGUL_LAST = 0xD7A3;
    private static final String LEADS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    public static boolean matchString(String target, String keyword) {
        return matchStringIndex(target, keyword) != -1;
    }

    /** Index in target where keyword first matches, or -1. */
    public static int matchStringIndex(String target, String keyword) {
        // A null on either side gives -1, an empty keyword matches at index 0, and a keyword
        // longer than the target never matches.
        if (target == null || keyword == null || keyword.length() > target.length()) {
            return -1;
        }
        for (int start = 0; start + keyword.length() <= target.length(); start++) {
            int i = 0;
            while (i < keyword.length() && matchChar(target.charAt(start + i), keyword.charAt(i))) {
                i++;
            }
            if (i == keyword.length()) {
                return start;
            }
        }
        return -1;
    }

    private static boolean matchChar(char target, char key) {
        if (target == key) {
            return true;
        }
        int lead = LEADS.indexOf(key);
        if (lead >= 0 && target >= HANGUL_BASE && target <= HANGUL_LAST) {
            // Syllables run from 0xAC00 as lead * 588 + vowel * 28 + tail (21 vowels, 28 tails),
            // so the quotient is the lead's index and LEADS must keep that order. Example: '김' is
            // 0xAE40, 576 / 588 = 0, which is 'ㄱ'.
            return (target - HANGUL_BASE) / (21 * 28) == lead;
        }
        return false;
    }
}
