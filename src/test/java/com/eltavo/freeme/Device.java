/*
 * Sets up a simulated device for the widget tests. boot moves Robolectric's clock to the present,
 * makes the app's data folder, mounts external storage, starts the replacement server and then
 * calls wifi to point http.proxyPort at it, so boot must run before wifi or offline and shutdown
 * after the test. The network methods change ConnectivityManager's shadow state and the proxy port
 * together, so a connectivity check and a real HTTP call agree. The settle helpers idle the main
 * looper in a polling loop so callbacks posted by background threads run. Collection plays the
 * launcher for RemoteViewsService lists and reloads only when LauncherShadow recorded a notify;
 * texts, fillIn and click read rendered rows and send a launcher's row clicks.
 */
package com.eltavo.freeme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.eltavo.freeme.Widget.NewsAppWidgetProvider2;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.ReplacementServer;

/**
 * Does the device's and the launcher's part for tests and the start: network, storage, the app's
 * data folder, the replacement server behind the proxy setting, a placed widget and its lists.
 */
final class Device {
    /**
     * Set by boot and cleared by shutdown; tests read its requests list to check which hosts and
     * queries went through the proxy.
     */
    static ReplacementServer server;
    /**
     * The port that server.start returned; wifi writes it into http.proxyPort, so it holds 0 until
     * boot has run.
     */
    static int port;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Today on the clock, Wi-Fi up, storage mounted, the app's data folder made and the replacement server started. */
    static void boot() throws Exception {
        // Robolectric's clock starts near 0; the device's reads today, and stands still.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - SystemClock.uptimeMillis()));
        // mkdirs leaves an existing folder as it is, so a later boot in the same run still
        // succeeds.
        new File("/data/data/com.eltavo.freeme").mkdirs();
        // Marks external storage as mounted for any code that checks
        // Environment.getExternalStorageState.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server gets a received-reports folder under external storage, and its start call
        // returns the port it listens on.
        server = new ReplacementServer(new File(Environment.getExternalStorageDirectory(), "received-reports"));
        port = server.start();
        // Called last because it reads port, which start has just set.
        wifi();
    }

    static void shutdown() {
        // The null check lets shutdown run twice, or after a boot that failed before the server
        // was made.
        if (server != null) server.stop();
        server = null;
    }

