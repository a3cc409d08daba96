/*
 * Confirmation dialog assembled by a nested Builder: the builder collects a message and up to two
 * button texts with listeners, then create inflates dialog_message and wires each button. The
 * dialog constructor is private, so the builder is the only way to get one. A button whose text
 * was never set is hidden. A button with text but no listener just dismisses the dialog, while a
 * given listener receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE and must dismiss it
 * itself.
 */
package com.bratavik.hyr.driver.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;

/**
 * 确认对话框
 */
public class CustomDialog extends Dialog {

    private CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String message;
        private String positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Dialog create() {
            // Builder values are read here, so setters called after create don't affect a dialog
            // that already exists.
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, or the platform throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_message);
            ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(message);
            setButton(dialog, R.id.btn_dialog_ok, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, R.id.btn_dialog_cancel, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void setButton(final Dialog dialog, int id, String text, final DialogInterface.OnClickListener listener,
                final int which) {
            Button button = (Button) dialog.findViewById(id);
            // Null means the setter wasn't called; an empty string still shows a blank button.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
