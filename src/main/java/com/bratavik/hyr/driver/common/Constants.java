package com.bratavik.hyr.driver.common;

import android.os.Environment;

public class Constants {

    // 未取得用户 id 时用的 app_key（与退出登录时上传的 appkey 相同）
    public static final String DEAD_APP_KEY = "FE8218CFA38C61E260A855638591CE51";

    // 拍照图片目录，以 "/" 结尾
    public static final String PATH_HYR_PICTURE = Environment.getExternalStorageDirectory() + "/hyr/picture/";

    // 合作关系状态
    public static final String RELATION_STATUS_NO_COOPERATION = "0"; // 未合作
    public static final String RELATION_STATUS_APPLYING = "1"; // 申请中
    public static final String RELATION_STATUS_NEW_COOPERATION = "2"; // 待我同意
    public static final String RELATION_STATUS_COOPERATED = "3"; // 已合作
}
