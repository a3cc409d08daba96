/*
 * Handles push broadcasts whose int action extra selects the work. Action 10001 carries a JSON
 * payload that dispatchMsg maps by its type topic to a notification, often with an in-app
 * broadcast. Action 10002 carries a client ID that is stored in MainActivity.cid and registered
 * with the server through DataSync. Chat messages are also saved to the user database before
 * notifying. Two flags are kept: chatRegistered makes the chat-visibility receiver register once,
 * and chatShowing, set by that receiver, suppresses chat notifications while true.
 */
package com.bratavik.hyr.driver.service.push;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.MD5Utils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.bid.ui.BidDetailActivity;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.DeviceUtils;
import com.bratavik.hyr.driver.contact.entity.ChatMessage;
import com.bratavik.hyr.driver.contact.ui.ChatActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.main.ui.SplashActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

/**
 * Local broadcast sent for new chats, contacts, tasks and bids; its broadcast extra is 0 for chat
 * and contact, 1 for task and 2 for bid.
 */
private final String ACTION_NAME = "com.bratavik.hyr.driver.main.ui.SMS_MESSAGE_NOTIFICATION";
private final String TRUNK_JOIN = "com.bratavik.hyr.driver.main.ui.SMS_TRUNK_JOIN";
/**
 * chatReceiver listens for this action to learn whether the chat screen is showing.
 */
private final String ACTION_NOTICE_SHOW = "com.bratavik.hyr.driver.main.ui.SMS_MESSAGE_SHOW";
private final String ACTION_NOTICE_SMS_COMING = "com.bratavik.hyr.driver.main.ui.SMS_MESSAGE_COMING";//收到新消息时发送的广播

private static final String TOPIC_ALIVE = "hyr/alive";
private static final String TOPIC_UPGRADE = "hyr/driver/upgrade";
private static final String TOPIC_NEWS = "hyr/driver/news";
private static final String TOPIC_CONFIG = "hyr/driver/config";
private static final String TOPIC_MESSAGE_NEW = "hyr/message_new";
private static final String TOPIC_TASK_NEW = "hyr/task_new";
private static final String TOPIC_CONTACT_NEW = "hyr/contact_new";
private static final String TOPIC_BID_NEW = "hyr/bid_new";
private static final String TOPIC_BID_WINBID = "hyr/bid_winbid";
private static final String TOPIC_TRUNK_JOIN = "hyr/truckJoinTeamAgree";
private static final String TOPIC_TRUNK_JOIN_REJECT = "hyr/truckJoinTeamDisagree";

private boolean chatShowing = false;
private boolean chatRegistered = false;
@Override
public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    // Extras must be present and carry an int action; any other action value is ignored.
    switch (bundle.getInt("action")) {
        case 10001: {
            byte[] payload = bundle.getByteArray("payload");
            try {
                // Payload bytes are decoded with the platform default charset; type and extentions
                // are required keys, and a missing one throws JSONException, which is logged and
                // skips dispatch.
                JSONObject jsonObject = new JSONObject(new String(payload));
                String type = jsonObject.getString("type");
                String body = jsonObject.getString("extentions");
                // The value is discarded, but a missing pushtime key still throws and prevents
                // dispatch.
                jsonObject.getString("pushtime");
                dispatchMsg(context, type, body);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            break;
        }
        case 10002: {
            // 获取ClientID(CID)
            String cid = bundle.getString("clientid");
            // An empty or absent client ID is neither stored nor registered.
            if (!TextUtils.isEmpty(cid)) {
                MainActivity.cid = cid;
                pushRegister(context, cid);
            }
            break;
        }
        default:
            break;
    }
}

/**
 * Every notification uses id 0, so each new one replaces the one shown before; auto-cancel removes
 * it when tapped and DEFAULT_ALL applies the default sound, vibration and lights.
 */
private void showNotification(Context context, PendingIntent pendingIntent, String text, boolean isLong) {
    Notification notification = new Notification();
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    notification.defaults = Notification.DEFAULT_ALL;
    notification.icon = R.drawable.icon;
    notification.when = System.currentTimeMillis();
    notification.setLatestEventInfo(context, context.getResources().getString(R.string.app_name),
            text, pendingIntent);
    NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(0, notification);
}

/**
 * Compares type with each topic in turn; a type that matches none, such as hyr/alive, does
 * nothing. Several branches build an activity intent, send an in-app broadcast and show a
 * notification whose tap opens that intent.
 */
