/*
 * Exercises the share dialog and the WeChat answer activity. setUp registers five activities for a
 * plain-text ACTION_SEND in the package manager; dialog opens ShareDialog with a web-page share
 * and tap clicks a grid position by index. Each send is read back either from the last request on
 * WeChatShare.api or from the next activity the dialog started. A second test gives
 * WXEntryActivity an errCode and checks its toast and that it finishes.
 */
package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.eltavo.freeme.Widget.ShareDialog;
import com.eltavo.freeme.common.WeChatShare;
import com.eltavo.freeme.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void setUp() throws Exception {
        Device.boot();
        // Every ResolveInfo is bound to this exact intent, so a query with the same action,
        // category and type returns all five.
        Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain");
        String[][] apps = {{"com.example.notes", "com.example.notes.ShareActivity", "便签"},
                {"com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", "QQ"},
                {"com.tencent.mobileqq", "com.tencent.mobileqq.activity.qfileJumpActivity", "QQ文件"},
                {"com.sina.weibo", "com.sina.weibo.EditActivity", "微博"},
                {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "微信"}};
        for (String[] app : apps) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[1];
            // nonLocalizedLabel gives each entry its display name without any resource.
            info.nonLocalizedLabel = app[2];
            shadowOf(Device.app().getPackageManager()).addResolveInfoForIntent(send, info);
        }
    }

    @After
    public void tearDown() {
        Device.shutdown();
    }

    private static ShareDialog dialog() {
        // Type 4 with a link, title and summary is a web-page share; the empty image array means
        // there is no picture.
        Intent intent = new Intent(Device.app(), ShareDialog.class).putExtra("type", 4)
                .putExtra("value", "http://news.example/article/101").putExtra("title", "城市地铁新线今日开通")
                .putExtra("summary", "新线全长二十公里").putExtra("image", new byte[0]);
        // setup runs create, start and resume, so the grid is filled when the activity is
        // returned.
        return Robolectric.buildActivity(ShareDialog.class, intent).setup().get();
    }

    private static String label(GridView grid, int position) {
        // Builds the adapter's view for the position afresh to read its label.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.share_app_name)).getText().toString();
    }

    private static void tap(ShareDialog d, int position) {
        GridView grid = d.findViewById(R.id.share_app_grid);
        // No view is passed and position and id are equal, so the dialog can only pick the entry
        // by index.
        grid.performItemClick(null, position, position);
    }

    @Test
    public void shareListsTimelineWeChatWeiboQqFirstAndSendsToEach() {
        ShareDialog d = dialog();
        GridView grid = d.findViewById(R.id.share_app_grid);
        // Five entries although QQ registers two activities: the second QQ activity is not listed
        // and a timeline entry comes before WeChat.
        assertEquals(5, grid.getAdapter().getCount());
        String[] labels = {"朋友圈", "微信", "新浪微博", "QQ", "便签"};
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], label(grid, i));

        tap(d, 0);
        // Sending to any entry closes the dialog.
        assertTrue(d.isFinishing());
        SendMessageToWX.Req timeline = ((WXAPIFactory.StandInApi) WeChatShare.api).lastReq;
        // Scene 1 is the timeline; the chat send below uses scene 0.
        assertEquals(1, timeline.scene);
        assertEquals("http://news.example/article/101", ((WXWebpageObject) timeline.message.mediaObject).webpageUrl);
        assertEquals("城市地铁新线今日开通", timeline.message.title);

        // A finished dialog is not reused; each tap gets a new one.
        d = dialog();
        tap(d, 1);
        SendMessageToWX.Req chat = ((WXAPIFactory.StandInApi) WeChatShare.api).lastReq;
        assertEquals(0, chat.scene);
        assertTrue(chat.message.thumbData.length > 0);   // the logo, as there is no picture

        d = dialog();
        tap(d, 4);
        Intent sent = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.notes.ShareActivity", sent.getComponent().getClassName());
        // The other apps get title and link as one text joined by a space.
        assertEquals("城市地铁新线今日开通 http://news.example/article/101", sent.getStringExtra(Intent.EXTRA_TEXT));

        // a stored file goes to WeChat with its path
        d = Robolectric.buildActivity(ShareDialog.class, new Intent(Device.app(), ShareDialog.class)
                .putExtra("type", 3).putExtra("value", "Download/说明.txt")).setup().get();
        tap(d, 1);
        WXFileObject file = (WXFileObject) ((WXAPIFactory.StandInApi) WeChatShare.api).lastReq.message.mediaObject;
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/说明.txt").getPath(), file.filePath);

        Device.offline();
        d = dialog();
        // Offline, tapping an app must show the no-network toast and still close the dialog.
        tap(d, 4);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isFinishing());
    }

    @Test
    public void weChatAnswerToastsAndCloses() {
        WXEntryActivity ok = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("errCode", 0)).create().get();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(ok.isFinishing());
        WXEntryActivity failed = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("errCode", -3)).create().get();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }
}
