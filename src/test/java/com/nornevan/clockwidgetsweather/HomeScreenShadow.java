package com.nornevan.clockwidgetsweather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home screen's part for the widget tests: like ShadowAppWidgetManager, but an update sent to a
 * provider (updateAppWidget(ComponentName, RemoteViews), which every widget uses) reaches each id
 * placed for it, and the layout of every update an id receives is kept in order.
 * Use with @Config(shadows = HomeScreenShadow.class).
 */
@Implements(AppWidgetManager.class)
public class HomeScreenShadow extends ShadowAppWidgetManager {
    private static final Map<Integer, List<Integer>> layoutsSent = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        for (int appWidgetId : getAppWidgetIds(provider)) {
            updateAppWidget(appWidgetId, views);
        }
    }

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        synchronized (layoutsSent) {
            layoutsSent.computeIfAbsent(appWidgetId, id -> new ArrayList<>()).add(views.getLayoutId());
        }
        super.updateAppWidget(appWidgetId, views);
    }

    /** The layout ids of the RemoteViews that appWidgetId has received, oldest first. */
    public static List<Integer> layoutsSentTo(int appWidgetId) {
        synchronized (layoutsSent) {
            return new ArrayList<>(layoutsSent.getOrDefault(appWidgetId, new ArrayList<>()));
        }
    }

    @Resetter
    public static void reset() {
        synchronized (layoutsSent) {
            layoutsSent.clear();
        }
        ShadowAppWidgetManager.reset();
    }
}
