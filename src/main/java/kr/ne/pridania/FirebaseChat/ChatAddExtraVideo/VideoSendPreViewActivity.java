/*
 * Shows a preview of a picked video before sending. It reads the URI from the SELECTED_VIDEO_URI
 * extra and displays a scaled thumbnail. The user can go back, confirm, or play the video in
 * another app. Confirming returns RESULT_OK only if the thumbnail loaded, which is tracked in the
 * image view's tag; setResult is called without an intent, so no data comes back.
 */
package kr.ne.pridania.FirebaseChat.ChatAddExtraVideo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

public class VideoSendPreViewActivity extends BaseAppCompatActivity {
    private static final String TAG = VideoSendPreViewActivity.class.getSimpleName();

    /**
     * Intent extra key under which callers pass the video Uri as a Parcelable.
     */
    public static final String SELECTED_VIDEO_URI = "selectedVideoUri";
    private Uri selectedVideoUri;

    private TextView chat_back_text;
    private TextView transOK;
    private ImageView videoThumbImage;
    private String videoDataPath;
    private ImageView videoPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_send_pre_view);

        selectedVideoUri = getIntent().getParcelableExtra(SELECTED_VIDEO_URI);
        LogHelper.d(TAG, "selectedVideoUri getPath = " + selectedVideoUri.getPath());

        boolean isDocumentContract = DocumentsContract.isDocumentUri(this, selectedVideoUri);
        LogHelper.e(TAG, "isDocumentContract = " + isDocumentContract);

        // The resolved path is used only by the play button.
        videoDataPath = ChatUtils.getPathFromURI(this, selectedVideoUri);
        LogHelper.e(TAG, "videoDataPath = " + videoDataPath);

        videoThumbImage = (ImageView) findViewById(R.id.videoThumb);

        try {
            Bitmap bmpImageLoad = CommUtil.getThumbVideo(this, selectedVideoUri);
            // Scaled with 960 as the display target; the source bitmap is recycled once the scaled
            // one exists.
            Bitmap bmpThumb = CommUtil.resizeBitmapImageForUI(bmpImageLoad, 960);
            bmpImageLoad.recycle();
            videoThumbImage.setImageBitmap(bmpThumb);
            // The tag under R.id.videoThumb records whether the thumbnail loaded. Any exception
            // here leaves the error icon and false.
            videoThumbImage.setTag(R.id.videoThumb, true);
        } catch (Exception ex) {
            LogHelper.e(TAG, "Error VideoSendPreViewActivity " + ex.getMessage());
            videoThumbImage.setImageResource(R.drawable.ic_error);
            videoThumbImage.setTag(R.id.videoThumb, false);
        }

        chat_back_text = (TextView) findViewById(R.id.chat_back_text);
        chat_back_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        transOK = (TextView) findViewById(R.id.transOK);
        Drawable[] compoundDrawables = transOK.getCompoundDrawables();
        // Index 0 of getCompoundDrawables is the left drawable, tinted with the chat bubble
        // colour.
        compoundDrawables[0].setColorFilter(getResources().getColor(R.color.chat_right_bubble_bg), PorterDuff.Mode.SRC_IN);

        transOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is always set in onCreate, true or false, so the cast finds a Boolean.
                if ((Boolean) videoThumbImage.getTag(R.id.videoThumb)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(VideoSendPreViewActivity.this, R.string.chat_send_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        videoPlay = (ImageView) findViewById(R.id.videoPlay);
        videoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "Play video " + videoDataPath);
                File pFile = new File(videoDataPath);
                // A FileProvider content Uri lets the viewer app read the file; from Android N on,
                // the read grant flag is added as well.
                Uri pUri = CommUtil.getUriFromFileProvider(VideoSendPreViewActivity.this, pFile);
                Intent pIntent = new Intent();
                pIntent.setAction(android.content.Intent.ACTION_VIEW);
                pIntent.setDataAndType(pUri, "video/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    pIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(pIntent);
                } catch (Exception e) {
                    // Reached when no installed app handles the ACTION_VIEW intent for video.
                    Toast.makeText(VideoSendPreViewActivity.this, R.string.chat_cannot_play_video
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
