package dravetix.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;

// One row of the widget picker; a null info marks a row that is not a widget.
public final class PickerItem {
    public final AppWidgetProviderInfo info;
    public final String label;
    public final String appName;
    public final ComponentName provider;

    public PickerItem(AppWidgetProviderInfo info, String label, String appName, ComponentName provider) {
        this.info = info;
        this.label = label;
        this.appName = appName;
        this.provider = provider;
    }
}
