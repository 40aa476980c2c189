/*
 * Lets the user preview and pick one of five chat colour themes, then save the choice. Tapping a
 * tile turns its view tag into a theme enum name and passes it to changeTheme. changeTheme
 * repaints the sample chat bubbles, stores the name in selectedTheme and highlights the matching
 * tile. The complete button writes selectedTheme to preferences and closes the screen. onCreate
 * applies the stored theme first, so the preview and selectedTheme start from the saved value.
 */
package kr.ne.pridania.ParseChat.Chat;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class ChatThemeSettingActivity extends BaseAppCompatActivity {

    private static final String TAG = "ChatThemeSettingActivity";

    ImageView theme_1_check;
    ImageView theme_2_check;
    ImageView theme_3_check;
    ImageView theme_4_check;
    ImageView theme_5_check;

    RelativeLayout theme_1;
    RelativeLayout theme_2;
    RelativeLayout theme_3;
    RelativeLayout theme_4;
    RelativeLayout theme_5;

    /**
     * Enum constant name of the theme most recently applied by changeTheme; the complete button
     * saves this value.
     */
    private String selectedTheme;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tile tagged "3" gives "THEME_3". The tag must be a String, or the cast throws, and
            // it must form a ChatThemeColor constant name, or valueOf in changeTheme throws.
            String theme_name = String.format("THEME_%s", (String) v.getTag());
            changeTheme(theme_name);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_theme_setting);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("메세지방 테마 설정");

        theme_1 = findViewById(R.id.theme_1);
        theme_1.setOnClickListener(clickListener);
        theme_1_check = findViewById(R.id.theme_1_check);

        theme_2 = findViewById(R.id.theme_2);
        theme_2.setOnClickListener(clickListener);
        theme_2_check = findViewById(R.id.theme_2_check);

        theme_3 = findViewById(R.id.theme_3);
        theme_3.setOnClickListener(clickListener);
        theme_3_check = findViewById(R.id.theme_3_check);

        theme_4 = findViewById(R.id.theme_4);
        theme_4.setOnClickListener(clickListener);
        theme_4_check = findViewById(R.id.theme_4_check);

        theme_5 = findViewById(R.id.theme_5);
        theme_5.setOnClickListener(clickListener);
        theme_5_check = findViewById(R.id.theme_5_check);

        // Saving only happens here; leaving by the up arrow discards any change made on this
        // screen.
        findViewById(R.id.completeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 선택한 테마 정보를 preference 에 저장한다.
                SharedPreferenceManager.setChatTheme(ChatThemeSettingActivity.this, selectedTheme);
                Toast.makeText(ChatThemeSettingActivity.this, R.string.common_saved, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // 현재 적용중인 테마 설정
        String selected = SharedPreferenceManager.getChatTheme(this);
        // The stored string must be a ChatThemeColor constant name, because changeTheme passes it
        // straight to valueOf.
        changeTheme(selected);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow enabled in onCreate closes the screen without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void changeTheme(String theme_name) {
        // The lookup runs before selectedTheme is assigned, so an unknown name throws and leaves
        // the previous selection and preview unchanged.
        ChatThemeColor theme = ChatThemeColor.valueOf(theme_name);

        LogHelper.d(TAG, "changeTheme = "+theme_name);

        selectedTheme = theme_name;

        // bgColor is applied as a background resource, while the bubble fields are loaded with
        // getDrawable; each field must therefore hold a resource id that suits its call.
        findViewById(R.id.chat_bg).setBackgroundResource(theme.bgColor);
        findViewById(R.id.left_msg_layout).setBackground(getDrawable(theme.leftBgColor));
        ((TextView)findViewById(R.id.left_msg)).setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, theme.leftTextColor)));
        ((TextView)findViewById(R.id.left_time)).setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));


        // timeColor is shared by the left and right timestamps, so both sides always show the same
        // time colour.
        findViewById(R.id.right_msg_layout).setBackground(getDrawable(theme.rightBgColor));
        ((TextView)findViewById(R.id.right_msg)).setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, theme.rightTextColor)));
        ((TextView)findViewById(R.id.right_time)).setTextColor(ColorStateList.valueOf(ContextCompat.getColor(this, theme.timeColor)));


        // 해당 레이아웃 BG 변경
        showSelectedLayout(theme_name);


    }

    /**
     * Resets all five tiles to white with the check hidden, then marks only the tile named by
     * theme_name, so exactly one tile is highlighted at a time.
     */
    private void showSelectedLayout(String theme_name) {
        // BG All Clear (set default)
        theme_1.setBackgroundResource(R.color.white);
        theme_2.setBackgroundResource(R.color.white);
        theme_3.setBackgroundResource(R.color.white);
        theme_4.setBackgroundResource(R.color.white);
        theme_5.setBackgroundResource(R.color.white);

        theme_1_check.setVisibility(View.GONE);
        theme_2_check.setVisibility(View.GONE);
        theme_3_check.setVisibility(View.GONE);
        theme_4_check.setVisibility(View.GONE);
        theme_5_check.setVisibility(View.GONE);

        // The cases must match the "THEME_" + tag names built by the click listener. A valid enum
        // name outside these five reaches default and leaves no tile highlighted.
        switch (theme_name) {
            case "THEME_1" :
                theme_1.setBackgroundResource(R.color.grey_200);
                theme_1_check.setVisibility(View.VISIBLE);
                break;
            case "THEME_2" :
                theme_2.setBackgroundResource(R.color.grey_200);
                theme_2_check.setVisibility(View.VISIBLE);
                break;
            case "THEME_3" :
                theme_3.setBackgroundResource(R.color.grey_200);
                theme_3_check.setVisibility(View.VISIBLE);
                break;
            case "THEME_4" :
                theme_4.setBackgroundResource(R.color.grey_200);
                theme_4_check.setVisibility(View.VISIBLE);
                break;
            case "THEME_5" :
                theme_5.setBackgroundResource(R.color.grey_200);
                theme_5_check.setVisibility(View.VISIBLE);
                break;
            default:
                break;

        }
    }
}
