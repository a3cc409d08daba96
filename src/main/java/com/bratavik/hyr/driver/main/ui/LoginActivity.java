/*
 * Handles driver sign-in in one of two modes, by SMS verification code or by username and
 * password, with tv_other_login switching the labels, hints and input types between them. Asking
 * for a code validates the phone number, starts a 60-second button countdown, registers an
 * SMSObserver on the SMS content URI and sends the code request through DataSync. When the
 * observer reports a message through mHandler, the code is pulled from its body, typed into the
 * field and login is sent with no tap needed. A successful login stores the user JSON and phone
 * details in the "hyr_driver" preferences, sets the application user, stops SMS watching and the
 * countdown, and opens MainActivity.
 */
package com.bratavik.hyr.driver.main.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.util.PackageInfoUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.driver.service.sms.MessageConstant;
import com.bratavik.hyr.driver.service.sms.MessageItem;
import com.bratavik.hyr.driver.service.sms.SMSObserver;
import com.bratavik.hyr.driver.widget.ProDialog;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons, and onClick picks the action by view id.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    /**
     * 普通登录模式
     */
    private static final String LOGIN_MODE_NORMAL = "1";
    /**
     * 验证码登录模式
     */
    private static final String LOGIN_MODE_CAPTCHA = "2";

    
    private Context mContext;

    private TextView mTvVersionName;

    // 电话号码提示TextView
    private TextView mTvPhoneTip;

    // 验证码提示TextView
    private TextView mTvVerifyCodeTip;

    // 电话号输入框
    private EditText mEtPhoneNumber;

    // 验证码输入框
    private EditText mEtVerifyCode;

    // 获取验证码按钮
    private Button mBtnVerifyCode;

    // 登录按钮
    private Button mBtnLogin;

    // 注册Button
    private TextView mTvRegister;

    // 其他登录（验证码登录、普通登录切换）
    private TextView mTvOtherLogin;

    /**
     * Starts in captcha mode; the value is also sent to the server as the "mode" parameter ("1" or
     * "2"), and switchLoginMode flips it.
     */
    private String mLoginMode = LOGIN_MODE_CAPTCHA;

    /**
     * Stays null until the first code request calls startCount; resetCount runs only from
     * captchaCreate callbacks, which come after startCount, so it is set by then.
     */
    private TimeCount mTimeCount = null;

    /**
     * Back-press state: 1 means armed, 2 means a first press happened within the last two seconds;
     * volatile because the Timer thread writes it back to 1.
     */
    private volatile int backPress = 0;

    /**
     * Created lazily on the first code request and set back to null each time it is unregistered,
     * so the null check doubles as a "currently registered" flag.
     */
    private SMSObserver mSmsObserver;

    /**
     * One dialog reused for every request; only its message changes through setMsg before it is
     * shown.
     */
    private ProDialog mProDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = this;
        
        // Sets the first-login flag to true each time this screen is created.
        PrefUtils.saveBooleanPreferences(mContext, "hyr_driver", "key_first_login", true);

        mProDialog = new ProDialog(mContext, getString(R.string.login_getting_verify_code));
        
        // Arms the double-press exit before the first back press.
        backPress = 1;

        mTvVersionName = (TextView) findViewById(R.id.tv_version_name);
        mTvPhoneTip = (TextView) findViewById(R.id.tv_phone_tip);
        mTvVerifyCodeTip = (TextView) findViewById(R.id.tv_verify_code_tip);
        mEtPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        mEtVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        mBtnVerifyCode = (Button) findViewById(R.id.btn_verify_code);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mTvRegister = (TextView) findViewById(R.id.tv_register);
        mTvOtherLogin = (TextView) findViewById(R.id.tv_other_login);

        mBtnVerifyCode.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mTvRegister.setOnClickListener(this);
        mTvOtherLogin.setOnClickListener(this);

        mTvVersionName.setText(PackageInfoUtils.getVersionName(mContext));

        // Keeps the latest text from onTextChanged so afterTextChanged can check its length.
        mEtPhoneNumber.addTextChangedListener(new TextWatcher() {
            private CharSequence content = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                content = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An 11-character entry is a complete mobile number, so in captcha mode the
                // keyboard closes to reveal the code button; in normal mode the field holds a
                // username and the keyboard stays open.
                if (content != null && content.length() == 11) {
                    // 只有在验证码登录模式下才隐藏虚拟键盘
                    if (LOGIN_MODE_CAPTCHA.equals(mLoginMode)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEtPhoneNumber.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-arms the exit gesture when returning, so a press left over from before the screen
        // left the foreground does not exit at once.
        backPress = 1;
        MobclickAgent.onPageStart("LoginActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("LoginActivity");
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onBackPressed() {
        // The first press moves the state to 2 and schedules a reset to 1 after 2000 ms; a second
        // press while it is still 2 sends the task to the background without finishing the
        // activity. Example: presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s only
        // re-arm.
        if (backPress == 1) {
            backPress++;
            // A new Timer per first press, cancelled from inside its own task once the reset has
            // run.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    backPress = 1;
                    timer.cancel();
                }
            };
            // 两秒内再按返回键才退出
            timer.schedule(task, 2 * 1000);
        } else if (backPress == 2) {
            // 移到后台，不结束Activity
            moveTaskToBack(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_verify_code) { // 获取验证码
            MobclickAgent.onEvent(mContext, "get_verify_code");
            String phoneNumber = mEtPhoneNumber.getText().toString().trim();
            
            // The number is checked before any network use; an invalid number only shows a toast
            // and starts no countdown.
            if (phoneNumValid(phoneNumber)) {
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    // The same observer instance is reused while it exists, and it reports
                    // incoming SMS to mHandler.
                    if (mSmsObserver == null) {
                        mSmsObserver = new SMSObserver(mContext, getContentResolver(), mHandler);
                    }
                    // Registered before the request goes out, so a code SMS arriving quickly is
                    // still seen; the true flag also matches descendant URIs.
                    getContentResolver().registerContentObserver(MessageConstant.CONTENT_URI, true, mSmsObserver);

                    captchaCreate(phoneNumber);
                } else {
                    ToastUtils.show(mContext, R.string.tip_no_net);
                }
            } else {
                ToastUtils.show(mContext, R.string.login_phone_number_invalid_tip);
            }
        } else if (v.getId() == R.id.btn_login) { // 登录
            MobclickAgent.onEvent(mContext, "login");
            String phoneNumber = mEtPhoneNumber.getText().toString().trim();
            String authCode = mEtVerifyCode.getText().toString().trim();
            // Both fields must be non-empty in either mode, since they hold phone and code or
            // username and password.
            if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(authCode)) {
                ToastUtils.show(mContext, R.string.login_info_empty);
                return;
            }
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                mProDialog.setMsg(getString(R.string.logining));
                mProDialog.show();

                // The same two fields go into different parameters by mode: in normal mode they
                // are username and password, and phone and captcha are sent as empty strings;
                // captcha mode does the reverse.
                if (LOGIN_MODE_NORMAL.equals(mLoginMode)) {
                    userLogin(phoneNumber, authCode, "", "", LOGIN_MODE_NORMAL);
                } else if (LOGIN_MODE_CAPTCHA.equals(mLoginMode)) {
                    userLogin("", "", phoneNumber, authCode, LOGIN_MODE_CAPTCHA);
                }
            } else {
                ToastUtils.show(mContext, R.string.tip_no_net);
            }
        } else if (v.getId() == R.id.tv_register) { // 注册
            MobclickAgent.onEvent(mContext, "register");
            Intent intent = new Intent(mContext, RegisterActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_other_login) { // 其他方式登录
            switchLoginMode();
        }
    }

    /**
     * 切换登录模式
     */
    private void switchLoginMode() {
        // Each branch clears both fields so a phone number is never sent as a username or a code
        // as a password after switching.
        if (LOGIN_MODE_NORMAL.equals(mLoginMode)) {
            mLoginMode = LOGIN_MODE_CAPTCHA;
            mTvPhoneTip.setText(getString(R.string.login_phone_number_tip));
            mTvVerifyCodeTip.setText(getString(R.string.verify_code));
            mEtPhoneNumber.setHint(getString(R.string.input_phone_number));
            mEtVerifyCode.setHint(getString(R.string.input_verify_code));
            mEtPhoneNumber.setText("");
            mEtVerifyCode.setText("");
            mEtPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
            mEtVerifyCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            mBtnVerifyCode.setVisibility(View.VISIBLE);
        } else if (LOGIN_MODE_CAPTCHA.equals(mLoginMode)) {
            // Leaving captcha mode stops SMS watching, so a late code message cannot trigger an
            // automatic login in password mode.
            if (mSmsObserver != null) {
                getContentResolver().unregisterContentObserver(mSmsObserver);
                mSmsObserver = null;
            }
            mLoginMode = LOGIN_MODE_NORMAL;
            mTvPhoneTip.setText(getString(R.string.other_login_username));
            mTvVerifyCodeTip.setText(getString(R.string.other_login_password));
            mEtPhoneNumber.setHint(getString(R.string.other_login_username_hint));
            mEtVerifyCode.setHint(getString(R.string.other_login_password_hint));
            mEtPhoneNumber.setText("");
            mEtVerifyCode.setText("");
            // The password variation only takes effect together with TYPE_CLASS_TEXT, which is why
            // the two flags are combined.
            mEtPhoneNumber.setInputType(InputType.TYPE_CLASS_TEXT);
            mEtVerifyCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mBtnVerifyCode.setVisibility(View.GONE);
        }
    }

    /**
     * 60秒倒计时
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown runs out, SMS watching stops, so only a code arriving within the
            // 60 seconds is filled in automatically.
            if (mSmsObserver != null) {
                getContentResolver().unregisterContentObserver(mSmsObserver);
                mSmsObserver = null;
                
            }
            mBtnVerifyCode.setText(getString(R.string.login_again_get_auth_code));
            mBtnVerifyCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left by integer division; for example 45800 ms remaining shows
            // 45.
            mBtnVerifyCode.setText(String.format(getString(R.string.login_auth_code_second), millisUntilFinished / 1000));
        }
    }

    /**
     * 开启倒计时、设置获取验证码按钮为不可用状态
     */
    private void startCount() {
        mBtnVerifyCode.setEnabled(false);
        // 60000 ms total with a tick every 1000 ms, so the label updates about once a second until
        // onFinish enables the button again.
        mTimeCount = new TimeCount(60 * 1000, 1000);
        mTimeCount.start();
    }

    /**
     * 重置倒计时
     */
    private void resetCount() {
        // Undoes startCount when the code request fails, so the user can ask again at once instead
        // of waiting out the minute.
        mTimeCount.cancel();
        mBtnVerifyCode.setEnabled(true);
        mBtnVerifyCode.setText(R.string.login_get_auth_code);
    }

    /**
     * 判断手机号是否合法
     */
    private boolean phoneNumValid(String mobiles) {
        boolean flag = false;
        if (!TextUtils.isEmpty(mobiles)) {
            // Exactly 11 digits: a leading 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
            // Example: 13812345678 matches; 12812345678 fails on the second digit; a 10-digit
            // entry fails on length. Empty input skips the match and returns false.
            String telRegex = "^1[34578]{1}[0-9]{9}$";// 第1位为数字1，第2位为3、4、5、7、8中的一个，后面是九位0～9的数字。
            Pattern p = Pattern.compile(telRegex);
            Matcher m = p.matcher(mobiles);
            flag = m.matches();
        }
        return flag;
    }

    /**
     * 用户登录
     */
    private void userLogin(final String username, final String password, final String phone, final String captcha, final String mode) {
        // 请求成功
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v(TAG, response);
                mProDialog.dismiss();
                
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    // Code 0 means success; any other code shows the server's "message" text and
                    // leaves the user on this screen.
                    if (code == 0) {
                        // 保存当前登录手机号码
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Checks the current mode field rather than the mode argument, and stores
                        // the phone number only after a captcha login, since password logins send
                        // an empty phone.
                        if (LOGIN_MODE_CAPTCHA.equals(mLoginMode)) {
                            PrefUtils.saveStringPreferences(mContext, "hyr_driver", "phone_number", phone);
                            Log.v(TAG, phone);
                        }
                        // The SIM serial number is stored on every successful login, whichever
                        // mode was used.
                        PrefUtils.saveStringPreferences(mContext, "hyr_driver", "sim_serial_number", tm.getSimSerialNumber());

                        // 存入用户信息
                        String dataJson = responseJson.getString("data");
                        System.out.println("人：" + dataJson);
                        // The same JSON is parsed into the in-memory User and saved raw under
                        // key_user_json, so it can be rebuilt from preferences later.
                        User user = new Gson().fromJson(dataJson, User.class);
                        HyrApplication.hyrApplication.setUser(user);
                        PrefUtils.saveStringPreferences(mContext, "hyr_driver", "key_user_json", dataJson);

                        // 已登录：不再等验证码短信，免得短信到达时再自动登录一次
                        if (mSmsObserver != null) {
                            getContentResolver().unregisterContentObserver(mSmsObserver);
                            mSmsObserver = null;
                        }
                        if (mTimeCount != null) {
                            mTimeCount.cancel();
                        }
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so back from
                        // MainActivity does not return here.
                        finish();
                    } else {
                        ToastUtils.show(mContext, responseJson.getString("message"));
                    }
                } catch (Exception e) {
                    // Any parse failure, such as a missing "code", "data" or "message" key or a
                    // body that is not JSON, is reported as a network failure.
                    e.printStackTrace();
                    ToastUtils.show(mContext, R.string.error_net_failed);
                }
            }

        };
        // 请求失败
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors dismiss the progress dialog and show the no-network tip,
                // whatever the actual cause.
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.tip_no_net);
                error.printStackTrace();
            }
        };

        // All five keys are always sent, with empty strings for the fields the chosen mode does
        // not use.
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        params.put("phone", phone);
        params.put("captcha", captcha);
        params.put("mode", mode);
        new DataSync(mContext).userLogin(params, listener, errorListener);
    }

    /**
     * 生成并发送验证码
     */
    private void captchaCreate(final String phone) {
        // The countdown starts before the request, so the button is disabled at once and a double
        // tap cannot send two requests.
        startCount();
        // 请求成功
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v(TAG, response);
                mProDialog.dismiss();
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    // A non-zero code means no code was sent, so the countdown is reset to allow
                    // an immediate retry; on success the countdown keeps running.
                    if (code != 0) {
                        resetCount();
                        ToastUtils.show(mContext, responseJson.getString("message"));
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed is only logged, and the countdown keeps
                    // running.
                    e.printStackTrace();
                }
            }
        };
        // 请求失败
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.tip_no_net);
                // A failed request also resets the countdown, the same as a server-side refusal.
                resetCount();
                error.printStackTrace();
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        // 验证码类型
        params.put("type", 1 + "");
        new DataSync(mContext).captchaCreate(params, listener, errorListener);
    }

    /**
     * Created on the UI thread, so SMSObserver messages are handled where the views may be
     * changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SMSObserver.MSG_RECEIVED_SMS:
                // 收到验证码短信，自动填写并登录
                MessageItem sms = (MessageItem) msg.obj;
                // Fills the code field only when the body passes fillCode's checks; otherwise the
                // field keeps whatever it held before.
                fillCode(sms.getBody());
                // Unregistered after the first matching message, so a second SMS cannot start
                // another login.
                if (mSmsObserver != null) {
                    getContentResolver().unregisterContentObserver(mSmsObserver);
                    mSmsObserver = null;
                }
                // The login uses the field contents rather than the SMS body directly, so a body
                // that fillCode rejected leads to the empty-field toast when the code field is
                // blank.
                String phoneNumber = mEtPhoneNumber.getText().toString().trim();
                String authCode = mEtVerifyCode.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(authCode)) {
                    ToastUtils.show(mContext, R.string.login_info_empty);
                    return;
                }
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    mProDialog.setMsg(getString(R.string.logining));
                    // The dialog is not shown when the activity is already finishing, and show is
                    // wrapped in try/catch because showing a dialog without a live window throws.
                    if (!isFinishing()) {
                        try {
                            mProDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Always sent in captcha mode, the only mode in which the observer is
                    // registered.
                    userLogin("", "", phoneNumber, authCode, LOGIN_MODE_CAPTCHA);
                } else {
                    ToastUtils.show(mContext, R.string.tip_no_net);
                }
                break;
            }
        }
    };

    /**
     * 从短信中找出验证码并填写
     */
    private void fillCode(String body) {
        // Both marker strings from resources must appear; other messages are ignored and show no
        // error.
        if (body.contains(getString(R.string.sms_body_contain_authcode)) && body.contains(getString(R.string.sms_body_contain_company))) {
            try {
                // Takes the six characters right after the first colon. For example "text:482913
                // rest" gives "482913". A body with no colon, or fewer than six characters after
                // it, throws, which the catch turns into a format-error toast.
                String code = body.split(":")[1].substring(0, 6);
                mEtVerifyCode.setText(code);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(mContext, R.string.sms_body_format_error);
            }
        }
    }
}
