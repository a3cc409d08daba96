/*
 * Hands out one cached DbUtils per database name. The system type always opens "hyr2.0_sys". The
 * user type opens a database named after the logged-in phone, or "hyr2.0_user" when nobody is
 * logged in. Any dbType other than DB_TYPE_USER opens the system database.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.main.entity.User;

import java.util.HashMap;
import java.util.Map;

public class DbHelper {

    public static final short DB_TYPE_SYS = 0;  // 系统库：字典、省、市
    public static final short DB_TYPE_USER = 1; // 用户库：任务、图片、竞价、联系人、聊天

    /**
     * Keyed by database name, so a user database opened once is reused until the application
     * instance changes.
     */
    private static final Map<String, DbUtils> sDbs = new HashMap<String, DbUtils>();
    private static Context sContext;

    public static synchronized DbUtils getDbUtils(short dbType) {
        String name = "hyr2.0_sys";
        if (dbType == DB_TYPE_USER) {
            // 每个登录手机号一个库，换号登录不串数据
            User user = HyrApplication.hyrApplication.getCurrentUser();
            // For example a user whose phone is P gets "hyr2.0_user_P".
            name = user == null ? "hyr2.0_user" : "hyr2.0_user_" + user.getPhone();
        }
        if (sContext != HyrApplication.hyrApplication) { // 应用重新创建时重新打开
            sDbs.clear();
            sContext = HyrApplication.hyrApplication;
        }
        DbUtils db = sDbs.get(name);
        if (db == null) {
            db = DbUtils.create(HyrApplication.hyrApplication, name);
            sDbs.put(name, db);
        }
        return db;
    }
}
