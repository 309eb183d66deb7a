/*
 * Runs the add-widget flow for one host. onCreate builds the list screen and starts a background
 * thread, and loadProviders fills the list on the UI thread. launchConfigure, onActivityResult and
 * saveWidget then carry the chosen widget, after a REQUEST_BIND or REQUEST_SETUP result, to a
 * saved WidgetRecord and a slot in the host's WidgetSession. pendingId, pendingProvider and
 * pendingConfigure hold that widget between steps and survive re-creation through
 * onSaveInstanceState. Where a step gives up, it deletes the id from the AppWidgetHost and resets
 * pendingId. onDestroy deletes any id still pending when the activity finishes.
 */
package com.mirotra.andfiles.helper.widget;

import com.mirotra.andfiles.helper.R;

import dravetix.widget.ApiKey;
import dravetix.widget.PickerClickListener;
import dravetix.widget.PickerItem;
import dravetix.widget.SortComparator;
import dravetix.widget.WidgetHostManager;
import dravetix.widget.WidgetRecord;
import dravetix.widget.WidgetSession;
import dravetix.widget.WidgetSlot;

import app.task.TaskRunner;

import android.app.Activity;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Picks a widget provider for a host, runs its configure step when it has one
 * and saves the new widget for that host.
 */
public final class WidgetPickerActivity extends Activity {

    private static final int REQUEST_SETUP = 1;
    private static final int REQUEST_BIND = 2;

    private static final String EXTRA_PENDING_ID = "pendingId";
    private static final String EXTRA_PENDING_PROVIDER = "pendingProvider";
    private static final String EXTRA_PENDING_CONFIGURE = "pendingConfigure";

    /**
     * Required, non-empty host from the intent; records, the 24-widget limit and sessions are all
     * keyed by it.
     */
    public String host;
    /**
     * INVALID_APPWIDGET_ID, which is 0, marks that no id is pending. Each path that saves or
     * deletes the id sets it back, so onDestroy does not delete it again.
     */
    public int pendingId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public ComponentName pendingProvider;
    public boolean pendingConfigure;

