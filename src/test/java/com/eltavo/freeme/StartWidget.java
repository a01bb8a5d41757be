/*
 * Runs the whole app start as one test with real native graphics and leaves output a person can
 * inspect. After the checks it rebinds every row from list.factory, so pictures that loaded during
 * the settle are drawn. savePicture lays the widget view and the rows out in one 720-pixel-wide
 * column, draws it to a bitmap and writes the PNG, printing an error instead of failing.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.Widget.ServiceInfomationRemote;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric creates NewsApplication from the manifest; this does the launcher's part,
 * places one widget, binds its news list and lets the list's own broadcasts run, then prints what
 * the widget shows and saves target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWidget {

    /**
     * Only shutdown runs here; boot is called inside the test, after the graphics warm-up, which
     * keeps that order fixed.
     */
    @After
    public void tearDown() {
        Device.shutdown();
    }

    @Test
    public void startPlacesTheWidgetAndFillsItsNewsList() throws Exception {
        // The native graphics library looks up its java.nio classes once, on first use. That use
        // is made here, on the test thread, before the app's picture downloads decode on pool
        // threads (a run aborted once with that lookup failing on such a thread).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        Device.boot();
        // configMap holding androidVersion shows the application's startup ran during boot.
        assertNotNull(NewsApplication.configMap.get("androidVersion"));
        int id = Device.placeWidget();
        Device.Collection list = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        List<View> rows = list.showUntil(r -> r.size() > 2);
        View widget = Device.widgetView(id);
        String address = ((TextView) widget.findViewById(R.id.location_address)).getText().toString();
        // The address and rows are printed before the asserts, so a failing run still shows what
        // the widget held.
        System.out.println("address: " + address);
        System.out.println("tabs: " + Device.texts(widget.findViewById(R.id.information)) + " / "
                + Device.texts(widget.findViewById(R.id.nearby)) + " / "
                + Device.texts(widget.findViewById(R.id.subscribe)) + " / "
                + Device.texts(widget.findViewById(R.id.setting)));
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("row " + i + ": " + Device.texts(rows.get(i)));
        }
        assertEquals("未定位", address);
        assertTrue(Device.texts(rows.get(1)).contains("城市地铁新线今日开通"));
        assertEquals("更多", Device.texts(rows.get(rows.size() - 1)));
        // the pictures the cards asked for have loaded by now; the launcher binds the rows again
        Device.settle(1000);
        for (int i = 0; i < rows.size(); i++) {
            // getViewAt builds fresh RemoteViews; applying them into a throwaway parent gives new
            // row views that replace the old ones in rows.
            rows.set(i, list.factory.getViewAt(i).apply(Device.app(), new android.widget.FrameLayout(Device.app())));
        }
        savePicture(widget, rows);
    }

    /**
     * Draws the widget above its rows into one image; any Throwable only prints, so a missing
     * picture never fails the test.
     */
    private static void savePicture(View widget, List<View> rows) {
        try {
            LinearLayout page = new LinearLayout(Device.app());
            page.setOrientation(LinearLayout.VERTICAL);
            page.setBackgroundColor(0xFFFFFFFF);
            // A view can have only one parent, so the widget is detached from its host first.
            if (widget.getParent() != null) ((android.view.ViewGroup) widget.getParent()).removeView(widget);
            // The widget gets a fixed 200-pixel band; rows wrap their content at the same
            // 720-pixel width.
            page.addView(widget, new LinearLayout.LayoutParams(720, 200));
            for (View row : rows) {
                if (row != null) page.addView(row, new LinearLayout.LayoutParams(720, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Exact width and unspecified height let the column measure to the total height of its
            // children, which then sizes the bitmap.
            page.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            page.layout(0, 0, 720, page.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(720, page.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            page.draw(new Canvas(bitmap));
            // The path is relative to the working directory; a missing target directory throws
            // here and lands in the catch.
            FileOutputStream out = new FileOutputStream(new File("target/widget.png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("picture: target/widget.png");
        } catch (Throwable e) {
            System.out.println("no picture: " + e);
        }
    }
}
