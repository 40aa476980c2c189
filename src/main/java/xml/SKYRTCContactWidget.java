/*
 * Draws each placed contact widget from the name, number and avatar saved for its widget id by
 * SKYRTCContactWidgetConfigureActivity, and makes a tap open RequestCallSendCheckActivity with
 * that number. updateAppWidget is run from onUpdate for every id the system passes, and it is also
 * called directly by the configure activity after a contact is picked. onDeleted removes the saved
 * values for each removed widget.
 */
package xml;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;

import kr.ne.pridania.CallUI.RequestCallSendCheckActivity;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * The SKY RTC Contact Widget Information.
 */
public class SKYRTCContactWidget extends AppWidgetProvider {

    private static final String TAG = SKYRTCContactWidget.class.getSimpleName();

    /**
     * Added to the widget id to form the PendingIntent request code, so each widget gets its own
     * PendingIntent carrying its own number; for widget id 7 the code is 20007.
     */
    private static final int PRIDANIA_WIDGET_ID = 20000;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        String username = SKYRTCContactWidgetConfigureActivity.loadPhoneNamePref(context, appWidgetId);
        String phoneNum = SKYRTCContactWidgetConfigureActivity.loadPhoneNumPref(context, appWidgetId);
        String avatarUrl = SKYRTCContactWidgetConfigureActivity.loadPhoneAvatarPref(context, appWidgetId);

        LogHelper.d(TAG, "appWidgetId = " + appWidgetId);
        LogHelper.d(TAG, "username = " + username);
        LogHelper.d(TAG, "phoneNum = " + phoneNum);
        LogHelper.d(TAG, "avatarUrl = " + avatarUrl);

        // Until the configure step has saved both a name and a number, nothing is pushed to the
        // host for this id.
        if(username != null && phoneNum != null) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.skyrtccontact_widget);
            views.setTextViewText(R.id.phonNumTxt, username);

            // Glide loads the avatar asynchronously into an AppWidgetTarget, which applies the
            // bitmap to photoImg for this widget when it arrives. With no avatar, the image view
            // keeps its layout default.
            if(avatarUrl != null && !avatarUrl.isEmpty()) {
                AppWidgetTarget glideAppWidgetTarget = new AppWidgetTarget(context, R.id.photoImg, views, appWidgetId);
                String avatarFullPath = ChatUtils.convertThumbFullPath(avatarUrl);
                Glide.with(context.getApplicationContext())
                        .asBitmap()
                        .load(avatarFullPath)
                        .into(glideAppWidgetTarget);
            }

            Intent intent = new Intent(context, RequestCallSendCheckActivity.class);
            intent.putExtra("number", phoneNum);
            intent.putExtra("from", "SKYRTCContactWidget");
            // NEW_TASK is needed because the activity is started from a widget, outside any
            // activity task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
            // same request code, so a newly saved number takes effect on the next tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, PRIDANIA_WIDGET_ID+appWidgetId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.contactDialWrap, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Clears the name, number and avatar saved for each removed widget.
            SKYRTCContactWidgetConfigureActivity.deleteWidgetInfoPref(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
