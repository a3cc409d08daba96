/*
 * Drives the chat screen end to end. It signs in a driver with an empty plate number, opens the
 * contact list through ContactListJobTest, taps a contact and builds ChatActivity from the intent
 * the list started. It checks the loaded history and that a sent message shows at once and reaches
 * the server. It then cancels the relation through DataSync and checks that the next send brings a
 * cancelled-cooperation toast and later sends are refused. send types and clicks a message, and
 * sent collects the contents the server received.
 */
package com.bratavik.hyr.driver.contact;

import static com.bratavik.hyr.driver.contact.ContactListJobTest.MINE;
import static com.bratavik.hyr.driver.contact.ContactListJobTest.await;
import static com.bratavik.hyr.driver.contact.ContactListJobTest.count;
import static com.bratavik.hyr.driver.contact.ContactListJobTest.texts;
import static com.bratavik.hyr.driver.contact.ContactListJobTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.contact.ui.ChatActivity;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.stub.StubApplication;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** 聊天：从人脉列表进入，收发消息；对方取消合作后不能再发 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class ChatJobTest {

    /**
     * Fills the input and clicks send without waiting; callers wait for the list or the server
     * themselves.
     */
    static void send(Activity chat, String msg) {
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText(msg);
        chat.findViewById(R.id.bt_chat_send).performClick();
    }

    static List<String> sent() {
        List<String> l = new ArrayList<>();
        // Calls are read in the order the server received them; only imessageSendToOrg calls are
        // kept, and their data.contents are returned.
        for (com.bratavik.hyr.stub.ApiServer.Call c : StubApplication.api.calls())
            if (c.method().endsWith("imessageSendToOrg")) l.add(c.data().get("contents").getAsString());
        return l;
    }

    @Test
    public void chatSendReceiveAndCancelledCooperation() throws Exception {
        // a driver with no plate number yet: his own rows are drawn all the same
        JsonObject me = new Gson().toJsonTree(JobSupport.signIn()).getAsJsonObject();
        me.addProperty("carnum", "");
        HyrApplication.hyrApplication.setUser(new Gson().fromJson(me, User.class));
        ContactListJobTest list = new ContactListJobTest();
        list.open();
        await(MINE, () -> texts(list.lv, R.id.tv_plate));
        // Item positions include the list's header rows, so the header count is added to the
        // name's index in MINE.
        list.lv.performItemClick(null, list.lv.getHeaderViewsCount() + MINE.indexOf("北京捷达车队"), 0);
        Intent req = shadowOf(list.main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), req.getComponent().getClassName());
        Activity chat = Robolectric.buildActivity(ChatActivity.class, req).setup().get();
        ListView lv = ((PullToRefreshListView) chat.findViewById(R.id.SearchListView)).getRefreshableView();
        List<String> shown = new ArrayList<>(asList("明天早上可以装货", "好的，七点到仓库", "到了打电话"));
        await(shown, () -> texts(lv, R.id.tv_message_content));

        send(chat, "我已出发");
        shown.add("我已出发");
        // The new message is in the list right after the click, before any server round trip.
        assertEquals(shown, texts(lv, R.id.tv_message_content));
        // The server call is asynchronous, so this waits until the server has received the
        // message.
        await(asList("我已出发"), ChatJobTest::sent);

        // 服务端取消合作：下一条收到 code 2，之后本地不再发送
        String[] reply = new String[1];
        new DataSync(HyrApplication.hyrApplication).relationCancel(
                Collections.singletonMap("follow_orgcode", "ORG1005"), r -> reply[0] = r, e -> { });
        // Waits for the cancel reply; the error listener is empty, so a failure shows up only as a
        // timeout here.
        waitFor(() -> reply[0] != null);
        assertEquals("0", StubApplication.api.relationStatus("ORG1005"));
        send(chat, "还在吗");
        // 还在吗 is still sent and shown; the refusal comes back from the server as a toast.
        shown.add("还在吗");
        await("对方已取消合作", ShadowToast::getTextOfLatestToast);
        // The toast is cleared so the next check sees only what sending 喂 produces.
        ShadowToast.reset();
        send(chat, "喂");
        // The toast is checked immediately without waiting, and 喂 is not added to shown, so it
        // never enters the list.
        assertEquals("对方已取消合作", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, texts(lv, R.id.tv_message_content));
        // This wait for a third send is expected to run its full 1 s, giving any late send time to
        // reach the server before the exact list check.
        waitFor(() -> count("imessageSendToOrg") > 2, 1000);
        assertEquals(asList("我已出发", "还在吗"), sent());

        // a quick double tap on back
        chat.findViewById(R.id.tv_back).performClick();
        chat.findViewById(R.id.tv_back).performClick();
        assertTrue(chat.isFinishing());
    }
}
