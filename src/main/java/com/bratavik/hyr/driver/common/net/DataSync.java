/*
 * Wraps each server endpoint in one method that forwards the caller's parameter map and listeners
 * to a shared post helper. Every call targets the host from Urls.getMopHostUrl. The calls differ
 * only in the method name and the beforeLogin flag, which is true only for userLogin and
 * captchaCreate. Results arrive solely through the listeners, and nothing is returned.
 */
package com.bratavik.hyr.driver.common.net;

import android.content.Context;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.utils.RequestUtils;

import java.util.Map;

// 每个接口一个方法
public class DataSync {

    /**
     * Handed to RequestUtils.createRequest on every call this instance makes.
     */
    private Context mContext;

    public DataSync(Context ctx) {
        mContext = ctx;
    }

    /**
     * Every endpoint goes through this helper, so each one uses the same host and passes true as
     * the sixth argument; changing either here changes all the methods below.
     */
    private void post(String method, boolean beforeLogin, Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        RequestUtils.createRequest(mContext, Urls.getMopHostUrl(), method, beforeLogin, p, true, l, e);
    }

    // 用户登录
    public void userLogin(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        // One of the two methods that pass beforeLogin as true.
        post(Urls.METHOD_USER_LOGIN, true, p, l, e);
    }

    // 获取验证码
    public void captchaCreate(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        // Also sent with beforeLogin true.
        post(Urls.METHOD_CAPTCHA_CREATE, true, p, l, e);
    }

    // 退出登录
    public void loginOut(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        // From here on, every method passes beforeLogin as false.
        post(Urls.METHOD_LOGSTATUS, false, p, l, e);
    }

    // 推送设备注册
    public void pushRegister(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_PUSH_REGISTER, false, p, l, e);
    }

    // 推送设备注销
    public void pushCancel(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_PUSH_CANCEL, false, p, l, e);
    }

    // 加入车队
    public void addToTrunk(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_TRUCK_JOIN, false, p, l, e);
    }

    // 任务列表
    public void taskList(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_TASK_LIST, false, p, l, e);
    }

    // 任务详情，method 由调用方给出（hyr.mobile.taskShow）
    public void showTask(Map<String, String> p, String method, Response.Listener<String> l, Response.ErrorListener e) {
        // Unlike the other methods, this one takes the endpoint name from the caller instead of a
        // Urls constant, and sends it exactly as given.
        post(method, false, p, l, e);
    }

    // 提货 / 完成任务
    public void taskFinish(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_TASK_FINISH, false, p, l, e);
    }

    // 任务图片
    public void taskImage(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_TASK_IMAGE, false, p, l, e);
    }

    // 竞价列表
    public void bidList(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_BID_LIST, false, p, l, e);
    }

    // 竞价详情
    public void bidDetail(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_BID_DETAIL, false, p, l, e);
    }

    // 报价
    public void bidQuote(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_BID_QUOTE, false, p, l, e);
    }

    // 联系人列表
    public void relationList(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_LIST, false, p, l, e);
    }

    // 联系人详情
    public void relationShow(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_SHOW, false, p, l, e);
    }

    // 同意合作
    public void relationAgree(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_AGREE, false, p, l, e);
    }

    // 拒绝合作
    public void relationReject(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_REJECT, false, p, l, e);
    }

    // 删除申请
    public void relationApplyCancel(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_APPLY_CANCEL, false, p, l, e);
    }

    // 取消合作
    public void relationCancel(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_CANCEL, false, p, l, e);
    }

    // 收藏
    public void relationFavourite(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_FAVOURITE, false, p, l, e);
    }

    // 关注
    public void relationAttention(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_ATTENTION, false, p, l, e);
    }

    // 屏蔽消息
    public void isShieldMessage(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_SHIELD, false, p, l, e);
    }

    // 发送消息
    public void sendMessage(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_SEND_MESSAGE, false, p, l, e);
    }

    // 消息列表
    public void getMessageList(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_MESSAGE_LIST, false, p, l, e);
    }

    // 推荐联系人
    public void getContactRecommend(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_RELATION_RECOMMEND, false, p, l, e);
    }

    // 车队车辆统计
    public void getOwnTrucks(Map<String, String> p, Response.Listener<String> l, Response.ErrorListener e) {
        post(Urls.METHOD_TRUCK_TEAM, false, p, l, e);
    }
}
