/*
 * onCreate accepts the request only when the record for appWidgetId belongs to the host extra. It
 * then starts the widget's configure activity with request code 1 on this activity's display.
 * Whatever that activity returns, onActivityResult makes the host's WidgetSession publish its
 * state and then finishes.
 */
package com.mirotra.andfiles.helper.widget;

import dravetix.widget.ApiKey;
import dravetix.widget.WidgetHostManager;
import dravetix.widget.WidgetRecord;
import dravetix.widget.WidgetSession;

import android.app.Activity;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Reopens the configure activity of a widget that the given host already owns.
 */
public final class WidgetConfigActivity extends Activity {

    public String host;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getIntent().getStringExtra("host");
        int pendingId = getIntent().getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        WidgetRecord record = ApiKey.of(this).findRecord(pendingId);
        // A missing host, an unknown id or an id recorded for another host all end the activity
        // without starting anything.
        if (host == null || record == null || !record.host.equals(host)) {
            finish();
            return;
        }
        // After re-creation the configure activity is not started a second time. host is still
        // read from the intent above, which onActivityResult needs.
        if (savedInstanceState != null) {
            return;
        }
        try {
            AppWidgetHost widgetHost = WidgetHostManager.obtainHost(this);
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(getDisplay().getDisplayId());
            widgetHost.startAppWidgetConfigureActivityForResult(this, pendingId, 0, 1, options.toBundle());
        } catch (ActivityNotFoundException error) {
            // Without a configure activity the widget is left as it is and nothing is published.
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String host = this.host;
        // With no WidgetHostManager.instance or no session for the host, the activity just
        // finishes.
        WidgetHostManager manager = WidgetHostManager.instance;
        if (manager != null) {
            WidgetSession session = (WidgetSession) manager.sessions.get(host);
            if (session != null) {
                session.publishState();
            }
        }
        finish();
    }
}
