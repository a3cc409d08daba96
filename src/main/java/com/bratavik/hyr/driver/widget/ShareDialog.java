/*
 * Builds a dialog that shows a message, reusing the dialog_message layout with its OK button
 * relabelled as share. Share dismisses the dialog and hands the same text to the system chooser as
 * a plain-text ACTION_SEND, while cancel only dismisses. Each call to create returns a new dialog
 * that is not yet shown, so the caller must call show.
 */
package com.bratavik.hyr.driver.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;

/**
 * 分享对话框：显示分享内容，点击分享后交给系统的分享(ACTION_SEND)
 */
public class ShareDialog {

    private Activity mActivity;
    private String mMessage;

    public ShareDialog(Activity activity, String message) {
        mActivity = activity;
        mMessage = message;
    }

    public Dialog create() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message);
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(mMessage);
        Button btnShare = (Button) dialog.findViewById(R.id.btn_dialog_ok);
        btnShare.setText("分享");
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, mMessage);
                // The message goes in EXTRA_TEXT, and createChooser makes the system ask every
                // time instead of reusing a default app.
                mActivity.startActivity(Intent.createChooser(intent, "分享到"));
            }
        });
        dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
