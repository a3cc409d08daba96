/*
 * Drives the contact tab of MainActivity. open builds the activity and finds ContactFragment by
 * its ViewPager tag. The static helpers pump the main looper with its clock, read rows straight
 * from a ListView adapter, and tap items in SelectActivity, handing its result back through
 * receiveResult. Tests cover the filters, advanced search, an offline reload from the database,
 * asking a failed page again, agreeing to and refusing invitations, favouriting, and the
 * recommendation screen with paging, group change and failed refreshes. ChatJobTest and
 * ContactDetailJobTest import these static helpers.
 */
package com.bratavik.hyr.driver.contact;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.contact.ui.ContactFragment;
import com.bratavik.hyr.driver.contact.ui.ContactListHeaderView;
import com.bratavik.hyr.driver.contact.ui.ContactRecommendActivity;
import com.bratavik.hyr.driver.contact.ui.SearchActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.task.TaskListJobTest;
import com.bratavik.hyr.driver.task.ui.SelectActivity;
import com.bratavik.hyr.stub.StubApplication;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** 人脉列表：筛选、高级搜索、离线、邀请处理、收藏、推荐人脉 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class ContactListJobTest {
    /**
     * Organisation names in the order the full list shows them; ChatJobTest turns a name into a
     * row position with indexOf.
     */
    static final List<String> MINE = asList("北京捷达车队", "上海冷链运输", "广州商贸公司", "苏州快运公司", "无锡恒通物流");

    /** Runs the main looper, clock included (the list loads after postDelayed steps), until done() or 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 10000);
    }

    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each round advances the looper clock by 100 ms, so postDelayed steps run, then sleeps
        // briefly so background threads can post back. Reaching the deadline does not fail;
        // callers assert afterwards.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static <T> void await(T expected, Supplier<T> actual) throws InterruptedException {
        // Returns as soon as the values match. The assertion after the wait then reports the last
        // actual value when the wait timed out.
        waitFor(() -> Objects.equals(expected, actual.get()));
        assertEquals(expected, actual.get());
    }

    /** The rows as the list draws them (header rows left out). */
    static List<View> rows(ListView lv) {
        List<View> l = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        // Rows come from the adapter between the header and footer positions, not from the list's
        // laid-out children, so they follow the adapter's data even before layout.
        for (int i = lv.getHeaderViewsCount(); i < a.getCount() - lv.getFooterViewsCount(); i++) l.add(a.getView(i, null, lv));
        return l;
    }

    static List<String> texts(ListView lv, int id) {
        List<String> l = new ArrayList<>();
        for (View v : rows(lv)) l.add(((TextView) v.findViewById(id)).getText().toString());
        return l;
    }

    static View row(ListView lv, String orgname) {
        // If no row has that name, indexOf returns -1 and get throws.
        return rows(lv).get(texts(lv, R.id.tv_plate).indexOf(orgname));
    }

    static int count(String method) {
        // Compares the full method name with the hyr.mobile. prefix, unlike the suffix match in
        // the other files.
        return (int) StubApplication.api.calls().stream().filter(c -> c.method().equals("hyr.mobile." + method)).count();
    }

    /** A view under root showing the text (laid-out views only). */
    static View find(View root, String text) {
        // Depth-first search that returns the first match in child order; views not in the
        // hierarchy are never found.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    static void click(Activity a, String text) throws InterruptedException {
        View root = a.getWindow().getDecorView();
        // Pickers fill in asynchronously, so this waits for the text first. If it never appears,
        // the second find returns null and performClick throws.
        waitFor(() -> find(root, text) != null);
        find(root, text).performClick();
    }

    MainActivity main;
    ContactFragment f;
    ListView lv;

    void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        f = (ContactFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        lv = f.mPullToRefreshListView.getRefreshableView();
    }

    /** Opens the picker a filter control started, taps the items and hands its result back to the list. */
    void pick(String... items) throws Exception {
        pick(main, items);
    }

    static void pick(Activity host, String... items) throws Exception {
        Intent req = shadowOf(host).getNextStartedActivity();
        Activity sel = Robolectric.buildActivity(SelectActivity.class, req).setup().get();
        for (String s : items) click(sel, s);
        // Type 0 pickers confirm with selector_ok and the others with tv_search; a missing type
        // reads as -1 and goes to tv_search.
        sel.findViewById(req.getIntExtra("type", -1) == 0 ? R.id.selector_ok : R.id.tv_search).performClick();
        // Finishing shows the picker set its result; that result and code are then delivered to
        // the host as if the picker had returned.
        assertTrue(sel.isFinishing());
        shadowOf(host).receiveResult(req, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
    }

    @Test
    public void listAndFilters() throws Exception {
        JobSupport.signIn();
        open();
        await(MINE, () -> texts(lv, R.id.tv_plate));
        main.findViewById(R.id.ll_select_status).performClick();
        // 待我同意 leaves only the contact whose invitation is waiting for this driver.
        pick("待我同意");
        await(asList("上海冷链运输"), () -> texts(lv, R.id.tv_plate));
        main.findViewById(R.id.ll_select_all).performClick();
        await(MINE, () -> texts(lv, R.id.tv_plate));
        main.findViewById(R.id.ll_select_favourite).performClick();
        pick("已收藏");
        await(asList("北京捷达车队", "苏州快运公司"), () -> texts(lv, R.id.tv_plate));
        main.findViewById(R.id.ll_select_city).performClick();
        // The province is tapped first so its cities appear, then the city.
        pick("江苏", "苏州");
        await(asList("苏州快运公司"), () -> texts(lv, R.id.tv_plate));
        // The filters are reset first, so the type filter runs on the full list and 三方 leaves only
        // 无锡恒通物流.
        main.findViewById(R.id.ll_select_all).performClick();
        main.findViewById(R.id.ll_select_type).performClick();
        pick("三方");
        await(asList("无锡恒通物流"), () -> texts(lv, R.id.tv_plate));
    }

    @Test
    public void advancedSearch() throws Exception {
        JobSupport.signIn();
        open();
        await(MINE, () -> texts(lv, R.id.tv_plate));
        main.findViewById(R.id.tv_search_ad).performClick();
        Intent req = shadowOf(main).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(SearchActivity.class, req).setup().get();
        search.findViewById(R.id.layout_hezuo_status).performClick();
        // This picker was started by the search screen, so its result goes back to that screen
        // rather than to main.
        pick(search, "已合作");
        search.findViewById(R.id.bt_confirm_search).performClick();
        shadowOf(main).receiveResult(req, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        await(asList("北京捷达车队", "广州商贸公司"), () -> texts(lv, R.id.tv_plate));

        main.findViewById(R.id.tv_search_ad).performClick();
        req = shadowOf(main).getNextStartedActivity();
        search = Robolectric.buildActivity(SearchActivity.class, req).setup().get();
        // Clearing drops the earlier 已合作 condition, so only the name text 冷链 applies.
        search.findViewById(R.id.bt_clear).performClick();
        ((EditText) search.findViewById(R.id.et_company_search)).setText("冷链");
        search.findViewById(R.id.bt_confirm_search).performClick();
        shadowOf(main).receiveResult(req, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        await(asList("上海冷链运输"), () -> texts(lv, R.id.tv_plate));

        // back from the contact's detail with a change, then pull down: still the search's result
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        req = shadowOf(main).getNextStartedActivity();
        // The same contact object is returned as the changed userinfo.
        Intent changed = new Intent().putExtra("userinfo", (Serializable) lv.getAdapter().getItem(lv.getHeaderViewsCount()));
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, changed);
        PullToRefreshListView ptr = f.mPullToRefreshListView;
        int calls = count("relationList");
        ptr.setRefreshing();
        // Waits for a new relationList call and for the refresh to end. The list still shows one
        // entry, so the refresh kept the search conditions.
        waitFor(() -> count("relationList") > calls && !ptr.isRefreshing());
        assertEquals(asList("上海冷链运输"), texts(lv, R.id.tv_plate));
    }

    @Test
    public void offlineListComesFromDatabase() throws Exception {
        JobSupport.signIn();
        open();
        await(MINE, () -> texts(lv, R.id.tv_plate));
        Context app = HyrApplication.hyrApplication;
        // Without active network info the app treats itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int calls = count("relationList");
        open();
        await(MINE, () -> texts(lv, R.id.tv_plate));
        main.findViewById(R.id.ll_select_status).performClick();
        pick("已合作");
        await(asList("北京捷达车队", "广州商贸公司"), () -> texts(lv, R.id.tv_plate));
        // No new relationList call was made, so both the reopened list and the status filter were
        // served from the local database.
        assertEquals(calls, count("relationList"));
    }

    @Test
    public void failedPageOfContactsIsAskedAgain() throws Exception {
        JobSupport.signIn();
        open();
        await(MINE, () -> texts(lv, R.id.tv_plate));
        PullToRefreshListView ptr = f.mPullToRefreshListView;
        StubApplication.api.stop();
        ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptr.setRefreshing();
        // With the server stopped, the pull-up ends in the no-network toast.
        await(main.getString(R.string.tip_no_net), ShadowToast::getTextOfLatestToast);
        StubApplication.api.start();
        // The request URL is saved again from api.url() after restarting, so requests go to the
        // address the server now reports.
        PrefUtils.saveStringPreferences(main, "hyr_driver", "key_app_requesturl", StubApplication.api.url());
        int calls = count("relationList");
        ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptr.setRefreshing();
        waitFor(() -> count("relationList") > calls);
        List<JsonObject> asked = TaskListJobTest.calls("relationList");
        // The failed pull did not move the page forward, so the retry asks page 2 again.
        assertEquals("2", asked.get(asked.size() - 1).get("pageNo").getAsString());
        // page 2 is empty: the next pull-up asks it again
        waitFor(() -> !ptr.isRefreshing());
        ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ptr.setRefreshing();
        // One more call than the retry means this pull has reached the server; it also asks page
        // 2, because an empty page is not counted as loaded.
        waitFor(() -> count("relationList") > calls + 1);
        asked = TaskListJobTest.calls("relationList");
        assertEquals("2", asked.get(asked.size() - 1).get("pageNo").getAsString());
    }

    @Test
    public void agreeInvitationAndFavourite() throws Exception {
        JobSupport.signIn();
        open();
        await(MINE, () -> texts(lv, R.id.tv_plate));
        View invite = row(lv, "上海冷链运输");
        assertEquals("诚邀您加入我们的冷链运力", ((TextView) invite.findViewById(R.id.tv_subheading)).getText().toString());
        // A pending invitation shows its message and the agree/refuse buttons.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.ll_buttons).getVisibility());
        invite.findViewById(R.id.btn_agree).performClick();
        // Status "3" is what the server holds after agreeing; the row then hides the buttons and
        // shows the relation icon.
        await("3", () -> StubApplication.api.relationStatus("ORG1004"));
        await(View.GONE, () -> row(lv, "上海冷链运输").findViewById(R.id.ll_buttons).getVisibility());
        assertEquals(View.VISIBLE, row(lv, "上海冷链运输").findViewById(R.id.iv_relation).getVisibility());

        row(lv, "无锡恒通物流").findViewById(R.id.iv_collect).performClick();
        await("收藏成功", ShadowToast::getTextOfLatestToast);
        main.findViewById(R.id.ll_select_favourite).performClick();
        pick("已收藏");
        // The favourited contact joins the two that were already favourites, in list order.
        await(asList("北京捷达车队", "苏州快运公司", "无锡恒通物流"), () -> texts(lv, R.id.tv_plate));
    }

    @Test
    public void rejectInvitationThenRecommendationsChangeGroup() throws Exception {
        JobSupport.signIn();
        open();
        await(MINE, () -> texts(lv, R.id.tv_plate));
        row(lv, "上海冷链运输").findViewById(R.id.btn_refuse).performClick();
        // Refusing sets the server status to "0"; the row then shows its city instead of the
        // buttons.
        await("0", () -> StubApplication.api.relationStatus("ORG1004"));
        await(View.VISIBLE, () -> row(lv, "上海冷链运输").findViewById(R.id.tv_city).getVisibility());
        assertEquals(View.GONE, row(lv, "上海冷链运输").findViewById(R.id.ll_buttons).getVisibility());

        // The last header position holds the recommendation entry, a ContactListHeaderView.
        View header = lv.getAdapter().getView(lv.getHeaderViewsCount() - 1, null, lv);
        assertTrue(header instanceof ContactListHeaderView);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        Intent req = shadowOf(main).getNextStartedActivity();
        Activity rec = Robolectric.buildActivity(ContactRecommendActivity.class, req).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) rec.findViewById(R.id.listview);
        ListView rlv = ptr.getRefreshableView();
        await(asList("南京顺达物流", "上海冷链运输"), () -> texts(rlv, R.id.tv_plate));
        assertEquals("与您常跑线路相同", ((TextView) rec.findViewById(R.id.tv_recommend_reason)).getText().toString());
        // 上拉取下一页（第 2 页）；空页不改列表
        TaskListJobTest.pull(ptr, "getGuessLikeRelation", 300, 10);
        List<JsonObject> rc = TaskListJobTest.calls("getGuessLikeRelation");
        // The last getGuessLikeRelation call asked page 2, and the list is unchanged because that
        // page is empty.
        assertEquals("2", rc.get(rc.size() - 1).get("pageNo").getAsString());
        assertEquals(asList("南京顺达物流", "上海冷链运输"), texts(rlv, R.id.tv_plate));
        // 收藏后服务端不再推荐它；换一组从服务端重新取一组
        row(rlv, "南京顺达物流").findViewById(R.id.iv_collect).performClick();
        await("收藏成功", ShadowToast::getTextOfLatestToast);
        // The call count is taken here so the group change can be shown to make exactly one new
        // request.
        int calls = count("getGuessLikeRelation");
        rec.findViewById(R.id.layout_change_group).performClick();
        // The favourited contact is no longer in the new group returned by the server.
        await(asList("上海冷链运输"), () -> texts(rlv, R.id.tv_plate));
        assertEquals(calls + 1, count("getGuessLikeRelation"));
        // a refresh that fails, then one with no network, end as well
        StubApplication.api.stop();
        ptr.setRefreshing();
        // A refresh against the stopped server ends with the failed-network toast.
        await(rec.getString(R.string.error_net_failed), ShadowToast::getTextOfLatestToast);
        waitFor(() -> !ptr.isRefreshing(), 1000);
        // The refresh state must end within 1 s even though the request failed.
        assertFalse(ptr.isRefreshing());
        shadowOf((ConnectivityManager) HyrApplication.hyrApplication.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network, a refresh must also stop refreshing within 1 s.
        ptr.setRefreshing();
        waitFor(() -> !ptr.isRefreshing(), 1000);
        assertFalse(ptr.isRefreshing());
    }
}
