/*
 * Shows a small untitled dialog with two choices and reports the tapped one to a
 * ChatCameraSelectInterface, as 0 for photo or 1 for video, then closes.
 */
package kr.ne.pridania.CustomDialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import kr.ne.pridania.R;

public class ChatCameraSelectDialog extends Dialog {
    private static final String TAG = "ChatCameraSelectDialog";

    private Context mContext;
    private TextView takePhoto;
    private TextView takeVideo;

    private ChatCameraSelectInterface mCallBack;

    public ChatCameraSelectDialog(@NonNull Context context, ChatCameraSelectInterface cb) {
        super(context);

        mContext = context;
        mCallBack = cb;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        setContentView(R.layout.layout_popup_camera_select_menu_dialog);

        takePhoto = findViewById(R.id.takePhoto);
        // Both rows share one listener, which tells them apart by view id.
        takePhoto.setOnClickListener(clickMenu);
        takeVideo = findViewById(R.id.takeVideo);
        takeVideo.setOnClickListener(clickMenu);
    }

    View.OnClickListener clickMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectMenu = -1;
            if(v.getId() == R.id.takePhoto) {
                selectMenu = 0;
            } else if(v.getId() == R.id.takeVideo) {
                selectMenu = 1;
            }

            // 선택한 메뉴가 있으면 처리
            if(selectMenu != -1 && mCallBack != null) {
                // With no callback set, a tap does nothing and the dialog stays open; otherwise
                // the callback runs before dismiss.
                mCallBack.selectMenu(selectMenu);
                dismiss();
            }
        }
    };

    public interface ChatCameraSelectInterface {
        void selectMenu(int selected);
    }
}
