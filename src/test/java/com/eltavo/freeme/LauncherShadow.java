/*
 * Replaces AppWidgetManager's notifyAppWidgetViewDataChanged in tests with a record of
 * "widgetId:viewId" keys in one static set. The array form records each id separately.
 * Device.Collection.show calls take, which removes a key and reports whether it was there, so each
 * notify causes one reload. The set's own lock guards every notify, take and reset. reset clears
 * the set together with the parent shadow's state between tests.
 */
package com.eltavo.freeme;

import android.appwidget.AppWidgetManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's side of notifyAppWidgetViewDataChanged: remembers which widget's collection was
 * told its data changed, so the test launcher calls onDataSetChanged as a real one would.
 */
@Implements(AppWidgetManager.class)
public class LauncherShadow extends ShadowAppWidgetManager {
    private static final Set<String> changed = new HashSet<String>();

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
        synchronized (changed) {
            // Repeated notifies before a take collapse into one entry, so they cause a single
            // reload.
            changed.add(appWidgetId + ":" + viewId);
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        for (int id : appWidgetIds) {
            notifyAppWidgetViewDataChanged(id, viewId);
        }
    }

    @Resetter
    public static void reset() {
        ShadowAppWidgetManager.reset();
        synchronized (changed) {
            changed.clear();
        }
    }

    static boolean take(int appWidgetId, int viewId) {
        synchronized (changed) {
            return changed.remove(appWidgetId + ":" + viewId);
        }
    }
}
