/*
 * Drives the widget's news list end to end under Robolectric. The list tests boot Device, place a
 * widget, bind ServiceInfomationRemote's collection for R.id.infomation_list and wait with
 * showUntil until the rows match, then click rows by sending CHECK_NEWS with a row's RemoteViews.
 * Other tests call GetNewsListTask directly and read its result code through a main-looper
 * Handler, exercise NewsDatabase's duplicate check and paging, and check ImageLoader's crop size.
 * Device.server records every request and fails the hosts listed in failHosts, so each test sets
 * network outcomes before the code under test runs.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.information.news.ArticleInfo;
import com.eltavo.freeme.information.news.NewsDatabase;
import com.eltavo.freeme.Widget.ServiceInfomationRemote;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
    /**
     * Action handed to Device.click for list rows; the clicked row's fill-in extras, such as the
     * article id, say which card or the footer it was.
     */
    private static final String CHECK_NEWS = "com.eltavo.freeme.information.INFORMATION_ACTION_CHECK_NEWS";

    @Before
    public void setUp() throws Exception {
        // Device.boot runs before every test and Device.shutdown after it, so each test starts
        // from its own booted device.
        Device.boot();
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    /**
     * The list's last row is its footer; all its texts are joined by Device.texts, and an empty
     * rows list would throw here.
     */
    private static String footer(List<View> rows) {
        return Device.texts(rows.get(rows.size() - 1));
    }

    @Test
    public void listPagesOlderArticlesOpensCardsAndEndsWithNoData() throws Exception {
        int id = Device.placeWidget();
        Device.Collection list = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        // The first articles are checked on rows 1 and 2, so the wait needs at least three rows.
        List<View> rows = list.showUntil(r -> r.size() > 2);
        String all = Device.texts(rows.get(1)) + Device.texts(rows.get(2));
        assertTrue(all.contains("城市地铁新线今日开通"));
        assertEquals("更多", footer(rows));

        // a card's click carries its article id and opens the article
        Intent fillIn = Device.fillIn(list.remote.get(1));
        // The default of -1 makes a missing id extra fail the positive check below.
        long newsId = fillIn.getLongExtra("id", -1);
        assertTrue(newsId > 0);
        Device.click(CHECK_NEWS, list.remote.get(1));
        // getNextStartedActivity returns the intent the click's receiver started, so the id
        // checked is the one the app passed on, not just the fill-in.
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(CheckTheNewsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(newsId, opened.getLongExtra("id", 0));

        // "more" pages older articles from the server, then the footer reads "no data"
        Device.click(CHECK_NEWS, list.remote.get(rows.size() - 1));
        // The wait needs the footer still last and the older article just above it, which shows
        // the page was appended below the first one.
        rows = list.showUntil(r -> Device.texts(r.get(r.size() - 1)).equals("更多")
                && Device.texts(r.get(r.size() - 2)).contains("夜间经济街区开街"));
        Device.click(CHECK_NEWS, list.remote.get(rows.size() - 1));
        // A second footer click finds no older articles, so the footer text changes.
        rows = list.showUntil(r -> footer(r).equals("没有数据了"));
    }

    @Test
    public void failureAndNoNetworkEachShowTheirToastAndFooter() throws Exception {
        // Both sources fail, so the first load must end in the failure toast while the footer
        // still offers more.
        Device.server.failHosts.add("news.example");
        Device.server.failHosts.add("openapi.inews.qq.com");
        int id = Device.placeWidget();
        Device.Collection list = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        list.showUntil(r -> "加载数据失败".equals(ShadowToast.getTextOfLatestToast()) && footer(r).equals("更多"));

        // Offline, a row click must end in the no-network toast.
        Device.offline();
        Device.click(CHECK_NEWS, list.remote.get(1));
        list.showUntil(r -> "网络不可用，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshButtonReloadsTheList() throws Exception {
        int id = Device.placeWidget();
        Device.Collection list = new Device.Collection(ServiceInfomationRemote.class, id, R.id.infomation_list);
        list.showUntil(r -> r.size() > 2);
        // Requests made so far; the wait below needs a newer one, so rows left from the first load
        // cannot satisfy it.
        int before = Device.server.requests.size();
        Device.broadcast(new Intent("com.eltavo.freeme.title.TITLE_ACTION_FRESH_LIST")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        List<View> rows = list.showUntil(r -> r.size() > 2 && Device.server.requests.size() > before);
        assertTrue(Device.texts(rows.get(1)).length() > 0);
        assertEquals("更多", footer(rows));
    }

    /**
     * Runs GetNewsListTask with a stamp and mode and returns msg.arg1 of the first message its
     * handler gets. The one-element array lets the anonymous Handler write the code, and -1 stands
     * for no message yet, so settle keeps waiting until the task posts.
     */
    private int runTask(long stamp, int mode) throws Exception {
        final int[] code = {-1};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                code[0] = msg.arg1;
            }
        };
        new GetNewsListTask(Device.app(), handler, 1).execute(stamp, mode);
        Device.settle(() -> code[0] != -1);
        return code[0];
    }

    @Test
    public void loadResultsFollowTheirPrecedenceAndTheTwoDayLimit() throws Exception {
        // now is in seconds, the unit the task's stamps and NewsAppUtils' two-day mark use.
        long now = NewsAppUtils.currentTimeSeconds();
        Device.offline();
        // With no network and a current stamp the task returns 4.
        assertEquals(4, runTask(now, 0));
        Device.wifi();
        // older than two days: the news server is not asked
        assertEquals(2, runTask(NewsAppUtils.timeSecondsTwoDaysAgo() - 10, 0));
        // A request holding &num=10& would be a page fetch from the news server; none may appear
        // for the too-old stamp.
        for (String request : Device.server.requests) assertFalse(request.contains("&num=10&"));
        // nothing older than this stamp anywhere: 2; the news server failing as well: 8 wins
        long oldest = now - 47 * 3600;
        assertEquals(2, runTask(oldest, 0));
        Device.server.failHosts.add("news.example");
        assertEquals(8, runTask(oldest, 0));
        // news saved by one source wins over another's failure
        Device.server.failHosts.clear();
        Device.server.failHosts.add("openapi.inews.qq.com");
        // Only the second source fails; the news server still saves articles, so the result is 1.
        assertEquals(1, runTask(now, 0));
    }

    @Test
    public void savedNewsSkipsDuplicatesAndPagesByStamp() throws Exception {
        JSONArray list = new JSONArray();
        list.put(item(1, "甲", 1000));
        list.put(item(1, "乙", 1001));   // same newsid
        list.put(item(2, "甲", 1002));   // same title
        list.put(item(3, "丙", 1003));
        NewsDatabase.saveNewsList(Device.app(), list);
        // Of the four items, newsid 1 repeats and title 甲 repeats, so only the first and the
        // newsid 3 items are stored, giving 2.
        assertEquals(2, NewsDatabase.getNewsCount(Device.app()));

        // Mode 0 pages older than the stamp: below 1003 only 甲 at 1000 is left. Mode 1 pages
        // newer: above 1000 only 丙 at 1003 is left.
        List<String> older = titles(NewsDatabase.loadNewsPage(Device.app(), 0, 1003));
        List<String> newer = titles(NewsDatabase.loadNewsPage(Device.app(), 1, 1000));
        assertEquals(java.util.Arrays.asList("甲"), older);
        assertEquals(java.util.Arrays.asList("丙"), newer);
        // Mode 1 with a stamp of 0 must give an empty page.
        assertFalse(NewsDatabase.loadNewsPage(Device.app(), 1, 0).size() > 0);
    }

    private static List<String> titles(ArrayList<ArticleInfo> page) {
        List<String> titles = new ArrayList<String>();
        for (ArticleInfo info : page) titles.add(info.getTitle());
        return titles;
    }

    /**
     * Builds one news item with the full field set these tests give saveNewsList; id and newsid
     * share one value and stamp orders the pages.
     */
    private static JSONObject item(int newsId, String title, long stamp) throws Exception {
        return new JSONObject().put("id", newsId).put("newsid", newsId).put("extraappid", 0).put("categoryid", 1)
                .put("title", title).put("summary", "").put("content", "").put("site", "").put("wapurl", "")
                .put("appopenurl", "").put("publishtime", "").put("stamp", stamp).put("imageurl", "");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void cardPicturesAreCroppedToTheirCardSizeOnADenseScreen() throws Exception {
        // A 2:1 picture larger than the card, so the result size can only come from the two
        // dimens.
        Bitmap picture = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        Bitmap card = ImageLoader.cropBitmapToDimens(Device.app(), picture,
                R.dimen.style_1_1_layout_imagewidth, R.dimen.style_1_1_layout_imageheight);
        // 320 x 120 dp at density 2
        assertEquals(640, card.getWidth());
        assertEquals(240, card.getHeight());
    }
}