private void dispatchMsg(Context context, String type, String body) {

    if (TOPIC_UPGRADE.equals(type)) {
        // The clear-task flags make the upgrade tap start SplashActivity as a fresh task.
        Intent upgradeIntent = new Intent(context, SplashActivity.class);
        upgradeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                upgradeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, "货运人司机版升级啦！",
                false);
    } else if (TOPIC_NEWS.equals(type) || TOPIC_CONFIG.equals(type)
            || TOPIC_CONFIG.equals(type)) {
        // news and config pushes raise no notification
    } else if (TOPIC_MESSAGE_NEW.equals(type)) {
        Intent messageIntent = new Intent();
        // A body of "0" opens MainActivity with no specific chat; any other body is parsed as the
        // chat message JSON.
        if ("0".equals(body)) {
            messageIntent.setClass(context, MainActivity.class);
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        } else {
            messageIntent.setClass(context, ChatActivity.class);
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String chatOrgcode = "";
            Intent intent2 = new Intent(ACTION_NAME);
            intent2.putExtra("broadcast", 0);
            // Sent before parsing, so this broadcast goes out even when the body is not valid
            // JSON.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
            try {
                JSONObject jsonb = new JSONObject(body);

                chatOrgcode = jsonb.getString("orgcode");

                //在这里将聊天数据存到数据库

                if (body != null) {
                    ChatMessage chatMessage = new ChatMessage();

                    final JSONObject jsonObject = new JSONObject(body);
                    String createtime = jsonObject.getString("createtime");
                    final String orgcode = jsonObject.getString("orgcode");
                    String contents = jsonObject.getString("contents");
                    String company_type_name = jsonObject.getString("company_type_name");
                    String name = jsonObject.getString("name");
                    String company_type = jsonObject.getString("company_type");
                    String createuser_name = jsonObject.getString("createuser_name");

                    chatMessage.setCreatetime(createtime);
                    chatMessage.setOrgcode(orgcode);
                    chatMessage.setContents(contents);
                    chatMessage.setCompany_type_name(company_type_name);
                    chatMessage.setName(name);
                    chatMessage.setCompany_type(company_type);
                    chatMessage.setCreateuser_name(createuser_name);
                    // The conversation key is the sender's orgcode followed by the current user's
                    // orgcode, e.g. A1 and B2 give A1B2. A null current user throws, the catch
                    // below logs it, and the message is not saved.
                    chatMessage.setConversation(orgcode + HyrApplication.getApplication().getCurrentUser().getOrgcode());
                    DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(chatMessage);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // orgcode stays empty when parsing failed before it was read; the raw body is passed
            // along so ChatActivity still gets the full message.
            messageIntent.putExtra("orgcode", chatOrgcode);
            messageIntent.putExtra("body", body);
        }
        // Sent for both body cases through context.sendBroadcast, so unlike ACTION_NAME it is not
        // limited to LocalBroadcastManager listeners.
        Intent intent = new Intent(ACTION_NOTICE_SMS_COMING);
        intent.putExtra("broadcast",0);
        intent.putExtra("body", body);
        context.sendBroadcast(intent);
        if (!chatRegistered) { // 每条聊天消息都会到这里，只注册一次
            IntentFilter filter = new IntentFilter(ACTION_NOTICE_SHOW);
            context.registerReceiver(chatReceiver, filter);
            chatRegistered = true;
        }
        // While chatShowing is true no chat notification is raised; the broadcasts above are still
        // sent.
        if (chatShowing != true) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes these notifications reuse one
            // PendingIntent whose extras are replaced by the latest message.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    messageIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);// 覆盖
            showNotification(context, pendingIntent, "您有新消息，请点击查看！", true);
        }
    } else if (TOPIC_TASK_NEW.equals(type)) {
        Intent newTaskIntent = new Intent();
        newTaskIntent.setClass(context, MainActivity.class);
        newTaskIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // tab_index picks the MainActivity tab: 1 for tasks here, 0 for contacts and 2 for bids
        // below.
        newTaskIntent.putExtra("tab_index", 1);
        //发一个广播
        Intent intent2 = new Intent(ACTION_NAME);
        intent2.putExtra("broadcast", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                newTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, "您有新的任务，请点击查看！", true);
    } else if (TOPIC_CONTACT_NEW.equals(type)) {
        Intent newContactIntent = new Intent();
        newContactIntent.setClass(context, MainActivity.class);
        newContactIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newContactIntent.putExtra("tab_index", 0);
        //发一个广播
        Intent intent2 = new Intent(ACTION_NAME);
        intent2.putExtra("broadcast", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                newContactIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, "您有新的人脉动态，请点击查看！",
                true);
    } else if (TOPIC_BID_NEW.equals(type)) {
        Intent newBidIntent = new Intent();

        // Body "0" opens the bid tab; otherwise the body itself is the bid id handed to
        // BidDetailActivity.
        if ("0".equals(body)) {
            newBidIntent.setClass(context, MainActivity.class);
            newBidIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newBidIntent.putExtra("tab_index", 2);
        } else {
            newBidIntent.setClass(context, BidDetailActivity.class);
            newBidIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newBidIntent.putExtra("bid_id", body);
        }
        //发一个广播
        Intent intent2 = new Intent(ACTION_NAME);
        intent2.putExtra("broadcast", 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                newBidIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, "收到新的竞价消息，请点击查看！", true);
    } else if (TOPIC_BID_WINBID.equals(type)) {
        // Routed exactly like a new bid; only the notification text differs.
        Intent newBidIntent = new Intent();

        if ("0".equals(body)) {
            newBidIntent.setClass(context, MainActivity.class);
            newBidIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newBidIntent.putExtra("tab_index", 2);
        } else {
            newBidIntent.setClass(context, BidDetailActivity.class);
            newBidIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newBidIntent.putExtra("bid_id", body);
        }
        //发一个广播
        Intent intent2 = new Intent(ACTION_NAME);
        intent2.putExtra("broadcast", 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                newBidIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, "恭喜您中标了，请点击查看！", true);
    } else if (TOPIC_TRUNK_JOIN.equals(type)) {
        Intent mIntent = new Intent();
        // If body is not JSON with a name, mIntent gets no target class and the broadcast and
        // notification carry an empty name.
        String name = "";
        try {
            JSONObject jsonb = new JSONObject(body);
            name = jsonb.getString("name");
            mIntent.setClass(context, MainActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mIntent.putExtra("tab_index", 0);
            mIntent.putExtra("jointrunk", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //发一个广播
        Intent intent2 = new Intent(TRUNK_JOIN);
        // Sent on TRUNK_JOIN rather than ACTION_NAME, carrying the name from the body in
        // jointrunk.
        intent2.putExtra("jointrunk", name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, "您有新的车队消息，请在个人信息中查看！",
                true);

    } else if (TOPIC_TRUNK_JOIN_REJECT.equals(type)) {
        Intent mIntent = new Intent();
        String name = "";
        try {
            JSONObject jsonb = new JSONObject(body);
            name = jsonb.getString("name");
            // orgcode is read only to require it; if it is missing, name is already set but the
            // intent's target is not.
            jsonb.getString("orgcode");
            mIntent.setClass(context, MainActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mIntent.putExtra("tab_index", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A rejection sends no in-app broadcast; only the notification, which puts the name before
        // the rejection text.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, pendingIntent, name + " 拒绝您加入他的车队！", true);

    }
}

/**
 * Registers the client ID with the server, identifying the device by the MD5 hash of its MAC
 * address; the reply's code is read and ignored, and errors are only logged.
 */
private void pushRegister(Context context, String cid) {
    Response.Listener<String> successListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                jsonObject.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    };
    Map<String, String> params = new HashMap<String, String>();
    params.put("cid", cid);
    params.put("platform", "android");
    params.put("deviceId", MD5Utils.encode(DeviceUtils.getMacAddress(context)));
    DataSync dataSync = new DataSync(context);
    dataSync.pushRegister(params, successListener, errorListener);
}

/**
 * Sets chatShowing from the chat extra: exactly "true" sets it, any other value clears it.
 * dispatchMsg registers this receiver on the first chat message.
 */
private BroadcastReceiver chatReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

        String chatflag = intent.getStringExtra("chat");
        if (chatflag.equals("true")) {
            chatShowing = true;
        } else {
            chatShowing = false;
        }

    }
};

/**
 * Starts PushService only when isRunning does not find it.
 */
private void startService(Context context) {
    if (!isRunning(context, PushService.class)) {
        context.startService(new Intent(context, PushService.class));
    }
}

/**
 * Scans all running services (limit Integer.MAX_VALUE) and matches the fully qualified class name
 * of c.
 */
private boolean isRunning(Context context, Class c) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
    for (RunningServiceInfo info : runningServices) {
        if (c.getName().equals(info.service.getClassName())) {
            return true;
        }
    }
    return false;
}
}
