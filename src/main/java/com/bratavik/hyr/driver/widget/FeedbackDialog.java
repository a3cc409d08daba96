/*
 * Builds the feedback dialog around a host activity. create() only constructs the dialog and wires
 * its buttons, so the caller must show it. OK checks for non-empty text and calls send, which
 * posts the text under "contents". The dialog closes only on a zero result code, so rejected or
 * failed feedback keeps the typed text.
 */
package com.bratavik.hyr.driver.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.utils.RequestUtils;
import com.bratavik.hyr.driver.common.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈对话框
 */
public class FeedbackDialog {

    private Activity mActivity;

    public FeedbackDialog(Activity activity) {
        mActivity = activity;
    }

    public Dialog create() {
        final Dialog dialog = new Dialog(mActivity);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_feedback);
        final EditText etContents = (EditText) dialog.findViewById(R.id.et_feedback);
        dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contents = etContents.getText().toString().trim();
                // The text was trimmed, so whitespace-only input is also rejected.
                if (TextUtils.isEmpty(contents)) {
                    ToastUtils.show(mActivity, "请输入反馈内容");
                    return;
                }
                send(dialog, contents);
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

    private void send(final Dialog dialog, String contents) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Dismissed only on success; a server error leaves the dialog and its text in
                    // place.
                    if (json.getInt("code") == 0) {
                        ToastUtils.show(mActivity, "感谢您的反馈！");
                        dialog.dismiss();
                    } else {
                        ToastUtils.show(mActivity, json.getString("message"));
                    }
                } catch (Exception e) {
                    // Parse failures are only logged and show no toast.
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                ToastUtils.show(mActivity, R.string.error_net_failed);
            }
        };
        Map<String, String> params = new HashMap<String, String>();
        params.put("contents", contents);
        // There is no progress indicator, so each tap on OK sends another request.
        RequestUtils.createRequest(mActivity, Urls.getMopHostUrl(), Urls.METHOD_FEEDBACK, false, params, true,
                listener, errorListener);
    }
}
