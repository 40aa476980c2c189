/*
 * Draws a fixed pull-up widget whose tap opens RequestCallSendCheckActivity with the literal "**"
 * as the number extra. No per-widget settings are stored, so every widget id gets the same view,
 * and onUpdate just redraws each id it receives.
 */
package xml;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import kr.ne.pridania.CallUI.RequestCallSendCheckActivity;
import kr.ne.pridania.R;

/**
 * The SKY RTC Pull-Up Widget.
 */
public class SKYRTCPullUpWidget extends AppWidgetProvider {

    private static final String TAG = "SKYRTCPullUpWidget";

    /**
     * Request code base; it differs from the contact widget's 20000, so widget id 7 here gets
     * 40007 rather than 20007 and the two PendingIntents stay apart.
     */
    private static final int PRIDANIA_WIDGET_ID = 40000;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.skyrtc_pullup_widget);

        Intent intent = new Intent(context, RequestCallSendCheckActivity.class);
        intent.putExtra("number", "**");
        intent.putExtra("from", "SKYRTCPullUpWidget");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, PRIDANIA_WIDGET_ID+appWidgetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.contactDialWrap, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * There is nothing to clean up, because this widget saves no per-id preferences.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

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
