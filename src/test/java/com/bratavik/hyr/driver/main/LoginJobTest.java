/*
 * Drives the login screen against the stub server in two ways: login by SMS code, including
 * auto-fill from an arriving SMS, and password login after switching mode. The static helpers
 * type, text and started are also used by RegisterJobTest. The started helper polls the activity's
 * shadow until a started activity shows up, and each login is judged by that intent.
 */
package com.bratavik.hyr.driver.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.main.ui.LoginActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.service.sms.SMSObserverTest;
import com.bratavik.hyr.stub.StubApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// 登录：短信验证码登录（含短信自动填写）与切换后的密码登录
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class LoginJobTest {

    /**
     * The cast to TextView works for any subclass, so this also fills EditText fields by id.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the activity that a's server reply starts. */
    static Intent started(Activity a) throws Exception {
        Intent[] got = new Intent[1];
        // settle polls for up to 10000 ms. The lambda stores the intent as it goes because
        // getNextStartedActivity takes the intent off the queue, so a later call would not return
        // it again.
        StubApplication.settle(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
        // settle's own result is not checked, so this catches the case where nothing was started
        // within the wait.
        assertNotNull(got[0]);
        return got[0];
    }

    @Test
    public void smsCodeLogin() throws Exception {
        SMSObserverTest.inbox();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // This number has ten digits. The toast is asserted straight after the click with no wait,
        // so the check is made on the device before any server round trip.
        type(login, R.id.et_phone_number, "1380013800");
        login.findViewById(R.id.btn_verify_code).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_phone_number, JobSupport.PHONE);
        login.findViewById(R.id.btn_verify_code).performClick();
        // 服务端收到该号码的 captchaCreate 才会有验证码
        assertTrue(StubApplication.settle(() -> StubApplication.api.captcha(JobSupport.PHONE) != null, 10000));
        String code = StubApplication.api.captcha(JobSupport.PHONE);

        // Picks a code that cannot match the real one: if the server issued 000000 the test types
        // 111111, and otherwise it types 000000.
        type(login, R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(StubApplication.settle(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // 验证码短信到达：自动填写并登录
        SMSObserverTest.sms(1, "【货运人】您的验证码:" + code + "，5分钟内有效", 1000, 1);
        // notifyChange on the inbox URI triggers the observers registered for SMS content. They
        // read the message stored above, fill in the code and submit the login.
        login.getContentResolver().notifyChange(Uri.parse("content://sms/inbox/1"), null);
        Intent main = started(login);
        // The field holds the code taken from the SMS text, which shows the login came from
        // auto-fill and not from typing.
        assertEquals(code, text(login, R.id.et_verify_code));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The side menu has to be opened for its header views to be on screen, because isShown
        // checks that the whole view chain is visible.
        m.findViewById(R.id.left_slidingmenu).performClick();
        assertTrue(m.findViewById(R.id.tv_name).isShown());
        assertEquals("张建国", text(m, R.id.tv_name));
        assertEquals("苏A", text(m, R.id.tv_plate));
        assertEquals("苏A12345", text(m, R.id.tv_company_name));
        assertEquals(JobSupport.PHONE, text(m, R.id.tv_phone));
        assertEquals("安全准时，诚信运输", text(m, R.id.tv_sign));
    }

    @Test
    public void passwordLoginAfterSwitch() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_other_login).performClick();
        // After the switch the code button is gone, and et_verify_code takes the password instead.
        assertEquals(View.GONE, login.findViewById(R.id.btn_verify_code).getVisibility());
        type(login, R.id.et_phone_number, JobSupport.PHONE);
        type(login, R.id.et_verify_code, JobSupport.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        // The stub server's current driver shows which account the password login signed into.
        assertEquals(JobSupport.PHONE, StubApplication.api.currentDriver().get("phone").getAsString());
    }
}
