/*
 * A widget configuration screen that asks the user nothing: it reads the widget id from its launch
 * intent and finishes at once, reporting success with that id when one is present.
 */
package net.talrorex.pushover.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

public class PushoverWidgetConfigurator extends Activity {
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Bundle extras = this.getIntent().getExtras();
        int appWidgetId = -1;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The cancel result is set first so that finishing without a usable id reports a cancel;
        // only the success branch replaces it.
        setResult(RESULT_CANCELED);
        if (appWidgetId == -1
                || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }
}
