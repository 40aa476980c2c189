/*
 * Defines five chat colour themes, each bundling six Android resource ids used to style a chat
 * screen. Each theme holds a background colour, left and right bubble drawables, a time-text
 * colour, and left and right text colours. The fields hold resource ids, not resolved colours.
 */
package kr.ne.pridania.ParseChat.Chat;

import kr.ne.pridania.R;

public enum ChatThemeColor {
    THEME_1(R.color.theme_1_bg, R.drawable.chat_left_bg_theme_1, R.drawable.chat_right_bg_theme_1
            , R.color.theme_1_time, R.color.theme_1_left_text_color, R.color.theme_1_right_text_color),
    THEME_2(R.color.theme_2_bg, R.drawable.chat_left_bg_theme_2, R.drawable.chat_right_bg_theme_2
            , R.color.theme_2_time, R.color.theme_2_left_text_color, R.color.theme_2_right_text_color),
    THEME_3(R.color.theme_3_bg, R.drawable.chat_left_bg_theme_3, R.drawable.chat_right_bg_theme_3
            , R.color.theme_3_time, R.color.theme_3_left_text_color, R.color.theme_3_right_text_color),
    THEME_4(R.color.theme_4_bg, R.drawable.chat_left_bg_theme_4, R.drawable.chat_right_bg_theme_4
            , R.color.theme_4_time, R.color.theme_4_left_text_color, R.color.theme_4_right_text_color),
    THEME_5(R.color.theme_5_bg, R.drawable.chat_left_bg_theme_5, R.drawable.chat_right_bg_theme_5
            , R.color.theme_5_time, R.color.theme_5_left_text_color, R.color.theme_5_right_text_color);

    public int bgColor;
    /**
     * Despite the names, these hold drawable resource ids for the bubble backgrounds, not colour
     * ids.
     */
    public int leftBgColor, rightBgColor;
    public int timeColor;
    public int leftTextColor, rightTextColor;

    /**
     * The argument order matches each constant above: background, left bubble, right bubble, time,
     * left text, right text.
     */
    private ChatThemeColor(int bg, int leftBg, int rightBg, int time, int textLeft, int textRight) {
        bgColor = bg;
        leftBgColor = leftBg;
        rightBgColor = rightBg;
        timeColor = time;
        leftTextColor = textLeft;
        rightTextColor = textRight;
    }
}
