/*
 * Launch screen that opens MainActivity when the application holds a current user and
 * LoginActivity otherwise. It finishes itself so Back does not return to it.
 */
package com.bratavik.hyr.driver.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bratavik.hyr.driver.HyrApplication;

/**
 * 启动页：已登录进入主界面，否则进入登录界面
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (HyrApplication.hyrApplication.getCurrentUser() != null) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
