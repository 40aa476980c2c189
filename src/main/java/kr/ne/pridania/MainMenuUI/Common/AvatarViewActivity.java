/*
 * Shows one image full screen, taken either from a URL string or from a Uri. The two static
 * viewAvatarImage overloads reject missing input with an error log; otherwise they start this
 * activity with the value stored under its own extra key. onCreate reads both keys and passes
 * whichever value is present to the matching Glide loader. Both loaders fill the same ImageView,
 * and a failed load shows a short toast and closes the activity.
 */
package kr.ne.pridania.MainMenuUI.Common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * An activity to display an avatar image
 */
public class AvatarViewActivity extends BaseAppCompatActivity {
    private static final String TAG = AvatarViewActivity.class.getSimpleName();

    /**
     * These extra keys are shared by the launchers and onCreate. A URL travels as a String and a
     * Uri as a Parcelable, so each is read back with the matching getter.
     */
    private static final String AVATAR_URL = "avatar_url";
    private static final String IMAGE_URI = "image_uri";

    private ImageView imageView;

    /**
     * Launches with a URL string. An empty string is treated like null, so passing "" only logs an
     * error and opens nothing.
     */
    public static void viewAvatarImage(Context context, String avatar_url) {
        if (avatar_url == null || avatar_url.isEmpty()) {
            LogHelper.e(TAG, "viewAvatarImage avatar_url is null");
            return;
        }

        Intent intent = new Intent(context, AvatarViewActivity.class);
        intent.putExtra(AVATAR_URL, avatar_url);
        context.startActivity(intent);
    }

    /**
     * Launches with a Uri, which is put into the intent as a Parcelable extra. A null Uri is
     * rejected the same way as an empty URL.
     */
    public static void viewAvatarImage(Context context, Uri img_Uri) {
        if (img_Uri == null) {
            LogHelper.e(TAG, "viewAvatarImage img_Uri is null");
            return;
        }

        Intent intent = new Intent(context, AvatarViewActivity.class);
        intent.putExtra(IMAGE_URI, img_Uri);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_view);

        imageView = findViewById(R.id.chatPhoto);

        // Both extras are checked on their own. If an intent carried both, both loads would target
        // the same view, and Glide would keep only the later request for that view.
        String mAvatar_url = getIntent().getStringExtra(AVATAR_URL);
        if (mAvatar_url != null) {
            LogHelper.d(TAG, "mAvatar_url = " + mAvatar_url);
            displayAvatarImage(mAvatar_url);
        }
        Uri mImage_Uri = getIntent().getParcelableExtra(IMAGE_URI);
        if (mImage_Uri != null) {
            LogHelper.d(TAG, "mImage_Uri = " + mImage_Uri.getPath());
            displayAvatarImage(mImage_Uri);
        }
    }

    /**
     * Loads the URL into imageView without using Glide's memory cache, so each opening fetches the
     * image again from the disk cache or the source. dontAnimate turns off the default fade-in.
     */
    private void displayAvatarImage(String iamgeUrl) {
        Glide.with(this)
                .load(iamgeUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the user sees a toast and the screen closes. Returning false
                        // still lets Glide run its own error handling on the target.
                        Toast.makeText(AvatarViewActivity.this, R.string.chat_can_not_see_image, Toast.LENGTH_SHORT).show();
                        finish();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false leaves it to Glide to set the loaded drawable on
                        // imageView.
                        return false;
                    }
                })
                .skipMemoryCache(true) // No-Memory-Cache
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Uses the same pipeline, cache setting and failure handling as the String overload; only the
     * type of the model differs.
     */
    private void displayAvatarImage(Uri imageUri) {
        Glide.with(this)
                .load(imageUri)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Toast.makeText(AvatarViewActivity.this, R.string.chat_can_not_see_image, Toast.LENGTH_SHORT).show();
                        finish();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .skipMemoryCache(true) // No-Memory-Cache
                .dontAnimate()
                .into(imageView);
    }
}
