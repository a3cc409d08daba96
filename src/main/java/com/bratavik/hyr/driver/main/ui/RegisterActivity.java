/*
 * Registration screen with two server calls. The verification-code button sends only the phone,
 * through DataSync. The register button collects five trimmed fields and posts them through
 * RequestUtils. Both calls report to an instance of the inner Listener, whose flag decides the
 * success message and whether the screen closes, and both share mErrorListener. The progress
 * dialog is shown only for registration, but every callback dismisses it.
 */
package com.bratavik.hyr.driver.main.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.RequestUtils;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.widget.ProDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册：手机号 + 短信验证码 + 密码、姓名、车牌号
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    private Context mContext;
    private EditText mEtPhone, mEtCaptcha, mEtPassword, mEtRealname, mEtCarnum;
    private ProDialog mProDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mContext = this;
        mProDialog = new ProDialog(mContext, "正在注册...");
        mEtPhone = (EditText) findViewById(R.id.et_phone_number);
        mEtCaptcha = (EditText) findViewById(R.id.et_verify_code);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mEtRealname = (EditText) findViewById(R.id.et_realname);
        mEtCarnum = (EditText) findViewById(R.id.et_carnum);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.btn_verify_code).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read once before branching, so both buttons use the same trimmed phone; the back button
        // ignores it.
        String phone = mEtPhone.getText().toString().trim();
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.btn_verify_code) {
            // Only emptiness is checked here, so any non-blank text is sent as the phone.
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.show(mContext, R.string.login_phone_number_invalid_tip);
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", phone);
            params.put("type", "2");
            new DataSync(mContext).captchaCreate(params, new Listener(false), mErrorListener);
        } else if (v.getId() == R.id.btn_register) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", phone);
            params.put("captcha", mEtCaptcha.getText().toString().trim());
            params.put("password", mEtPassword.getText().toString().trim());
            params.put("realname", mEtRealname.getText().toString().trim());
            params.put("carnum", mEtCarnum.getText().toString().trim());
            // The values were trimmed, so a field holding only spaces also counts as empty, and
            // one empty field among the five blocks the request.
            if (params.containsValue("")) {
                ToastUtils.show(mContext, "请填写完整的注册信息");
                return;
            }
            // Shown before the request so that the callbacks, which always dismiss it, have
            // something to close.
            mProDialog.show();
            RequestUtils.createRequest(mContext, Urls.getMopHostUrl(), Urls.METHOD_USER_CREATE, true, params, true,
                    new Listener(true), mErrorListener);
        }
    }

    // 验证码(register=false)或注册(register=true)的回调
    private class Listener implements Response.Listener<String> {
        /**
         * Fixed at construction; new Listener(true) is used for registration and new
         * Listener(false) for the code request.
         */
        private boolean register;

        Listener(boolean register) {
            this.register = register;
        }

        @Override
        public void onResponse(String response) {
            // Dismissed before parsing so the dialog closes on every outcome, including a
            // malformed reply.
            mProDialog.dismiss();
            try {
                JSONObject json = new JSONObject(response);
                // A non-zero code shows the server's message and leaves the screen open. A reply
                // that is not JSON or lacks "code" throws, and falls into the catch below.
                if (json.getInt("code") != 0) {
                    ToastUtils.show(mContext, json.getString("message"));
                } else if (register) {
                    ToastUtils.show(mContext, "注册成功，请登录");
                    // Closes the screen so the user returns to the activity that launched it.
                    finish();
                } else {
                    ToastUtils.show(mContext, "验证码已发送");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(mContext, R.string.error_net_failed);
            }
        }
    }

    /**
     * Covers transport failures for both requests, which get the no-network toast instead of the
     * parse-failure one.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mProDialog.dismiss();
            ToastUtils.show(mContext, R.string.tip_no_net);
            error.printStackTrace();
        }
    };
}
