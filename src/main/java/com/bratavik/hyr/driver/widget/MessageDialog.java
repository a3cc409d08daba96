/*
 * Shows a message in a title-less dialog built from the dialog_message layout, with the caller's
 * listeners on its OK and cancel buttons. Neither button dismisses the dialog by itself, so the
 * listeners must do that.
 */
package com.bratavik.hyr.driver.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;

/**
 * 提示对话框：确定，showCancel为true时还有取消
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context, String message, boolean showCancel, View.OnClickListener ok,
            View.OnClickListener cancel) {
        super(context);
        // Must come before setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        findViewById(R.id.btn_dialog_ok).setOnClickListener(ok);
        View btnCancel = findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(cancel);
        btnCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }
}
