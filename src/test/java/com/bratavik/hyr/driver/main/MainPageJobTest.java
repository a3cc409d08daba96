/*
 * Exercises the tabs of the main screen against the stub server: the bid-page guide dialog,
 * reloading contacts after a contact detail returns, and opening the task page from a new-task
 * push. count tallies recorded server calls by method name, and guides picks the shown dialogs
 * that contain the guide's confirm view. openBids clicks the third tab through the static
 * MainActivity.mIndicator, so it acts on whichever instance last set that field.
 */
package com.bratavik.hyr.driver.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.service.push.PushService;
import com.bratavik.hyr.driver.task.ui.TaskFragment;
import com.bratavik.hyr.stub.StubApplication;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// 主页三个标签页上的事：竞价页引导、人脉详情返回后刷新、新任务推送打开任务页
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class MainPageJobTest {

    private static long count(String method) {
        // Counts every recorded call to that method since the stub server started, so callers
        // compare counts before and after an action rather than absolute values.
        return StubApplication.api.calls().stream().filter(c -> c.method().equals(method)).count();
    }

    private static List<Dialog> guides() {
        // getShownDialogs keeps every dialog shown so far, including dismissed ones. The list
        // therefore grows over time instead of reflecting what is on screen.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.iv_ok) != null).collect(Collectors.toList());
    }

    private static void openBids() throws Exception {
        // Child 2 is the third tab, counting from zero.
        MainActivity.mIndicator.getmTabLayout().getChildAt(2).performClick();
        // The condition is never true, so settle simply waits the full 300 ms for the page to
        // react.
        StubApplication.settle(() -> false, 300);
    }

    @Test
    public void bidGuideShowsOnlyOnFirstVisit() throws Exception {
        JobSupport.signIn();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, guides().size());
        openBids();
        // After the first visit to the bids page, exactly one guide has been shown.
        assertEquals(1, guides().size());
        Dialog guide = guides().get(0);
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.iv_ok).performClick();
        assertFalse(guide.isShowing());
        // Tearing the first activity down stands for leaving the app, so the dismissal must be
        // remembered somewhere that outlives the activity.
        first.pause().stop().destroy();
        // 下次打开应用再进竞价页，不再显示引导
        Robolectric.buildActivity(MainActivity.class).setup();
        openBids();
        // The count is still one because the list is cumulative: no new guide appeared on the
        // second visit.
        assertEquals(1, guides().size());
    }

    @Test
    public void contactDetailResultReloadsContacts() throws Exception {
        JobSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubApplication.settle(() -> false, 500);
        // This baseline is taken after a 500 ms wait, so relation loads made during startup are
        // already counted.
        long loads = count("hyr.mobile.relationList");
        // 扫码结果(91)打开人脉详情(94)
        shadowOf(main).callOnActivityResult(91, Activity.RESULT_OK, new Intent().putExtra("result", "ORG1005"));
        IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(94, req.requestCode);
        // Builds the detail screen from the exact intent MainActivity started, extras included.
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, req.intent).setup().get();
        // The more button gets its listener only after the detail has loaded, so this waits for
        // the load.
        assertTrue(StubApplication.settle(() -> detail.findViewById(R.id.iv_more).hasOnClickListeners(), 10000));
        // 屏蔽消息后返回
        detail.findViewById(R.id.iv_more).performClick();
        PopupWindow pop = shadowOf(main.getApplication()).getLatestPopupWindow();
        ((ListView) pop.getContentView()).performItemClick(null, 0, 0);
        assertTrue(StubApplication.settle(() -> !pop.isShowing(), 10000));
        detail.findViewById(R.id.tv_title).performClick();
        // Tapping the title closes the detail screen and sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Delivers the detail screen's result to MainActivity, which must react by asking the
        // server for the relation list again.
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertTrue(StubApplication.settle(() -> count("hyr.mobile.relationList") > loads, 10000));
    }

    @Test
    public void newTaskPushOpensTasksPage() throws Exception {
        JobSupport.signIn();
        HyrApplication app = HyrApplication.hyrApplication;
        Robolectric.buildService(PushService.class).create();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The broadcast action, the action code 10001 and a JSON payload of type hyr/task_new
        // stand in for a push delivery. PushService, created above, receives the broadcast and
        // posts a notification.
        Intent push = new Intent("com.igexin.sdk.action.hyrdriver").putExtra("action", 10001)
                .putExtra("payload", "{\"type\":\"hyr/task_new\",\"extentions\":\"0\",\"pushtime\":\"2015-06-01 10:00:00\"}".getBytes());
        app.sendBroadcast(push);
        StubApplication.settle(() -> false, 200);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 点通知
        c.newIntent(shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent());
        ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(c.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":1") instanceof TaskFragment);
    }
}
