/*
 * Drives the task tab of MainActivity against the stub server: opening it, paging with pull
 * gestures, filtering through SelectActivity, listing offline from the local store, and marking a
 * task loaded and then finished. The helpers read state directly from the TaskFragment found by
 * the view pager's tag and from the requests the stub server recorded, so each step is checked
 * both by the rows shown and by the parameters of the latest taskList call. Started activities are
 * only recorded, so each screen is built from its intent and its result is fed back with
 * receiveResult.
 */
package com.bratavik.hyr.driver.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.task.entity.Task;
import com.bratavik.hyr.driver.task.ui.SelectActivity;
import com.bratavik.hyr.driver.task.ui.TaskFragment;
import com.bratavik.hyr.driver.task.ui.TaskStatusActivity;
import com.bratavik.hyr.driver.widget.TabPageIndicator;
import com.bratavik.hyr.stub.ApiServer;
import com.bratavik.hyr.stub.StubApplication;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class TaskListJobTest {

    /** Signs in, opens MainActivity and taps the task tab; returns once the server's list is shown. */
    static MainActivity openTasks() throws Exception {
        JobSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabPageIndicator) main.findViewById(R.id.indicator)).getmTabLayout().getChildAt(1).performClick();
        // 先显示库里的任务（首次为空），1 秒后自动下拉刷新
        assertTrue(StubApplication.settle(() -> fragment(main).taskHandler.hasMessages(TaskFragment.MSG_TASK_REFRESH), 10000));
        // Advancing the main looper clock by one second runs the pending MSG_TASK_REFRESH; six
        // rows, everything the server holds, mark the list as loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(StubApplication.settle(() -> ids(main).size() == 6, 10000));
        return main;
    }

    static TaskFragment fragment(MainActivity main) {
        // android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives its pages;
        // position 1 is the task page.
        return (TaskFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
    }

    static List<String> ids(MainActivity main) {
        // The list adapter is wrapped for header views, so ids reads the inner adapter, whose
        // items are the Task objects in display order.
        Adapter a = ((HeaderViewListAdapter) fragment(main).mListView.getRefreshableView().getAdapter()).getWrappedAdapter();
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) l.add(((Task) a.getItem(i)).getId());
        return l;
    }

    /** The row view the list shows for a task. */
    static View row(MainActivity main, String id) {
        AdapterView<?> lv = fragment(main).mListView.getRefreshableView();
        // Position 1 + index skips the one header view before the rows: T1006, at index 2, is
        // drawn from position 3. An unknown id gives index -1 and so position 0. The row is drawn
        // fresh, not taken from the screen.
        return lv.getAdapter().getView(1 + ids(main).indexOf(id), null, lv);
    }

    public static List<JsonObject> calls(String method) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        // Matches by suffix, so a method name matches whatever precedes it; results keep call
        // order.
        for (ApiServer.Call c : StubApplication.api.calls()) if (c.method().endsWith(method)) l.add(c.data());
        return l;
    }

    static String lastList(String key) {
        List<JsonObject> l = calls("taskList");
        // Reads the key from the newest taskList request, or null when it lacked that key; with no
        // taskList request at all, get(-1) throws.
        return l.get(l.size() - 1).has(key) ? l.get(l.size() - 1).get(key).getAsString() : null;
    }

    /** Finger drags on the list (scrolling first when needed) until it asks the server again. */
    static void pull(MainActivity main, float y0, float y1) throws Exception {
        pull(fragment(main).mListView, "taskList", y0, y1);
    }

    /** Finger drags on a pull-to-refresh list until it asks the server's method again. */
    public static void pull(PullToRefreshBase<?> v, String method, float y0, float y1) throws Exception {
        int n = calls(method).size();
        // Up to six drags, each followed by 500 ms of looper time, stop as soon as a new request
        // shows up; the extra drags let a list first scroll to its edge.
        for (int k = 0; k < 6 && calls(method).size() == n; k++) {
            drag(v, y0, y1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // The new request alone is not enough; the refresh spinner must also have stopped before
        // rows are read.
        assertTrue(StubApplication.settle(() -> calls(method).size() > n && !v.isRefreshing(), 10000));
    }

    /** One finger drag from y0 to y1 on the view. */
    public static void drag(View v, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y1, 0));
    }

    /** The cell of a grid (as its adapter draws it) holding the text. */
    static View cell(AdapterView<?> grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ArrayList<View> out = new ArrayList<View>();
            grid.getAdapter().getView(i, null, grid).findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
            // The first cell in adapter order holding the text wins; null when none does. Cells
            // are drawn fresh from the adapter.
            if (!out.isEmpty()) return out.get(0);
        }
        return null;
    }

    /** Taps a filter tab, picks in the SelectActivity it opens and hands its result back. */
    static void filter(MainActivity main, int tab, Consumer<Activity> pick) throws Exception {
        int n = calls("taskList").size();
        fragment(main).getView().findViewById(tab).performClick();
        // The filter tab only records an intent, which must be for SelectActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), intent.getComponent().getClassName());
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
        pick.accept(select);
        // The pick has to end with SelectActivity finishing, having set its result.
        assertTrue(select.isFinishing());
        // Hands the result code and intent back to MainActivity as if SelectActivity had returned.
        shadowOf(main).receiveResult(intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertTrue(StubApplication.settle(() -> calls("taskList").size() > n && !fragment(main).mListView.isRefreshing(), 10000));
    }

    @Test
    public void refreshPageFilterAndOfflineList() throws Exception {
        MainActivity main = openTasks();
        List<String> all = Arrays.asList("T1002", "T1003", "T1006", "T1001", "T1004", "T1005");
        assertEquals(all, ids(main));

        // 上拉加载下一页（服务器只有 6 条：第 2 页为空，已有的行保留）
        pull(main, 300, 10);
        // Pulling up asks for page 2; the empty page adds nothing and the six rows stay.
        assertEquals("2", lastList("pageNo"));
        assertEquals(all, ids(main));
        // 再上拉：空页未算数，仍取第 2 页
        pull(main, 300, 10);
        assertEquals("2", lastList("pageNo"));
        // 下拉刷新：重取第 1 页，替换而不是追加
        pull(main, 10, 300);
        // Pulling down goes back to page 1.
        assertEquals("1", lastList("pageNo"));
        assertEquals(all, ids(main));

        // 按状态筛选：在途
        filter(main, R.id.layout_task_status, s -> {
            cell((AdapterView<?>) s.findViewById(R.id.gv), "在途").performClick();
            s.findViewById(R.id.tv_search).performClick();
        });
        // The 在途 cell is sent as status 1 and leaves four rows.
        assertEquals("1", lastList("status"));
        assertEquals(Arrays.asList("T1002", "T1003", "T1006", "T1001"), ids(main));

        // 再按出发城市：江苏 > 南京
        assertTrue(StubApplication.settle(() -> PrefUtils.getIntPreference(main, "hyr_driver", "key_sys_city_sync", 0) == 1, 10000));
        filter(main, R.id.layout_task_from, s -> {
            ViewGroup provinces = (ViewGroup) s.findViewById(R.id.provinces);
            // Every province grid is searched, and 江苏 is clicked wherever it appears.
            for (int i = 0; i < provinces.getChildCount(); i++) {
                View p = cell((AdapterView<?>) provinces.getChildAt(i), "江苏");
                if (p != null) p.performClick();
            }
            cell((AdapterView<?>) s.findViewById(R.id.cities), "南京").performClick();
            s.findViewById(R.id.selector_ok).performClick();
        });
        // 南京 is sent as fromcity 320100, and the status filter still holds, leaving three rows.
        assertEquals("320100", lastList("fromcity"));
        assertEquals(Arrays.asList("T1003", "T1006", "T1001"), ids(main));

        // 断网：点“全部”，列表来自本地库（前面加载时存下的），不再请求服务器
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // A null active network reads as offline; the saved info restores it later.
        shadowOf(cm).setActiveNetworkInfo(null);
        int n = calls("taskList").size();
        fragment(main).getView().findViewById(R.id.tv_task_all).performClick();
        assertTrue(StubApplication.settle(() -> ids(main).size() == 6, 10000));
        assertEquals(all, ids(main));
        // An unchanged request count shows the six rows came from the local store.
        assertEquals(n, calls("taskList").size());

        // 断网上拉：库里没有下一页，页码不前进；联网后上拉仍取第 2 页
        fragment(main).mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        fragment(main).mListView.setRefreshing(true);
        assertTrue(StubApplication.settle(() -> !fragment(main).mListView.isRefreshing(), 10000));
        shadowOf(cm).setActiveNetworkInfo(net);
        pull(main, 300, 10);
        // The offline load did not move the page on, so the next request is again page 2.
        assertEquals("2", lastList("pageNo"));
    }

    @Test
    public void markLoadedThenFinished() throws Exception {
        MainActivity main = openTasks();
        // The row's status button records an intent for TaskStatusActivity.
        row(main, "T1002").findViewById(R.id.to_up_status).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        TaskStatusActivity status = Robolectric.buildActivity(TaskStatusActivity.class, intent).setup().get();
        TextView load = (TextView) status.findViewById(R.id.load_ok), finish = (TextView) status.findViewById(R.id.task_ok);
        // The status screen is ready once it has asked taskShow once and the load button reads 确定.
        assertTrue(StubApplication.settle(() -> calls("taskShow").size() == 1 && "确定".contentEquals(load.getText()), 10000));

        // 确认装车：服务器记下装车，状态页和列表行都显示装车时间
        load.performClick();
        assertTrue(StubApplication.settle(() -> "已确定".contentEquals(load.getText()), 10000));
        // The load confirmation is sent as tasktype 0; the finish confirmation below is sent as 1.
        assertEquals("0", calls("taskDriverFinish").get(0).get("tasktype").getAsString());
        String loaded = ((TextView) status.findViewById(R.id.time_load_o)).getText().toString();
        // The load time is shown as two digits, a colon, two digits, a space, then two digits, a
        // slash and two digits.
        assertTrue(loaded.matches("\\d\\d:\\d\\d \\d\\d/\\d\\d"));
        // The same time must be drawn in the task's row in the list.
        assertEquals(loaded, ((TextView) row(main, "T1002").findViewById(R.id.time_load)).getText().toString());

        // 确认完成：列表行换成“已到达”图标并显示完成时间
        finish.performClick();
        assertTrue(StubApplication.settle(() -> "已确定".contentEquals(finish.getText()), 10000));
        assertEquals("1", calls("taskDriverFinish").get(1).get("tasktype").getAsString());
        View r = row(main, "T1002");
        assertEquals(((TextView) status.findViewById(R.id.time_task_o)).getText().toString(),
                ((TextView) r.findViewById(R.id.time_task)).getText().toString());
        // The row's status image is built from task_da once the task is finished.
        assertEquals(R.drawable.task_da, shadowOf(((ImageView) r.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
        assertEquals("状态上传成功", ShadowToast.getTextOfLatestToast());
    }
}
