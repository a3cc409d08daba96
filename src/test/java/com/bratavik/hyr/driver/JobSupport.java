/*
 * Provides a reusable login step. It sends a password login for a fixed phone and password through
 * DataSync and waits for the reply. It then saves the reply's data both to preferences and to the
 * application, so later screens find a signed-in user.
 */
package com.bratavik.hyr.driver;

import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.stub.StubApplication;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import static org.junit.Assert.assertNotNull;

/** Shared steps of the job tests (run with @Config(application = StubApplication.class)). */
public class JobSupport {
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";

    /** Signs the seed driver in with a password and keeps the user the way LoginActivity does. */
    public static User signIn() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", PHONE);
        params.put("password", PASSWORD);
        params.put("phone", "");
        params.put("captcha", "");
        params.put("mode", "1");
        final String[] reply = new String[1];
        // The error listener does nothing, so a failed login shows only as a null reply once
        // settle times out, which assertNotNull then reports.
        new DataSync(HyrApplication.hyrApplication).userLogin(params, r -> reply[0] = r, e -> { });
        StubApplication.settle(() -> reply[0] != null, 10000);
        assertNotNull("no login reply", reply[0]);
        String data = new JSONObject(reply[0]).getString("data");
        // The raw data JSON is stored under key_user_json, and the same text is parsed into the
        // User passed to setUser, so both copies match.
        PrefUtils.saveStringPreferences(HyrApplication.hyrApplication, "hyr_driver", "key_user_json", data);
        User user = new Gson().fromJson(data, User.class);
        HyrApplication.hyrApplication.setUser(user);
        return user;
    }
}