    public static final int DEFAULT_ID = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = getIntent().getStringExtra("host");
        if (host == null || host.isEmpty()) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // DEFAULT_ID equals INVALID_APPWIDGET_ID, so a bundle without the key restores the
            // no-pending state.
            pendingId = savedInstanceState.getInt(EXTRA_PENDING_ID, DEFAULT_ID);
            pendingProvider = savedInstanceState.getParcelable(EXTRA_PENDING_PROVIDER);
            pendingConfigure = savedInstanceState.getBoolean(EXTRA_PENDING_CONFIGURE);
        }

        float density = getResources().getDisplayMetrics().density;
        ListView list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(0x00000000));
        // With clipToPadding off, the 16dp bottom padding is space the list can scroll its last
        // row into, not a clipped band.
        list.setPadding(0, 0, 0, (int) (16 * density));
        list.setClipToPadding(false);
        list.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        TextView message = new TextView(this);
        message.setText(R.string.widget_picker_loading);
        message.setGravity(Gravity.CENTER);
        message.setTextColor(getColor(R.color.md_on_surface_variant));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.md_surface));
        root.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The loading message is added after the list, so it draws on top until loadProviders
        // hides it.
        root.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView setupFailure = new TextView(this);
        // The id android.R.id.message is how showSetupFailure finds this view. It stays GONE until
        // a configure activity cannot be started.
        setupFailure.setId(android.R.id.message);
        setupFailure.setText(R.string.widget_picker_setup_failed);
        setupFailure.setTextSize(14);
        setupFailure.setTextColor(getColor(R.color.md_on_primary_container));
        GradientDrawable failureBackground = new GradientDrawable();
        failureBackground.setCornerRadius(18 * density);
        failureBackground.setColor(getColor(R.color.md_primary_container));
        setupFailure.setBackground(failureBackground);
        int horizontal = (int) (20 * density);
        int vertical = (int) (12 * density);
        setupFailure.setPadding(horizontal, vertical, horizontal, vertical);
        setupFailure.setVisibility(View.GONE);
        FrameLayout.LayoutParams failureParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        failureParams.bottomMargin = (int) (24 * density);
        root.addView(setupFailure, failureParams);
        setContentView(root);

        list.setOnItemClickListener(new PickerClickListener(this));

        // TaskRunner gets the list and loading message on a daemon thread. loadProviders changes
        // views only inside runOnUiThread, so it may be called from such a thread.
        Thread loader = new Thread(new TaskRunner(this, list, message, 3),
                "widget-picker-load");
        loader.setDaemon(true);
        loader.start();
    }

    /** Lists the installed widget providers, sorted (SortComparator 0), and hides the loading text. */
    public final void loadProviders(ListView list, TextView message) {
        PackageManager pm = getPackageManager();
        List<PickerItem> items = new ArrayList<>();
        for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(this).getInstalledProviders()) {
            String appName = info.provider.getPackageName();
            try {
                appName = pm.getApplicationLabel(pm.getApplicationInfo(appName, 0)).toString();
            } catch (PackageManager.NameNotFoundException gone) {
                // the package name stands in
            }
            items.add(new PickerItem(info, info.loadLabel(pm), appName, info.provider));
        }
        items.sort(new SortComparator(0));
        // The items list is complete before it is handed to the UI thread and is not changed
        // afterwards.
        runOnUiThread(() -> {
            list.setAdapter(new ArrayAdapter<PickerItem>(this, android.R.layout.simple_list_item_2,
                    android.R.id.text1, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // ArrayAdapter fills text1 with the item's toString. It is then overwritten
                    // with label, and text2 gets appName.
                    View row = super.getView(position, convertView, parent);
                    ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).label);
                    ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).appName);
                    return row;
                }
            });
            message.setVisibility(View.GONE);
        });
    }

    public final void launchConfigure() {
        if (!pendingConfigure) {
            saveWidget();
            return;
        }
        try {
            AppWidgetHost widgetHost = WidgetHostManager.obtainHost(this);
            int widgetId = pendingId;
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(getDisplay().getDisplayId());
            // REQUEST_SETUP makes onActivityResult save the widget on success. The configure
            // activity opens on this activity's display.
            widgetHost.startAppWidgetConfigureActivityForResult(this, widgetId, 0, REQUEST_SETUP, options.toBundle());
        } catch (android.content.ActivityNotFoundException error) {
            showSetupFailure(error);
        }
    }

    public final void showSetupFailure(android.content.ActivityNotFoundException error) {
        Log.w("DraveTixWidgetPicker", "widget setup activity unavailable: " + error);
        // The id is given back to the host, so a failed configure leaves no widget behind. The
        // activity stays open with the failure message shown.
        WidgetHostManager.obtainHost(this).deleteAppWidgetId(pendingId);
        pendingId = AppWidgetManager.INVALID_APPWIDGET_ID;
        findViewById(android.R.id.message).setVisibility(View.VISIBLE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This check runs before the request code is looked at, so a failed REQUEST_BIND result
        // also releases the id.
        if (resultCode != RESULT_OK) {
            // User cancelled before save; release the orphan id.
            WidgetHostManager.obtainHost(this).deleteAppWidgetId(pendingId);
            pendingId = AppWidgetManager.INVALID_APPWIDGET_ID;
            return;
        }
        // A successful REQUEST_BIND moves on to the configure step; any other successful request
        // code saves.
        if (requestCode == REQUEST_BIND) {
            launchConfigure();
            return;
        }
        saveWidget();
    }

    public final void saveWidget() {
        int widgetId = pendingId;
        // pendingId is reset first, so onDestroy after finish leaves the saved id alone. The
        // full-host path below deletes the id from the local copy instead.
        pendingId = AppWidgetManager.INVALID_APPWIDGET_ID;
        ApiKey registry = ApiKey.of(this);
        String host = this.host;
        ComponentName provider = pendingProvider;
        boolean saved = false;
        // The count check and the put run under one lock on registry, so two saves inside this
        // block cannot both pass a count of 23.
        synchronized (registry) {
            // At most 24 widgets are kept per host.
            if (registry.recordsFor(host).size() < 24) {
                ((LinkedHashMap) registry.records).put(widgetId,
                        new WidgetRecord(widgetId, host, provider.flattenToShortString(), System.currentTimeMillis()));
                registry.save();
                saved = true;
            }
        }
        if (!saved) {
            // The host is full: drop the pick instead of keeping the id.
            WidgetHostManager.obtainHost(this).deleteAppWidgetId(widgetId);
            finish();
            return;
        }
        getApplicationContext();
        String sessionHost = this.host;
        // With no WidgetHostManager.instance, the record is saved but no session or slot is
        // updated.
        WidgetHostManager manager = WidgetHostManager.instance;
        if (manager != null) {
            LinkedHashMap sessions = manager.sessions;
            WidgetSession session = (WidgetSession) sessions.get(sessionHost);
            // A host without a session gets one built from the manager's context, host and relay,
            // and it is kept in sessions.
            if (session == null) {
                Context context = manager.context;
                session = new WidgetSession(context, sessionHost, WidgetHostManager.obtainHost(context), manager.relay);
                sessions.put(sessionHost, session);
            }
            AbstractMap slots = session.slots;
            // An id already in slots keeps its slot; only updateListening runs again.
            if (!slots.containsKey(widgetId)) {
                WidgetSlot slot = new WidgetSlot(widgetId);
                AppWidgetProviderInfo info = session.widgetManager.getAppWidgetInfo(widgetId);
                // One cell is 74dp wide and tall.
                float cellPixels = session.densityDpi / 160.0F * 74.0F;
                // At densityDpi 480, one cell is 480 / 160 × 74 = 222 px. If dpToCells returned 2,
                // the width before clampSize would be round(2 × 222) = 444. A missing provider
                // info counts as 0 dp.
                slot.cellWidth = WidgetSession.clampSize(Math.round(session.dpToCells(info == null ? 0 : info.minWidth) * cellPixels));
                slot.cellHeight = WidgetSession.clampSize(Math.round(session.dpToCells(info != null ? info.minHeight : 0) * cellPixels));
                slots.put(widgetId, slot);
                session.layout();
                session.publishState();
            }
            WidgetHostManager.instance.updateListening();
        }
        finish();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All three pending fields are saved, so a re-created activity resumes the same pick and
        // onDestroy can still release the id.
        outState.putInt(EXTRA_PENDING_ID, pendingId);
        outState.putParcelable(EXTRA_PENDING_PROVIDER, pendingProvider);
        outState.putBoolean(EXTRA_PENDING_CONFIGURE, pendingConfigure);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // isFinishing is false on re-creation, so the id stays pending in the saved state instead
        // of being deleted.
        if (isFinishing() && pendingId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            WidgetHostManager.obtainHost(this).deleteAppWidgetId(pendingId);
            pendingId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
    }
}
