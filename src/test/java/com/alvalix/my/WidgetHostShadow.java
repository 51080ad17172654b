/*
 * Sends the provider-wide updateAppWidget to the id-array overload with every id placed for that
 * provider, so each placed widget is redrawn. If none are placed, the array is empty and nothing
 * changes.
 */
package com.alvalix.my;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Host fix: on a device updateAppWidget(ComponentName, views) redraws every placed widget of that
 * provider; Robolectric's widget manager drops it.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
