/*
 * Opens a task detail from its row in the task list and checks the detail screen's fields and its
 * dial, source-bid, share and close actions. The second test opens a detail for an unknown task id
 * and checks that the server's message is shown and a close tap sends no request. Loading the
 * list, drawing rows and reading the stub server's recorded requests are all borrowed from
 * TaskListJobTest.
 */
package com.bratavik.hyr.driver.task;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.bid.ui.BidDetailActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.task.ui.TaskDetailActivity;
import com.bratavik.hyr.stub.StubApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bratavik.hyr.driver.task.TaskListJobTest.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class TaskDetailJobTest {

    /** Opens a task's detail from its row in the task list and waits for the server's detail. */
    static TaskDetailActivity openDetail(MainActivity main, String id) throws Exception {
        // The click only records the started intent under Robolectric; the detail screen is then
        // built from that intent by hand.
        TaskListJobTest.row(main, id).findViewById(R.id.to_task_detail).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        // The et_xiehuo field stays empty until the server's detail is shown, so a non-empty value
        // marks the load as done.
        assertTrue(StubApplication.settle(() -> text(detail, R.id.et_xiehuo).length() > 0, 10000));
        return detail;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailDialBidShareAndClose() throws Exception {
        TaskDetailActivity detail = openDetail(TaskListJobTest.openTasks(), "T1006");
        // These values are the stub server's record for T1006.
        assertEquals("南京", text(detail, R.id.et_xiehuo));
        assertEquals("上海", text(detail, R.id.et_on));
        assertEquals("南京顺达物流", text(detail, R.id.tv_tuoyunfang));
        assertEquals("竞价成交", text(detail, R.id.tv_remark));
        assertEquals("南京-上海", text(detail, R.id.tv_task_bid));

        // 拨打发货人电话
        detail.findViewById(R.id.finish_phone).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // ACTION_DIAL only fills the dialer; the number comes from the tel URI.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13912340001"), dial.getData());

        // 查看来源竞价
        detail.findViewById(R.id.ll_bid).performClick();
        Intent bid = shadowOf(detail).getNextStartedActivity();
        assertEquals(BidDetailActivity.class.getName(), bid.getComponent().getClassName());
        // The source bid's id is handed on as bid_id.
        assertEquals("EX2003", bid.getStringExtra("bid_id"));

        // 分享：对话框里点“分享”，系统选择器里是 ACTION_SEND 文本
        detail.findViewById(R.id.tv_share_task).performClick();
        // The share tap opens a dialog whose message is the text that will be shared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = "从南京--上海的任务已经由南京顺达物流公司承运";
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        // The started intent is the chooser; the ACTION_SEND intent sits in its EXTRA_INTENT and
        // carries the same message as the dialog.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT));

        // 关闭任务：服务器结束任务，详情页进度走满，显示结束时间（未装车，装车时间同结束时间）和结束人
        detail.findViewById(R.id.tv_close_task).performClick();
        // time_task stays empty until the server's answer to the close request is shown.
        assertTrue(StubApplication.settle(() -> text(detail, R.id.time_task).length() > 0, 10000));
        // The first taskDriverFinish request carries the task id T1006.
        assertEquals("T1006", calls("taskDriverFinish").get(0).get("id").getAsString());
        // getCreatedFromResId names the drawable resource the load-stage image was built from.
        assertEquals(R.drawable.renw_zhuangt_blue_03, shadowOf(((ImageView) detail.findViewById(R.id.image_load)).getDrawable()).getCreatedFromResId());
        assertEquals(text(detail, R.id.time_task), text(detail, R.id.time_load));
        assertEquals("张建国", text(detail, R.id.tv_finisher));
    }

    @Test
    public void unknownTaskShowsServerMessage() throws Exception {
        JobSupport.signIn();
        // Only the taskid extra is set; no list is opened before this screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class).putExtra("taskid", "T9999");
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        // The toast text is the server's answer for the unknown id.
        assertTrue(StubApplication.settle(() -> "任务不存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // 没有任务时点“关闭任务”不崩溃，也不请求服务器
        detail.findViewById(R.id.tv_close_task).performClick();
        // An empty list of taskDriverFinish calls shows the tap sent nothing.
        assertTrue(calls("taskDriverFinish").isEmpty());
    }
}
