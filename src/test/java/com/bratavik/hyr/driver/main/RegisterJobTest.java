/*
 * Walks through registration from the login screen. It opens RegisterActivity, has the stub server
 * issue an SMS code for a new phone, registers with that code, a password and the driver's
 * details, then logs in with that password in password mode. It reuses the type and started
 * helpers from LoginJobTest.
 */
package com.bratavik.hyr.driver.main;

import static com.bratavik.hyr.driver.main.LoginJobTest.started;
import static com.bratavik.hyr.driver.main.LoginJobTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.main.ui.LoginActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.main.ui.RegisterActivity;
import com.bratavik.hyr.stub.StubApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// 注册：从登录页进入注册，用短信验证码注册新号码，之后该号码能登录
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class RegisterJobTest {

    private static final String PHONE = "13900139000";

    @Test
    public void registerNewPhoneThenLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        Intent i = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, i).setup().get();

        type(reg, R.id.et_phone_number, PHONE);
        reg.findViewById(R.id.btn_verify_code).performClick();
        // The stub server holds a code for this phone only after it has received the code request,
        // so this waits for it.
        assertTrue(StubApplication.settle(() -> StubApplication.api.captcha(PHONE) != null, 10000));
        type(reg, R.id.et_verify_code, StubApplication.api.captcha(PHONE));
        type(reg, R.id.et_password, "654321");
        type(reg, R.id.et_realname, "李四");
        type(reg, R.id.et_carnum, "沪B54321");
        reg.findViewById(R.id.btn_register).performClick();
        // The register screen finishes once registration succeeds, and the toast sends the user
        // back to log in.
        assertTrue(StubApplication.settle(reg::isFinishing, 10000));
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());

        // 回到登录页，用新号码和密码登录
        login.findViewById(R.id.tv_other_login).performClick();
        type(login, R.id.et_phone_number, PHONE);
        type(login, R.id.et_verify_code, "654321");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        // The current driver carries the real name entered at registration, so the login used the
        // new account.
        assertEquals("李四", StubApplication.api.currentDriver().get("realname").getAsString());
    }
}
