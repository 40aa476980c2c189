/*
 * Shows an untitled dialog whose heading is picked by mode and that offers two options. It reports
 * 0 for the input row or 1 for the choice row to a SelectInterface, then closes.
 */
package kr.ne.pridania.CustomDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kr.ne.pridania.R;

public class ContactPrivacySelectDialog extends Dialog {
    private static final String TAG = "ContactPrivacySelectDialog";

    private Context mContext;
    private TextView context_title;
    private TextView inputContact;
    private TextView choiceContact;

    private SelectInterface mCallBack;

    public ContactPrivacySelectDialog(Context context, int mode, SelectInterface callback) {
        super(context);

        mContext = context;
        mCallBack = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        setContentView(R.layout.layout_popup_contact_privacy_select_menu_dialog);

        context_title = findViewById(R.id.context_title);
        // Mode 0 and mode 1 choose between two title strings; any other mode leaves whatever text
        // the layout defines.
        if(mode == 0) {
            context_title.setText(R.string.contact_privacy_select_title);
        } else if(mode == 1) {
            context_title.setText(R.string.contact_union_select_title);
        }
        inputContact = (TextView) findViewById(R.id.inputContact);
        inputContact.setOnClickListener(clickMenu);
        choiceContact = (TextView) findViewById(R.id.choiceContact);
        choiceContact.setOnClickListener(clickMenu);
    }

    public void setTitle(String title) {}

    View.OnClickListener clickMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views other than the two rows leave selectMenu at -1, which the check below ignores.
            int selectMenu = -1;
            if(v.getId() == R.id.inputContact) {
                selectMenu = 0;
            } else if(v.getId() == R.id.choiceContact) {
                selectMenu = 1;
            }

            // 선택한 메뉴가 있으면 처리
            if(selectMenu != -1 && mCallBack != null) {
                // Both a recognized row and a non-null callback are needed; without a callback,
                // taps are ignored and the dialog stays on screen.
                mCallBack.selectMenu(selectMenu);
                dismiss();
            }
        }
    };

    public interface SelectInterface {
        void selectMenu(int selected);
    }
}