    /** Wi-Fi up, the proxy setting at the replacement server. */
    static void wifi() {
        network(ConnectivityManager.TYPE_WIFI, true);
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** No network: nothing answers either, as the proxy setting points at a closed port. */
    static void offline() {
        // Cleared first because network(type, false) never touches the active network, so without
        // this step the last connected network would stay active.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        network(ConnectivityManager.TYPE_MOBILE, false);
        network(ConnectivityManager.TYPE_WIFI, false);
        System.setProperty("http.proxyPort", "9");
    }

    static void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Arguments are detailed state, type, subtype 0, availability and state; availability
        // follows connected, so a disconnected network is also reported as unavailable.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected, state);
        if (type == ConnectivityManager.TYPE_MOBILE) {
            // Only mobile networks get this extra-info string; the test for mobile data without an
            // APN name builds its own NetworkInfo to leave it out.
            shadowOf(info).setExtraInfo("cmnet");
        }
        // A disconnected network is only recorded for its type and leaves the active network as it
        // was, which is why offline clears the active network separately.
        if (connected) {
            shadowOf(cm).setActiveNetworkInfo(info);
        }
        shadowOf(cm).setNetworkInfo(type, info);
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    static void settle(Callable<Boolean> until) throws Exception {
        // The 20-second limit is wall time, not Robolectric clock time, because the background
        // threads run in real time while the shadow clock stands still.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so that callbacks posted to the main thread by background
            // work have already run when the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (until.call()) {
                return;
            }
            // The 20 ms pause gives background threads time to progress between polls.
            Thread.sleep(20);
        }
        // On timeout the test fails here, not at its own later assertion.
        throw new AssertionError("timed out");
    }

    /** Runs the main looper for a while, so background work started now can finish. */
    static void settle(long millis) throws Exception {
        // Unlike the condition form, this always waits the full time; the final idle after the
        // loop runs anything posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts, from any thread. */
    static Intent startedActivity() throws Exception {
        // A one-element array lets the lambda hand out the intent. getNextStartedActivity removes
        // the intent it returns, so the first non-null read must be kept.
        final Intent[] started = new Intent[1];
        settle(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Idles after sending so receivers run on the main looper before the caller asserts; work
        // they hand to other threads may still be pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int placeWidget() {
        // The shadow creates the widget with this provider and layout and calls the provider's
        // onUpdate; the idle runs what that posts to the main looper.
        int id = shadowOf(AppWidgetManager.getInstance(app()))
                .createWidget(NewsAppWidgetProvider2.class, R.layout.appwidget_provider_layout_2);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    static View widgetView(int id) {
        // Tests look up child views by id in the view the shadow keeps for this widget id.
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    /**
     * What the launcher does for a collection: creates the service and its factory for the widget,
     * and shows its rows.
     */
    static final class Collection {
        /**
         * Made once in the constructor; every reload reads the count and rows from it.
         */
        final RemoteViewsService.RemoteViewsFactory factory;
        final int widgetId;
        final int viewId;
        /**
         * Null until the first show, which forces the first onDataSetChanged.
         */
        private List<View> rows;
        /**
         * The RemoteViews behind each row, index for index with rows and including null entries,
         * kept so click can read a row's fill-in intent.
         */
        final List<RemoteViews> remote = new ArrayList<RemoteViews>();

        Collection(Class<? extends RemoteViewsService> service, int widgetId, int viewId) {
            // Robolectric.setupService creates the service and calls its onCreate.
            RemoteViewsService s = Robolectric.setupService(service);
            // The widget id travels in the intent's extras, the way a launcher binds the service
            // for one widget.
            Intent intent = new Intent(app(), service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            factory = s.onGetViewFactory(intent);
            // onCreate runs once before any onDataSetChanged, matching the factory's lifecycle.
            factory.onCreate();
            this.widgetId = widgetId;
            this.viewId = viewId;
        }

        /** onDataSetChanged on the first look and after each notify, then every row bound and applied. */
        List<View> show() {
            // take removes the mark, so one notify causes exactly one reload. Because ||
            // short-circuits, the first show does not consume a pending mark, which then causes a
            // second reload on the next show.
            if (rows == null || LauncherShadow.take(widgetId, viewId)) {
                factory.onDataSetChanged();
                rows = new ArrayList<View>();
                remote.clear();
                // getCount is read after onDataSetChanged; a null row from getViewAt stays a null
                // entry, so positions in rows and remote keep matching.
                for (int i = 0; i < factory.getCount(); i++) {
                    RemoteViews rv = factory.getViewAt(i);
                    remote.add(rv);
                    // apply inflates each RemoteViews against a throwaway FrameLayout parent.
                    rows.add(rv == null ? null : rv.apply(app(), new FrameLayout(app())));
                }
            }
            return rows;
        }

        /** Shows the rows until the condition on them holds. */
        List<View> showUntil(final java.util.function.Predicate<List<View>> until) throws Exception {
            // Each poll calls show, which reloads only if a notify arrived since the last look, so
            // the condition sees each background reload as it is notified.
            settle(() -> until.test(show()));
            return rows;
        }
    }

    /** The visible texts of a view, joined by " | ". */
    static String texts(View view) {
        // Example: a row holding the TextViews "a", an empty one and "b" gives "a | b".
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden view stops the descent, so text inside a GONE or INVISIBLE group is skipped
        // even when its children are visible.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped entirely, so they add no separator.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the joined order follows the layout.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    /** The first fill-in intent a row's views carry for the launcher's click. */
    static Intent fillIn(RemoteViews row) {
        try {
            // Reads RemoteViews' private action list by reflection and looks only at actions whose
            // class simple name is SetOnClickResponse; the first one with a non-null fill-in
            // intent wins.
            Field actions = RemoteViews.class.getDeclaredField("mActions");
            actions.setAccessible(true);
            for (Object action : (List<?>) actions.get(row)) {
                if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                    Object response = field(action, "mResponse");
                    Intent intent = (Intent) field(response, "mFillIntent");
                    if (intent != null) return intent;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            // A field name that does not exist fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The launcher's click on a collection row: the template's action filled in with the row's extras. */
    static void click(String templateAction, RemoteViews row) {
        // Only the fill-in intent's extras are copied onto a new intent with the template's
        // action; it is then broadcast and the main looper idled.
        broadcast(new Intent(templateAction).putExtras(fillIn(row)));
    }
}
