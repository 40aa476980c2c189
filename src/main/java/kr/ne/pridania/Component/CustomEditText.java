package kr.ne.pridania.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports the back key pressed while the keyboard is open, so a search field can
 * close its keyboard or clear itself first.
 */
public class CustomEditText extends AppCompatEditText {

    public interface OnBackPressListener {
        /** True when the back press was handled. */
        boolean onBackPress();
    }

    private OnBackPressListener onBackPressListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackPressListener(OnBackPressListener listener) {
        onBackPressListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up of back goes to the listener. The key-down and every other key go on to
        // the normal pre-IME handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPressListener != null) {
            // A true result consumes the event before the IME sees it. False lets the back press
            // go on as usual.
            return onBackPressListener.onBackPress();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
