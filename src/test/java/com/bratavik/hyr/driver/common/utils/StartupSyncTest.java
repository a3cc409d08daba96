/*
 * Serves canned dictionary and province/city JSON from a loopback server. The city reply is chosen
 * when the form body names the cityList method, and the dictionary reply otherwise. After both
 * sync helpers run, the first test reads the data back through DictSyncHelper, CitySyncHelper and
 * direct system-database queries, and checks the saved city update time. The second test drops one
 * province's abbreviation and expects nothing from that reply to be kept and the update time to
 * stay empty.
 */
package com.bratavik.hyr.driver.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.entity.DictModel;
import com.bratavik.hyr.driver.common.entity.Province;
import com.bratavik.hyr.stub.StubApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// 启动时的字典与省市同步把服务端返回的数据存进系统库
@RunWith(RobolectricTestRunner.class)
public class StartupSyncTest {

    /**
     * Entries are grouped under their type key: three types with 1, 2 and 1 entries, so
     * hyr_truck.length yields two rows and any id can be looked up directly.
     */
    private static final String DICT = "{\"code\":0,\"message\":\"\",\"data\":{"
            + "\"hyr_org.company_type\":[{\"id\":\"1599C7D84DCF6C383DFA3B006DB562A2\",\"setvalue\":\"专线\",\"updatetime\":\"2015-06-01 00:00:00\"}],"
            + "\"hyr_truck.length\":[{\"id\":\"L096\",\"setvalue\":\"9.6\",\"updatetime\":\"2015-06-01 00:00:00\"},"
            + "{\"id\":\"L130\",\"setvalue\":\"13\",\"updatetime\":\"2015-06-02 00:00:00\"}],"
            + "\"hyr_truck.carriagetype\":[{\"id\":\"2\",\"setvalue\":\"厢式\",\"updatetime\":\"2015-06-01 00:00:00\"}]}}";

    /**
     * Nesting is area code, then province id, then province fields with a cityList keyed by city
     * id. Under 32, 320200 is listed before 320100, but 320100 has the smaller xnum.
     */
    private static final String CITY = "{\"code\":0,\"message\":\"\",\"data\":{\"updatetime\":\"2015-06-01 00:00:00\",\"result\":{"
            + "\"3\":{\"32\":{\"name\":\"江苏\",\"abbreviation\":\"苏\",\"xnum\":\"1\",\"cityList\":{"
            + "\"320200\":{\"name\":\"无锡\",\"xnum\":\"2\"},\"320100\":{\"name\":\"南京\",\"xnum\":\"1\"}}}},"
            + "\"1\":{\"11\":{\"name\":\"北京\",\"abbreviation\":\"京\",\"xnum\":\"1\",\"cityList\":{\"110100\":{\"name\":\"北京\",\"xnum\":\"1\"}}}}}}}";

    /** A backend on loopback that answers each request with reply(body); the app's requests go to it. */
    static HttpServer serve(Context app, Function<String, String> reply) throws IOException {
        // Port 0 picks a free port; the URL saved below uses the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api.php", ex -> {
            byte[] out = reply.apply(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The request URL is saved before returning, so any request the app sends afterwards goes
        // to this server.
        PrefUtils.saveStringPreferences(app, "hyr_driver", "key_app_requesturl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php");
        return server;
    }

    @Test
    public void dictAndCitySyncStoreServerData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both syncs post to the same path, so the form body is what tells the two replies apart.
        HttpServer server = serve(app, body -> body.contains("method=hyr.mobile.cityList") ? CITY : DICT);
        try {
            DictSyncHelper.syncDictList(app);
            CitySyncHelper.syncCityDict(app);
            long end = System.currentTimeMillis() + 10000;
            // Polls until the last dictionary entry and a city from the second province are both
            // readable, or 10 s pass; the assertions below then run on the stored data.
            while ((DictSyncHelper.getDictById("L130") == null || CitySyncHelper.getCityById("2", "110100") == null)
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            server.stop(0);
        }

        assertEquals("9.6", DictSyncHelper.getDictById("L096").getValue());
        List<DictModel> lengths = DictSyncHelper.getDictByType("hyr_truck.length");
        assertEquals(2, lengths.size());
        assertEquals("厢式", DictSyncHelper.getDictByType("hyr_truck.carriagetype").get(0).getValue());
        assertEquals("专线", DictSyncHelper.getDictById("1599C7D84DCF6C383DFA3B006DB562A2").getValue());

        City wuxi = CitySyncHelper.getCityById("2", "320200");
        assertEquals("无锡", wuxi.getName());
        assertEquals("32", wuxi.province.getId());
        assertEquals("江苏", wuxi.province.getName());
        // 城市选择器按省 id 取城市，按 xnum 排序
        List<City> js = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS).findAll(Selector.from(City.class).where("pid", "=", 32).orderBy("xnum"));
        assertEquals("南京", js.get(0).getName());
        assertEquals(2, js.size());
        List<Province> area3 = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS).findAll(Selector.from(Province.class).where("areacode", "=", 3));
        assertEquals(1, area3.size());
        // No province with id "0" appears in CITY, yet the test expects one named 全国 in the system
        // database after the sync.
        assertEquals("全国", DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS).findById(Province.class, "0").getName());
        // The saved value equals data.updatetime from the city reply.
        assertEquals("2015-06-01 00:00:00", PrefUtils.getStringPreference(app, "hyr_driver", "key_sys_dict_city_updatetime", ""));
    }

    @Test
    public void citySyncThatCannotBeStoredKeepsNoUpdateTime() throws Exception {
        // 北京没有简称：省市存不进库，下次同步仍要从头取
        boolean[] served = new boolean[1];
        Context app = RuntimeEnvironment.getApplication();
        HttpServer server = serve(app, body -> {
            // The flag records that the request arrived, which ends the first settle.
            served[0] = true;
            return CITY.replace("\"abbreviation\":\"京\",", "");
        });
        try {
            CitySyncHelper.syncCityDict(app);
            StubApplication.settle(() -> served[0], 10000);
            // A condition that is never true gives the sync a further 500 ms after the reply was
            // served before the checks run.
            StubApplication.settle(() -> false, 500);
        } finally {
            server.stop(0);
        }
        assertNull(CitySyncHelper.getCityById("2", "110100"));
        // An empty string, the default, means no update time was saved for the failed sync.
        assertEquals("", PrefUtils.getStringPreference(app, "hyr_driver", "key_sys_dict_city_updatetime", ""));
    }
}
