/*
 * Covers the widget's subscribe and settings tabs and the about screen. tab places a widget and
 * broadcasts a tab action to it; that tab's collection is then bound with Device.Collection and
 * rows are read as text, background resource or thumbnail colour. Clicks go through Device.click
 * with SUBSCRIBE or SETTING and a row's RemoteViews, and stored results are read back through
 * TYPES_URI, NewsCache and NewsAppUtils. Refresh tests wait for
 * NewsAppWidgetProvider2.getSubscribeStatus to return 0 before reading what the refresh stored.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavo.freeme.Widget.FontSettingDialog;
import com.eltavo.freeme.Widget.NewsAppWidgetProvider2;
import com.eltavo.freeme.Widget.ServiceSettingRemote;
import com.eltavo.freeme.Widget.ServiceSubscribeRemote;
import com.eltavo.freeme.Widget.ShareDialog;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.information.news.NewsDatabase;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.news.cache.NewsCategory;
import com.eltavo.freeme.updateself.UpdateManager;
import com.eltavo.freeme.updateself.UpdateSelfService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SubscribeSettingsTest {
    /**
     * Subscribe rows' broadcast; their fill-ins carry subscribe_status and an id, a category id
     * for the button and an article id for the content.
     */
    private static final String SUBSCRIBE = "com.eltavo.freeme.subscribe.SUBSCRIBE_ACTION";
    /**
     * Settings rows' broadcast; the clicked row's fill-in tells which setting it is.
     */
    private static final String SETTING = "com.eltavo.freeme.setting.SETTING_ACTION";

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // notified is static, so without this reset it could stay true from an earlier test and
        // the update check would prove nothing.
        UpdateManager.notified = false;
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    /**
     * Places a new widget on every call and switches it to the tab named by action; the returned
     * id binds that tab's list.
     */
    private static int tab(String action) {
        int id = Device.placeWidget();
        Device.broadcast(new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        return id;
    }

    /**
     * Reads ischecked of one category through its item URI; the row must exist, since
     * moveToFirst's result is not checked.
     */
    private static int checked(int category) {
        Cursor c = Device.app().getContentResolver().query(ContentUris.withAppendedId(ProviderContract.TYPES_URI, category),
                null, null, null, null);
        c.moveToFirst();
        int value = c.getInt(c.getColumnIndex("ischecked"));
        c.close();
        return value;
    }

    @Test
    public void subscribeTabShowsLatestArticlesTogglesCategoriesAndOpensArticles() throws Exception {
        long now = NewsAppUtils.currentTimeSeconds();
        // The stamp is 125 minutes old; hours are counted whole, so the row reads two hours ago.
        NewsDatabase.saveNewsList(Device.app(), new JSONArray().put(new JSONObject().put("id", 7).put("newsid", 7)
                .put("extraappid", 0).put("categoryid", 1).put("title", "最新一条").put("summary", "").put("content", "")
                .put("site", "").put("wapurl", "").put("appopenurl", "").put("publishtime", "")
                .put("stamp", now - 125 * 60).put("imageurl", "")));
        // The id the saved article was stored under, needed for the content click below.
        long articleId = NewsAppUtils.getLocalMaxNewsId(Device.app());
        int id = tab("com.eltavo.freeme.tabbar.ACTION_SUBSCRIBE");
        assertEquals(View.VISIBLE, Device.widgetView(id).findViewById(R.id.subcribe_list).getVisibility());
        Device.Collection list = new Device.Collection(ServiceSubscribeRemote.class, id, R.id.subcribe_list);
        List<View> rows = list.show();
        // Six seeded categories on the odd rows make 12 rows: category n is on row 2n-1, so row 1
        // is category 1 and row 3 category 2.
        assertEquals(12, rows.size());
        assertEquals("热门 | 取消订阅 | 最新一条 | 2小时前", Device.texts(rows.get(1)));
        // Category 2 has no article and is not checked, so its row offers subscribe, the
        // empty-title text and the just-now age.
        assertEquals("科技 | 订阅 | 没有数据 | 刚刚", Device.texts(rows.get(3)));
        // the latest article is stored on its category's own row
        Cursor c = Device.app().getContentResolver().query(ContentUris.withAppendedId(ProviderContract.TYPES_URI, 1),
                new String[] {"news_title", "news_id"}, null, null, null);
        c.moveToFirst();
        assertEquals("最新一条", c.getString(0));
        assertEquals(articleId, c.getLong(1));
        c.close();

        // the filled row's subscribe button still names its own category
        Intent cancel = Device.fillIn(list.remote.get(1));
        // The subscribed row's button asks to cancel and names category 1, not the article id.
        assertEquals("cancel", cancel.getStringExtra("subscribe_status"));
        assertEquals(1, cancel.getIntExtra("id", -1));
        // Clicking category 2's button subscribes it; only-Wi-Fi data loading must still be on
        // afterwards.
        Device.click(SUBSCRIBE, list.remote.get(3));
        assertEquals(1, checked(2));
        assertEquals("科技 | 取消订阅 | 没有数据 | 刚刚", Device.texts(list.show().get(3)));
        assertTrue(NewsAppUtils.isOnlyWifiLoadData(Device.app()));

        // the row's content opens its article from the subscribe tab
        Device.broadcast(new Intent(SUBSCRIBE).putExtra("subscribe_status", "check").putExtra("id", articleId));
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CheckTheNewsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(articleId, opened.getLongExtra("id", 0));
        assertEquals(1, opened.getIntExtra("fromsubscribe", 0));
    }

    @Test
    public void refreshReloadsCategoriesAndFillsTheirArticlesFromTheServers() throws Exception {
        int id = tab("com.eltavo.freeme.tabbar.ACTION_SUBSCRIBE");
        Device.Collection list = new Device.Collection(ServiceSubscribeRemote.class, id, R.id.subcribe_list);
        list.show();
        Device.broadcast(new Intent("com.eltavo.freeme.title.TITLE_ACTION_FRESH_LIST").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The progress bar shows while the refresh runs and must be gone once both rows hold
        // server articles.
        assertEquals(View.VISIBLE, Device.widgetView(id).findViewById(R.id.widget_progressbar).getVisibility());
        List<View> rows = list.showUntil(r -> Device.texts(r.get(1)).contains("城市地铁新线今日开通")
                && Device.texts(r.get(3)).contains("新款手机芯片发布"));
        assertEquals(View.GONE, Device.widgetView(id).findViewById(R.id.widget_progressbar).getVisibility());
        // After the refresh the stored types version is 2.
        assertEquals(2, NewsCache.getTypesVersion(Device.app()));
        assertTrue(Device.texts(rows.get(1)).endsWith("5分钟前"));
    }

    @Test
    public void refreshFillsArticlesFromTheOtherSourceWhenTheNewsServerIsDown() throws Exception {
        // Only the news server fails, so the articles must come from the other source.
        Device.server.failHosts.add("news.example");
        int id = tab("com.eltavo.freeme.tabbar.ACTION_SUBSCRIBE");
        Device.Collection list = new Device.Collection(ServiceSubscribeRemote.class, id, R.id.subcribe_list);
        list.show();
        Device.broadcast(new Intent("com.eltavo.freeme.title.TITLE_ACTION_FRESH_LIST").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // the refresh pass itself stores them, before the list redraws
        list.show();
        // Waits until the widget's subscribe status is back to 0 before reading the stored
        // categories.
        Device.settle(() -> NewsAppWidgetProvider2.getSubscribeStatus(Device.app(), id) == 0);
        // Stored categories come in category order: index 0 is category 1 on row 1, index 1
        // category 2 on row 3.
        List<NewsCategory> stored = NewsCache.loadHiddenCategories(Device.app());
        assertEquals("全国铁路迎来客流高峰", stored.get(0).getNewsTitle());
        assertEquals("量子计算取得新进展", stored.get(1).getNewsTitle());
        List<View> rows = list.show();
        assertTrue(Device.texts(rows.get(1)).contains("全国铁路迎来客流高峰"));
        assertTrue(Device.texts(rows.get(3)).contains("量子计算取得新进展"));
    }

    @Test
    public void ageTextsByMinutesHoursDaysAndTheFuture() throws Exception {
        long now = NewsAppUtils.currentTimeSeconds();
        // Ages: 30 minutes, 3 hours, 2 days; a stamp 10 minutes ahead and one only 20 seconds old
        // both read just now.
        long[] stamps = {now - 30 * 60, now - 3 * 3600, now - 2 * 86400, now + 600, now - 20};
        String[] ages = {"30分钟前", "3小时前", "2天前", "刚刚", "刚刚"};
        for (int i = 0; i < stamps.length; i++) {
            ContentValues values = new ContentValues();
            values.put("news_title", "标题" + i);
            values.put("news_stamp", stamps[i]);
            // Writes straight into category rows 1 to 5 with no saved article, so the age shown
            // comes from news_stamp alone.
            Device.app().getContentResolver().update(ContentUris.withAppendedId(ProviderContract.TYPES_URI, i + 1), values, null, null);
        }
        int id = tab("com.eltavo.freeme.tabbar.ACTION_SUBSCRIBE");
        List<View> rows = new Device.Collection(ServiceSubscribeRemote.class, id, R.id.subcribe_list).show();
        for (int i = 0; i < stamps.length; i++) {
            // Category i+1 is on row 2i+1.
            assertEquals(ages[i], ((TextView) rows.get(2 * i + 1).findViewById(R.id.time)).getText().toString());
        }
    }

    /**
     * Samples the centre pixel of the row's thumbnail; masking with 0xffffff drops alpha so it
     * compares to a plain RGB value.
     */
    private static int thumb(View row) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumb)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    /** The picture of a category's latest article arrives on storage, in one colour. */
    private static void pictureArrives(int category, int rgb) throws Exception {
        // Joins the storage dir, imageCachePath and the image name of the category's latest
        // article, then writes a one-colour PNG there.
        File file = new File(NewsAppUtils.getExternalStorageDir() + NewsAppUtils.imageCachePath
                + NewsDatabase.getLatestNewsByCategory(Device.app(), category).getImageName());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ReplacementServer.png(rgb));
    }

    @Test
    public void rowsShowTheLatestArticlesPictureOnceItIsOnStorage() throws Exception {
        Device.offline();   // the pictures are not downloaded: each arrives when the test says
        long now = NewsAppUtils.currentTimeSeconds();
        JSONArray news = new JSONArray();
        // Categories 1, 3 and 4 get articles with picture links; category 2 gets none.
        for (int c : new int[] {1, 3, 4}) {
            news.put(new JSONObject().put("id", c).put("newsid", c).put("extraappid", 0).put("categoryid", c)
                    .put("title", "第" + c + "条").put("summary", "").put("content", "").put("site", "").put("wapurl", "")
                    .put("appopenurl", "").put("publishtime", "").put("stamp", now).put("imageurl", "http://img.example/pic/" + c + ".png"));
        }
        NewsDatabase.saveNewsList(Device.app(), news);
        pictureArrives(1, 0x336699);
        int id = tab("com.eltavo.freeme.tabbar.ACTION_SUBSCRIBE");
        Device.Collection list = new Device.Collection(ServiceSubscribeRemote.class, id, R.id.subcribe_list);
        List<View> rows = list.show();
        // Row 3 is category 2 with no article, so it shows the default image; rows whose file is
        // missing must match that colour.
        int none = thumb(rows.get(3));   // the default image: category 2 has no article
        assertEquals(0x336699, thumb(rows.get(1)));
        assertEquals(none, thumb(rows.get(5)));   // its picture is not there yet

        // a row that has its title gets the picture that arrived since, on the next refresh
        pictureArrives(3, 0x993366);
        // This broadcast redraws the rows: category 3's file now shows on row 5, while category 4
        // on row 7 still has none.
        Device.broadcast(new Intent("com.eltavo.freeme.subscribe.SUBSCRIBE_ACTION_FRESH").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows = list.show();
        assertEquals(0x993366, thumb(rows.get(5)));
        assertEquals(none, thumb(rows.get(7)));

        // and so does the refresh button's download pass, before the list redraws
        pictureArrives(4, 0x669933);
        // Back online so the refresh button's pass runs; category 4's file is already in place.
        Device.wifi();
        Device.broadcast(new Intent("com.eltavo.freeme.title.TITLE_ACTION_FRESH_LIST").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        list.show();
        Device.settle(() -> NewsAppWidgetProvider2.getSubscribeStatus(Device.app(), id) == 0);
        // Index 3 is category 4, whose stored thumb the pass has filled.
        assertTrue(NewsCache.loadHiddenCategories(Device.app()).get(3).getThumb().length > 0);
        assertEquals(0x669933, thumb(list.show().get(7)));
    }

    /**
     * Resource id the row's background was created from, telling top, centre and bottom rows of a
     * group apart.
     */
    private static int background(View row) {
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }

    /**
     * Resource id of the row's check icon, on or off.
     */
    private static int check(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.setting_item_right_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsRowsFollowTheirGroupsAndStoredValues() throws Exception {
        int id = tab("com.eltavo.freeme.tabbar.ACTION_SETTING");
        assertEquals(View.VISIBLE, Device.widgetView(id).findViewById(R.id.setting_list).getVisibility());
        Device.Collection list = new Device.Collection(ServiceSettingRemote.class, id, R.id.setting_list);
        List<View> rows = list.show();
        // 13 rows; rows 1 to 3 form one group with top, centre and bottom backgrounds, and row 11
        // closes the last group.
        assertEquals(13, rows.size());
        assertEquals(R.drawable.widget_setting_item_top, background(rows.get(1)));
        assertEquals(R.drawable.widget_setting_item_center, background(rows.get(2)));
        assertEquals(R.drawable.widget_setting_item_bottom, background(rows.get(3)));
        assertEquals(R.drawable.widget_setting_item_bottom, background(rows.get(11)));
        assertEquals("字体大小 | 中号字体", Device.texts(rows.get(6)));
        // Row 7, clear cache, has no right-side control.
        assertEquals(View.GONE, rows.get(7).findViewById(R.id.setting_item_right).getVisibility());
        assertEquals(R.drawable.noraml_check_on, check(rows.get(1)));
        assertEquals(R.drawable.noraml_check_off, check(rows.get(5)));
        // the host reuses one row view for other rows: each shows its own right side
        View reused = list.remote.get(7).apply(Device.app(), new android.widget.FrameLayout(Device.app()));
        list.remote.get(1).reapply(Device.app(), reused);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.setting_item_right).getVisibility());
        list.remote.get(7).reapply(Device.app(), reused);
        // Row 6 after row 7, and again after row 2, must show the font size name whatever the
        // previous row left in the reused views.
        list.remote.get(6).reapply(Device.app(), reused);
        assertEquals("字体大小 | 中号字体", Device.texts(reused));
        list.remote.get(2).reapply(Device.app(), reused);
        list.remote.get(6).reapply(Device.app(), reused);
        assertEquals("字体大小 | 中号字体", Device.texts(reused));

        // items 1, 2, 3 and 5 flip their stored value and the rows redraw
        for (int item : new int[] {1, 2, 3, 5}) Device.click(SETTING, list.remote.get(item));
        assertFalse(NewsAppUtils.isOnlyWifiLocation(Device.app()));
        assertFalse(NewsAppUtils.isOnlyWifiLoadImage(Device.app()));
        assertFalse(NewsAppUtils.isOnlyWifiLoadData(Device.app()));
        assertFalse(NewsAppUtils.isShowPicture(Device.app()));
        rows = list.show();
        assertEquals(R.drawable.noraml_check_off, check(rows.get(1)));
        assertEquals(R.drawable.noraml_check_on, check(rows.get(5)));
        // A second click on item 1 flips it back.
        Device.click(SETTING, list.remote.get(1));
        assertTrue(NewsAppUtils.isOnlyWifiLocation(Device.app()));

        // 6: the text size dialog stores the choice and the row shows its name
        Device.click(SETTING, list.remote.get(6));
        Intent font = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(FontSettingDialog.class.getName(), font.getComponent().getClassName());
        // setup shows the size dialog; choosing item 2 stores 2, shown as the large size.
        Robolectric.buildActivity(FontSettingDialog.class, font).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The short settle lets the choice be stored before it is read.
        Device.settle(100);
        assertEquals(2, NewsAppUtils.getNewsTextStatus(Device.app()));
        assertEquals("字体大小 | 大号字体", Device.texts(list.show().get(6)));

        // 7: clear cache
        Device.click(SETTING, list.remote.get(7));
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        // 9: share the app; 11: about; 10: update check, or the no-network toast
        Device.click(SETTING, list.remote.get(9));
        Intent share = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
        // Sharing the app uses type 4 like a web page and must carry a non-empty image.
        assertEquals(4, share.getIntExtra("type", 0));
        assertEquals("推荐一个好用的资讯微件 Free me", share.getStringExtra("title"));
        assertTrue(share.getByteArrayExtra("image").length > 0);
        Device.click(SETTING, list.remote.get(11));
        assertEquals(AboutActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        Device.click(SETTING, list.remote.get(10));
        // Online, item 10 starts UpdateSelfService and sets UpdateManager.notified.
        Intent update = shadowOf(Device.app()).getNextStartedService();
        assertEquals(UpdateSelfService.class.getName(), update.getComponent().getClassName());
        assertTrue(UpdateManager.notified);
        Device.offline();
        Device.click(SETTING, list.remote.get(10));
        // Offline, the same item only shows the no-network toast.
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndFromTheFifteenthTapItsCode() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.versionName);
        assertEquals("版本: V1.0", version.getText().toString());
        // Fourteen taps leave the plain version; the fifteenth adds the code after it.
        for (int i = 0; i < 14; i++) about.findViewById(R.id.quickmark_image).performClick();
        assertEquals("版本: V1.0", version.getText().toString());
        about.findViewById(R.id.quickmark_image).performClick();
        assertEquals("版本: V1.0_1_ABC000_abcmtk001", version.getText().toString());
    }
}
