/*
 * Checks application start-up in two parts. SplashActivity finishes and routes to LoginActivity or
 * MainActivity depending on whether a user is saved. Start-up also stores the dictionary and city
 * lists in the system database, marks each with a preference flag, and skips both requests on a
 * later start. next builds a splash screen and returns the class name it started, and methods
 * lists the method of each call recorded by a stub server.
 */
package com.bratavik.hyr.driver.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.entity.DictModel;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.main.ui.LoginActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.main.ui.SplashActivity;
import com.bratavik.hyr.stub.ApiServer;
import com.bratavik.hyr.stub.StubApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// 启动：启动页按是否已保存用户分流；启动时同步字典与省市，只同步一次
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class StartJobTest {

    private static String next() {
        // Each call builds a new splash activity, so the route is decided again from the current
        // state.
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static List<String> methods(ApiServer api) {
        List<String> l = new ArrayList<>();
        for (ApiServer.Call c : api.calls()) l.add(c.method());
        return l;
    }

    @Test
    public void splashOpensLoginOrMainBySavedUser() throws Exception {
        assertEquals(LoginActivity.class.getName(), next());
        JobSupport.signIn();
        // Clearing only the in-memory user leaves the saved copy in place, and the splash must
        // still find it.
        HyrApplication.hyrApplication.setUser(null); // 只剩保存的用户，如重启后
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void startupStoresDictAndCitiesOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each sync flag reads -1 while absent and must reach 1 once its list is stored.
        assertTrue(StubApplication.settle(() -> PrefUtils.getIntPreference(app, "hyr_driver", "key_sys_dict_sync", -1) == 1
                && PrefUtils.getIntPreference(app, "hyr_driver", "key_sys_city_sync", -1) == 1, 10000));
        DbUtils sys = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
        // Dictionary rows are looked up by their code as the id.
        assertEquals("9.6", sys.findById(DictModel.class, "L096").getValue());
        assertEquals("厢式", sys.findById(DictModel.class, "2").getValue());
        City nj = sys.findById(City.class, "320100");
        assertEquals("南京", nj.getName());
        // The city record is linked to its own province record.
        assertEquals("江苏", nj.province.getName());
        ApiServer first = StubApplication.api;
        assertTrue(methods(first).containsAll(List.of("hyr.mobile.sysDictList", "hyr.mobile.cityList")));

        // 第二次启动：新的应用实例，同一份设置
        StubApplication second = new StubApplication();
        // Calls the application's non-public attach through reflection, passing the first
        // application's base context, so the second instance shares the same preferences and
        // database.
        ReflectionHelpers.callInstanceMethod(second, "attach",
                ClassParameter.from(Context.class, ((StubApplication) app).getBaseContext()));
        second.onCreate();
        // Creating the second application puts a different server object in StubApplication.api,
        // and the checks below read its calls only.
        assertNotSame(first, StubApplication.api);
        // Waits the full 1500 ms. Since both flags are already 1, neither sync request may show up
        // in that time.
        StubApplication.settle(() -> false, 1500);
        assertFalse(methods(StubApplication.api).contains("hyr.mobile.sysDictList"));
        assertFalse(methods(StubApplication.api).contains("hyr.mobile.cityList"));
    }
}
