/*
 * Title-less progress dialog whose message can be replaced while it is shown; outside taps don't
 * close it, though the back key still cancels it by default.
 */
package com.bratavik.hyr.driver.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;

/**
 * 带文字的加载进度对话框
 */
public class ProDialog extends Dialog {

    private TextView mTvMsg;

    public ProDialog(Context context, String msg) {
        super(context);
        // Must come before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);
        mTvMsg = (TextView) findViewById(R.id.tv_dialog_message);
        mTvMsg.setText(msg);
    }

    public void setMsg(String msg) {
        mTvMsg.setText(msg);
    }
}
