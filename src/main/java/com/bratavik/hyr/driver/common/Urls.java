/*
 * Gathers the server addresses and remote method names that the app hands to its request helper.
 * Callers combine a host with a METHOD_ constant, as BidTaskActivity does with getMopHostUrl() and
 * METHOD_BID_TASK. The main host is read from preferences so it can change at runtime, while the
 * method names stay fixed.
 */
package com.bratavik.hyr.driver.common;

import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.common.utils.PrefUtils;

public class Urls
{
    /**
     * Used as the host only when the "key_app_requesturl" preference in "hyr_driver" has no value.
     */
    public static final String BASE_HYR_MOBILE_URL = "https://staging.backend.example/api.php";
    
    /**
     * Reads the preference on every call without caching it, so a newly stored host takes effect
     * on the next request.
     */
    public static final String getMopHostUrl()
    {
        return PrefUtils.getStringPreference(HyrApplication.getApplication()
                .getApplicationContext(), "hyr_driver", "key_app_requesturl", BASE_HYR_MOBILE_URL);
    }
    
    // user
    public static final String METHOD_USER_LOGIN = "hyr.mobile.userLogin";
    
    public static final String METHOD_CAPTCHA_CREATE = "hyr.mobile.captchaCreate";
    
    public static final String METHOD_USER_CREATE = "hyr.mobile.userCreate";
    
    public static final String METHOD_USER_EDIT = "hyr.mobile.userDoEditPersonalProfile";
    
    // task
    public static final String METHOD_TASK_LIST = "hyr.mobile.taskList";
    
    public static final String METHOD_TASK_SHOW = "hyr.mobile.taskShow";
    
    public static final String METHOD_TASK_FINISH = "hyr.mobile.taskDriverFinish";
    
    public static final String METHOD_TASK_CREATE = "hyr.mobile.taskSave";

    public static final String METHOD_TASK_LOAD = "hyr.mobile.getTaskLoadingTime";

    // 报价接口
    public static final String METHOD_BID_QUOTE = "hyr.mobile.exchangeQuoteCreate";
    
    public static final String METHOD_BID_HISTORY = "hyr.mobile.exchangeQuoteList";
    
    public static final String METHOD_BID_LIST = "hyr.mobile.exchangeList";
    
    public static final String METHOD_BID_DETAIL = "hyr.mobile.exchangeShow";
    
    /**
     * Holds the same method string as METHOD_TASK_LIST, so both lists call one remote method.
     * BidTaskActivity narrows the results to one bid by sending exchange_id.
     */
    public static final String METHOD_BID_TASK = "hyr.mobile.taskList";

    
    // truck
    public static final String METHOD_TRUCK_LIST = "hyr.mobile.truckList";
    
    public static final String METHOD_TRUCK_DETAIL = "hyr.mobile.truckShow";
    
    public static final String METHOD_TRUCK_SAVE = "hyr.mobile.truckSave";
    
    public static final String METHOD_TRUCK_DELETE = "hyr.mobile.truckRemove";
    
    public static final String METHOD_TRUCK_TRACK = "hyr.mobile.locationGetTrack";
    
    public static final String METHOD_TRUCK_TEAM = "hyr.mobile.truckCountByTeam";
    
    public static final String METHOD_TRUCK_JOIN = "hyr.mobile.truckJoinTeam";
    
    public static final String METHOD_TRUCK_AUTH = "hyr.mobile.truckAuth";
    
    public static final String METHOD_TRUCK_FAVOURITE = "hyr.mobile.truckFavourite";
    
    // upgrade
    public static final String METHOD_GET_UPGRADE_BY_ID = "mop.applicationinfo.getUpgradeByID";
    
    public static final String METHOD_GET_CONFIG_BY_ID = "mop.applicationinfo.getConfigByID";
    
    // 错误日志上传
    public static final String METHOD_ERRORLOG_UPLOAD = "mop.errorlog.uploaderrorlog";
    
    // 同步客户端本地日志保存状态
    public static final String METHOD_LOGSTATUS = "mop.userlog.receiveLogStatus";
    
    public static final String METHOD_SYNC_CITY_LIST = "hyr.mobile.cityList";
    
    public static final String METHOD_SYNC_DICT_LIST = "hyr.mobile.sysDictList";
    
    /**
     * Names the upload method for task images. METHOD_TASK_IMAGE below names a separate method for
     * task images.
     */
    public static final String METHOD_TASK_IMAGE_UPLOAD = "hyr.mobile.taskUploadImageWithWatermark";

    public static final String METHOD_TASK_IMAGE = "hyr.mobile.taskImages";
    
    public static final String METHOD_FEEDBACK = "hyr.mobile.feedbackCreate";
    
    /**
     * Unlike getMopHostUrl, this host is a fixed constant with no preference override.
     */
    public static final String BASE_MOP_URL = "http://gateway.backend.example/rest/service.php";

    /**
     * Ends in "orgcode=", so callers are expected to append the organization code to build the
     * full address.
     */
    public static final String URL_CAPTURE_IMG = "http://cards.portal.example/card/driver.html?orgcode=";


    //消息中心（生意动态）消息发送
    public static final String METHOD_MESSAGE_CREATE = "hyr.mobile.messageCreate";

    //消息中心新消息接收
    public static final String METHOD_MESSAGE_FROM_ORG_LIST = "hyr.mobile.messageFromOrgList";

    //业务员消息列表
    public static final String METHOD_RELATION_MESSAGE_LIST = "hyr.mobile.imessageListFromOrg";

    //业务员申请列表
    public static final String METHOD_RELATION_LIST = "hyr.mobile.relationList";

    //业务员显示
    public static final String METHOD_RELATION_SHOW = "hyr.mobile.relationShow";

    //业务员申请
    public static final String METHOD_RELATION_APPLY = "hyr.mobile.relationApply";

    //业务员删除申请记录
    public static final String METHOD_RELATION_APPLY_CANCEL = "hyr.mobile.relationApplyCancel";

    //业务员撤消
    public static final String METHOD_RELATION_CANCEL = "hyr.mobile.relationCancel";

    //业务员确认
    public static final String METHOD_RELATION_AGREE = "hyr.mobile.relationDriverAgree";

    //业务员拒绝
    public static final String METHOD_RELATION_REJECT = "hyr.mobile.relationReject";

    //业务员屏蔽
    public static final String METHOD_RELATION_SHIELD = "hyr.mobile.relationPushStatus";

    //发送消息给运力
    public static final String METHOD_RELATION_SEND_MESSAGE = "hyr.mobile.imessageSendToOrg";

    //推荐业务员列表
    public static final String METHOD_RELATION_RECOMMEND = "hyr.mobile.getGuessLikeRelation";

    //业务员收藏
    public static final String METHOD_RELATION_FAVOURITE = "hyr.mobile.relationFavourite";

    //业务员关注
    public static final String METHOD_RELATION_ATTENTION = "hyr.mobile.relationTruckAttention";



    //推送设备注册
    public static final String METHOD_PUSH_REGISTER =  "hyr.mobile.pushDeviceTokenRegister";

    //推送设备注销
    public static final String METHOD_PUSH_CANCEL = "hyr.mobile.pushDeviceTokenCancel";

}
