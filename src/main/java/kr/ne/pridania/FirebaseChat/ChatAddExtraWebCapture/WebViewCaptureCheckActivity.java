/*
 * Shows the capture that WebViewCaptureActivity saved at the temporary photo path and lets the
 * user confirm it. Tapping the send button returns RESULT_OK, which makes the capture screen
 * finish with RESULT_OK too. Leaving any other way gives no OK result, so the user returns to the
 * browser.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraWebCapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

public class WebViewCaptureCheckActivity extends BaseAppCompatActivity {
    public static final String TAG = "WebViewCaptureCheckActivity";
    private ImageView mCaptureImageView;
    private ImageView mSendOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_capture_check);

        mCaptureImageView = findViewById(R.id.captureView);
        mSendOK = findViewById(R.id.sendOK);
        mSendOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        setImageView();
    }

    private void setImageView() {
        // decodeFile returns null when the file cannot be decoded, and the view then shows no
        // image.
        Bitmap image = BitmapFactory.decodeFile(ChatUtils.getTempPhotoPath(WebViewCaptureCheckActivity.this));
        mCaptureImageView.setImageBitmap(image);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
    }
}
