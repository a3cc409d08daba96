/*
 * Drives push messages through the running application as broadcasts and checks what each topic
 * produces: the notification text, the screen a tap opens with its extras, and side effects such
 * as tab dots, the fleet name in the side menu and stored chat rows. Every check goes through
 * push, which clears notifications, broadcasts one payload, lets the looper run and returns the
 * first notification left. The first test creates PushService and MainActivity and waits for the
 * client id to reach the stub server before pushing. The second opens ChatActivity from a
 * notification's saved intent and follows new messages into its list.
 */
package com.bratavik.hyr.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.contact.entity.ChatMessage;
import com.bratavik.hyr.driver.contact.ui.ChatActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.main.ui.SplashActivity;
import com.bratavik.hyr.driver.service.push.PushService;
import com.bratavik.hyr.stub.StubApplication;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// 个推消息：各主题的通知与广播、聊天消息入库并显示、clientid 注册到服务端
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class PushJobTest {

    /**
     * The application's NotificationManager; its Robolectric shadow lists what each push raised.
     */
    static NotificationManager nm() {
        return (NotificationManager) HyrApplication.hyrApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push as the Getui SDK broadcasts it; returns the notification it raised (null for none). */
    static Notification push(String type, String body) throws Exception {
        // Clearing first means the notification read below can only come from this push; without
        // it an earlier topic's notification would be returned.
        nm().cancelAll();
        // The body is put as a string, so a JSON body such as a chat message arrives as an escaped
        // string value inside the payload object.
        String payload = new JSONObject().put("type", type).put("extentions", body).put("pushtime", "2015-06-01 08:00:00").toString();
        // The payload goes out as UTF-8 bytes with action 10001, alongside the SDK's broadcast
        // action.
        HyrApplication.hyrApplication.sendBroadcast(new Intent("com.igexin.sdk.action.hyrdriver")
                .putExtra("action", 10001).putExtra("payload", payload.getBytes("UTF-8")));
        // The condition given to settle is never true, so it runs for its whole 300 budget,
        // leaving receivers and handlers time to post a notification.
        StubApplication.settle(() -> false, 300);
        List<Notification> all = shadowOf(nm()).getAllNotifications();
        // Only the first notification is returned; null tells the caller the topic raised none, as
        // the news topic must.
        return all.isEmpty() ? null : all.get(0);
    }

    static String text(Notification n) {
        // Reads the text the notification builder stored in extras; a notification with no text
        // would throw on toString.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static Intent target(Notification n) {
        // The intent wrapped in the notification's PendingIntent, that is, the screen and extras a
        // tap would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void clientIdRegisteredAndEachTopicReachesTheDriver() throws Exception {
        JobSupport.signIn();
        Robolectric.buildService(PushService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity turns push on; the client id the SDK hands back is registered with the server
        StubApplication.settle(() -> !StubApplication.api.pushDevices().isEmpty(), 10000);
        // Only the first registration is checked; its cid must equal the one MainActivity kept.
        JsonObject dev = StubApplication.api.pushDevices().get(0);
        assertEquals(MainActivity.cid, dev.get("cid").getAsString());
        assertEquals("android", dev.get("platform").getAsString());
        assertEquals(JobSupport.PHONE, dev.get("phone").getAsString());

        // An empty body is enough for the upgrade topic, and its tap opens SplashActivity.
        Notification n = push("hyr/driver/upgrade", "");
        assertEquals("货运人司机版升级啦！", text(n));
        assertEquals(SplashActivity.class.getName(), target(n).getComponent().getClassName());
        // A news push with an empty JSON object body must raise no notification at all.
        assertNull(push("hyr/driver/news", "{}"));

        // task, contact and bid news: a notification opening that tab, and a dot on the tab
        String[][] tabs = {{"hyr/contact_new", "0", "您有新的人脉动态，请点击查看！"}, {"hyr/task_new", "0", "您有新的任务，请点击查看！"},
                {"hyr/bid_winbid", "0", "恭喜您中标了，请点击查看！"}};
        // Row tab of tabs belongs to tab index tab: for example task_new, row 1, must open
        // MainActivity with tab_index 1 and turn image 1 of the indicator from GONE to VISIBLE.
        for (int tab = 0; tab < 3; tab++) {
            assertEquals(View.GONE, MainActivity.mIndicator.getImages().get(tab).getVisibility());
            n = push(tabs[tab][0], tabs[tab][1]);
            assertEquals(tabs[tab][2], text(n));
            assertEquals(MainActivity.class.getName(), target(n).getComponent().getClassName());
            assertEquals(tab, target(n).getIntExtra("tab_index", -1));
            assertEquals(View.VISIBLE, MainActivity.mIndicator.getImages().get(tab).getVisibility());
            // an ImageView draws nothing for a drawable with no size
            assertTrue(MainActivity.mIndicator.getImages().get(tab).getDrawable().getIntrinsicWidth() > 0);
        }
        // The bid topic's body is the bid id, and the tap passes it on unchanged as bid_id.
        n = push("hyr/bid_new", "EX2001");
        assertEquals("收到新的竞价消息，请点击查看！", text(n));
        assertEquals("EX2001", target(n).getStringExtra("bid_id"));
        // With body "0" the message topic only notifies; a chat JSON body, as in the second test,
        // also stores the message.
        n = push("hyr/message_new", "0");
        assertEquals("您有新消息，请点击查看！", text(n));
        assertEquals(MainActivity.class.getName(), target(n).getComponent().getClassName());

        // fleet answers: agreed shows the fleet in the side menu
        n = push("hyr/truckJoinTeamAgree", "{\"name\":\"北京捷达车队\",\"orgcode\":\"ORG1005\"}");
        // The agreeing fleet's name from the body replaces the side-menu fleet name, and
        // capture_id is hidden.
        assertEquals("您有新的车队消息，请在个人信息中查看！", text(n));
        assertEquals("北京捷达车队", ((TextView) main.findViewById(R.id.tv_trunk_name)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.capture_id).getVisibility());
        // the same action broadcast by another app does not reach the side menu
        HyrApplication.hyrApplication.sendBroadcast(new Intent("com.bratavik.hyr.driver.main.ui.SMS_TRUNK_JOIN")
                .putExtra("jointrunk", "上海冷链运输"));
        // Nothing is awaited here; the fixed 200 budget just lets any receiver run before the name
        // is checked again.
        StubApplication.settle(() -> false, 200);
        assertEquals("北京捷达车队", ((TextView) main.findViewById(R.id.tv_trunk_name)).getText().toString());
        // The refusal text is the fleet name from the body followed by a fixed sentence.
        n = push("hyr/truckJoinTeamDisagree", "{\"name\":\"上海冷链运输\",\"orgcode\":\"ORG1004\"}");
        assertEquals("上海冷链运输 拒绝您加入他的车队！", text(n));
    }

    /**
     * Collects the contents of ChatMessage items in adapter order; items of any other type are
     * skipped.
     */
    static List<String> shown(ListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof ChatMessage) l.add(((ChatMessage) o).getContents());
        }
        return l;
    }

    @Test
    public void chatPushIsStoredAndShownInTheChat() throws Exception {
        JobSupport.signIn();
        Robolectric.buildService(PushService.class).create();
        // orgSays returns the JSON of a message from org ORG1005, which is pushed as the body
        // below.
        JsonObject said = StubApplication.api.orgSays("ORG1005", "李调度", "明早七点仓库见");
        Notification n = push("hyr/message_new", said.toString());
        // The stored row is found by the conversation key ORG1005DRV1001, which begins with the
        // sender's org code; exactly one row must exist.
        List<ChatMessage> stored = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findAll(Selector.from(ChatMessage.class).where("conversation", "=", "ORG1005DRV1001"));
        assertEquals(1, stored.size());
        assertEquals("明早七点仓库见", stored.get(0).getContents());
        assertEquals("您有新消息，请点击查看！", text(n));

        // the notification opens the chat with that org
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, target(n)).setup().get();
        // The chat list sits inside a pull-to-refresh wrapper; getRefreshableView gives the inner
        // ListView whose adapter shown reads.
        ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) chat.findViewById(R.id.SearchListView)).getRefreshableView();
        StubApplication.settle(() -> shown(lv).contains("明早七点仓库见"), 10000);
        assertTrue(shown(lv).contains("明早七点仓库见"));

        // while the chat is open a new message shows there, without a notification
        said = StubApplication.api.orgSays("ORG1005", "李调度", "带好回单");
        // With the chat screen open, the push must raise no notification.
        assertNull(push("hyr/message_new", said.toString()));
        StubApplication.settle(() -> shown(lv).contains("带好回单"), 10000);
        assertTrue(shown(lv).contains("带好回单"));
        // two chat pushes, one receiver for the chat screen's open/closed notice
        assertEquals(1, shadowOf(HyrApplication.hyrApplication).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction("com.bratavik.hyr.driver.main.ui.SMS_MESSAGE_SHOW")).count());
    }
}
