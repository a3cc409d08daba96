/*
 * Drives the bid screens end to end against the stub application's API. It covers MainActivity's
 * bid tab with its filters, BidDetailActivity with its keypad quote and confirm dialog,
 * BidTaskActivity with its paged task list, and the countdown on a recycled list row. The static
 * helpers read which ids a list shows, open a row's detail, and wait through
 * StubApplication.settle for an expected state. Each wait is followed by an assert, so a timeout
 * fails showing the state actually reached. openBids is the common start: it signs in, opens tab 2
 * and lets the first self-refresh run.
 */
package com.bratavik.hyr.driver.bid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.bid.entity.Exchange;
import com.bratavik.hyr.driver.bid.ui.BidDetailActivity;
import com.bratavik.hyr.driver.bid.ui.BidFragment;
import com.bratavik.hyr.driver.bid.ui.BidTaskActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.task.TaskListJobTest;
import com.bratavik.hyr.driver.task.entity.Task;
import com.bratavik.hyr.driver.task.ui.SelectActivity;
import com.bratavik.hyr.stub.StubApplication;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// 竞价：列表与筛选、详情、出价、竞价的任务
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class BidJobTest {

    // ids of the rows the list shows (Exchange or Task)
    static String rows(ListView lv) {
        // Any other item, such as a header, adds nothing. Ids are joined with single spaces, so
        // settleOn compares strings like "EX2002 EX2001".
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof Exchange) l.add(((Exchange) o).getId());
            if (o instanceof Task) l.add(((Task) o).getId());
        }
        return String.join(" ", l);
    }

    static Intent open(MainActivity main, ListView lv, String id) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            // Clicks every row whose Exchange has this id, and the started detail intent is then
            // read back from MainActivity.
            if (o instanceof Exchange && id.equals(((Exchange) o).getId())) lv.performItemClick(null, i, i);
        }
        return shadowOf(main).getNextStartedActivity();
    }

    static BidDetailActivity detail(Intent intent, String shown) throws Exception {
        // setup takes the activity through create, start and resume. The sponsor text appears
        // later, so it is awaited.
        BidDetailActivity d = Robolectric.buildActivity(BidDetailActivity.class, intent).setup().get();
        TextView sponsor = d.findViewById(R.id.tv_bid_sponsor);
        StubApplication.settle(() -> shown.equals(sponsor.getText().toString()), 10000);
        assertEquals(shown, sponsor.getText().toString());
        return d;
    }

    static void settleOn(ListView lv, String rows) throws Exception {
        StubApplication.settle(() -> rows.equals(rows(lv)), 10000);
        assertEquals(rows, rows(lv));
    }

    /** Signs in and opens the bid tab; the page shows the stored bids, then refreshes itself a second later. */
    static BidFragment openBids() throws Exception {
        JobSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab_index", 2)).setup().get();
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so this
        // finds the fragment of page 2.
        BidFragment bids = (BidFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        // Waits until the fragment has queued its delayed MSG_BID_REFRESH, then moves the main
        // looper's clock forward 1 s so that message runs.
        StubApplication.settle(() -> bids.bidHandler.hasMessages(BidFragment.MSG_BID_REFRESH), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settleOn(bids.mListView.getRefreshableView(), "EX2002 EX2001"); // open bids, newest first
        return bids;
    }

    @Test
    public void listFilterDetailQuoteAndTasks() throws Exception {
        BidFragment bids = openBids();
        MainActivity main = (MainActivity) bids.getActivity();
        ListView lv = bids.mListView.getRefreshableView();

        // filter by truck length 9.6 m
        main.findViewById(R.id.tv_bid_search_truck_length).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, pick).setup().get();
        GridView gv = select.findViewById(R.id.gv);
        // Builds the cell at index 2 straight from the adapter, and the assert pins it to 9.6
        // before it is clicked.
        View cell = gv.getAdapter().getView(2, null, gv);
        assertEquals("9.6", ((TextView) cell.findViewById(R.id.cb_item)).getText().toString());
        cell.findViewById(R.id.cb_item).performClick();
        select.findViewById(R.id.tv_search).performClick();
        // Robolectric does not return activity results by itself, so the picker's result is handed
        // to MainActivity by hand.
        shadowOf(main).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        settleOn(lv, "EX2001");

        // detail and a quote: empty price refused, confirm dialog, server records it
        BidDetailActivity d = detail(open(main, lv, "EX2001"), "南京顺达物流");
        assertEquals("江宁区", ((TextView) d.findViewById(R.id.tv_bid_detail_load_addr)).getText().toString());
        d.findViewById(R.id.btn_bid_detail_to_bid).performClick();
        View ok = d.findViewById(R.id.btn_bid_detail_key_ok);
        assertFalse(ok.isEnabled()); // nothing typed yet
        // Keys 3, 6 and 00 type 3600, the price the confirm dialog then shows.
        for (int key : new int[] {R.id.btn_bid_detail_key_three, R.id.btn_bid_detail_key_six, R.id.btn_bid_detail_key_zero_zero})
            d.findViewById(key).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("您的出价：3600元，请确认！", ((TextView) confirm.findViewById(R.id.tv_dialog_message)).getText().toString());
        confirm.findViewById(R.id.btn_dialog_ok).performClick();
        // The detail screen finishes once the quote is accepted, and the toast is checked after
        // that.
        StubApplication.settle(d::isFinishing, 10000);
        assertEquals("出价成功", ShadowToast.getTextOfLatestToast());
        // The stub API keeps every quote it receives, and the last one must be this one.
        JsonObject q = StubApplication.api.quotes().get(StubApplication.api.quotes().size() - 1);
        assertEquals("EX2001", q.get("exchange_id").getAsString());
        assertEquals("3600", q.get("price").getAsString());

        // bids I took part in (still 9.6 m): the new quote and the won EX2003
        main.findViewById(R.id.tv_bid_search_participation).performClick();
        settleOn(lv, "EX2001 EX2003");
        BidDetailActivity won = detail(open(main, lv, "EX2003"), "南京顺达物流");
        assertEquals("3500", ((TextView) won.findViewById(R.id.tv_bid_price)).getText().toString());
        won.findViewById(R.id.tv_bid_detail_show_task).performClick();
        // startActivity only records the intent under Robolectric, so a new BidTaskActivity is
        // built from it.
        BidTaskActivity tasks = Robolectric.buildActivity(BidTaskActivity.class, shadowOf(won).getNextStartedActivity()).setup().get();
        settleOn(((PullToRefreshListView) tasks.findViewById(R.id.listview)).getRefreshableView(), "T1006");
    }

    @Test
    public void recycledRowShowsItsOwnCountdown() throws Exception {
        ListView lv = openBids().mListView.getRefreshableView();
        // the row of EX2002 (seconds left) is reused for EX2001 (hours left)
        View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        // Passing row as convertView makes the adapter rebind the same view, as a scrolling
        // ListView would.
        row = lv.getAdapter().getView(lv.getHeaderViewsCount() + 1, row, lv);
        TextView countdown = row.findViewById(R.id.tv_bid_countdown);
        String shown = countdown.getText().toString();
        // If EX2002's countdown still drove this view, the text would change within these 3 s.
        // EX2001's hours-left text must stay as first shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, countdown.getText().toString());
    }

    @Test
    public void failedPageOfBidTasksIsAskedAgain() throws Exception {
        JobSupport.signIn();
        // Opens the task list for EX2004 directly, without going through the bid screens.
        BidTaskActivity tasks = Robolectric.buildActivity(BidTaskActivity.class, new Intent().putExtra("bid_id", "EX2004")).setup().get();
        PullToRefreshListView ptr = tasks.findViewById(R.id.listview);
        // One logged taskList call means the first page has been requested.
        StubApplication.settle(() -> TaskListJobTest.calls("taskList").size() == 1, 10000);
        StubApplication.settle(() -> !ptr.isRefreshing(), 10000); // its empty first page is shown
        // With the stub API stopped, the refresh below fails.
        StubApplication.api.stop();
        TaskListJobTest.drag(ptr, 300, 10);
        String failed = tasks.getString(R.string.error_net_failed);
        // Waits for both the failure toast and the end of the refresh, so the list is idle before
        // the server returns.
        StubApplication.settle(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && !ptr.isRefreshing(), 10000);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        StubApplication.api.start();
        // Stores the restarted API's url under key_app_requesturl so that later requests reach it.
        PrefUtils.saveStringPreferences(tasks, "hyr_driver", "key_app_requesturl", StubApplication.api.url());
        TaskListJobTest.pull(ptr, "taskList", 300, 10);
        List<JsonObject> asked = TaskListJobTest.calls("taskList");
        // The last taskList request must ask for page 2: the failed attempt did not count as a
        // loaded page, so that page is requested again.
        assertEquals("2", asked.get(asked.size() - 1).get("pageNo").getAsString());
    }
}
