/*
 * Downloads the province and city dictionary from the server and caches it in the system database.
 * syncCityDict sends the last stored updatetime so that the request can be incremental. Its
 * listener walks the nested JSON (area, then province, then city), builds Province and City
 * objects, and hands them to storeCities. It then records the outcome in the "hyr_driver"
 * preferences: key_sys_city_sync becomes 1 on success and -1 on any failure. getCityById reads a
 * cached city back by its id.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.entity.Province;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p/>
 * 类说明: 城市字典相关
 */
public class CitySyncHelper {

    public static final String CITY_TYPE_STANDARD = "1";
    /**
     * Type value stamped on every City that syncCityDict parses.
     */
    public static final String CITY_TYPE_BRATAVIK = "2";

    /**
     * <p>说明: 请求数据字典（省市字典数据） ，缓存到数据库</p>
     *
     * @param context the context.
     */
    public static void syncCityDict(final Context context) {
        // Runs when the response arrives; any exception thrown inside is caught at the end and
        // marks the city sync as -1.
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override public void onResponse(final String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    // Only code 0 is processed; any other code leaves both preferences unchanged.
                    if (code == 0) {    // 正常获取到数据字典数据

                        String dataStr = json.getString("data");

                        // The "data" field can come back empty, "[]" or "null", and getJSONObject
                        // would throw on those forms, so they are screened out first.
                        if (!TextUtils.isEmpty(dataStr) && !"[]".equals(dataStr) && !"null".equals(dataStr)) {// 存在数据

                            JSONObject data = json.getJSONObject("data");

                            // Read before parsing but saved last, so a failure while parsing or
                            // storing keeps the previous updatetime for the next request.
                            String updateTime = data.getString("updatetime");

                            List<Province> provinceList = new ArrayList<>();
                            List<City> cityList = new ArrayList<>();
                            // 省市数据
                            String resultStr = data.getString("result");

                            if (!TextUtils.isEmpty(resultStr) && !"[]".equals(resultStr) && !"null".equals(resultStr)) {// 存在数据

                                JSONObject result = data.getJSONObject("result");
                                // 遍历所有：东北、华南等。
                                Iterator<String> aKeys = result.keys();
                                // Example: result
                                // {"A":{"P":{"name":..,"abbreviation":..,"xnum":..,"cityList":{"C":{"name":..,"xnum":..}}}}}
                                // yields Province P with area code A and City C linked to P.
                                while (aKeys.hasNext()) {
                                    String areacode = aKeys.next();

                                    // 东北、华南下的所有省级数据
                                    JSONObject area = result.getJSONObject(areacode);
                                    Iterator<String> pKeys = area.keys();
                                    while (pKeys.hasNext()) {
                                        String pId = pKeys.next();
                                        // 一个省
                                        JSONObject pJson = area.getJSONObject(pId);

                                        // The province id is the inner JSON key, and its area code
                                        // is the outer key it was found under.
                                        Province province = new Province(pId, areacode, pJson.getString("name"));
                                        province.setAbbreviation(pJson.getString("abbreviation"));
                                        province.setXnum(pJson.getString("xnum"));
                                        provinceList.add(province);

                                        // 该省下所有市
                                        JSONObject citysJson = pJson.getJSONObject("cityList");
                                        Iterator<String> cKeys = citysJson.keys();
                                        while (cKeys.hasNext()) {
                                            String cId = cKeys.next();
                                            // 一个市
                                            JSONObject cJson = citysJson.getJSONObject(cId);
                                            // Each city keeps a reference to the Province object
                                            // it was parsed under.
                                            City city = new City(cId, CITY_TYPE_BRATAVIK, cJson.getString("name"), cJson.getString("xnum"), province);
                                            cityList.add(city);
                                        }

                                    }

                                }
                                // 存储省市数据到数据库
                                storeCities(context, provinceList, cityList);
                                // Reached only if storeCities returned without throwing.
                                PrefUtils.saveIntPreferences(context, "hyr_driver", "key_sys_city_sync", 1);
                            }
                            // 省市数据存好后再存updatetime到本地，出错时下次仍从旧时间同步
                            PrefUtils.saveStringPreferences(context, "hyr_driver", "key_sys_dict_city_updatetime", updateTime);

                        }

                    }
                } catch (Exception e) {
                    // Catches both JSON errors and the DbException from storeCities; the
                    // updatetime preference is not written in that case.
                    PrefUtils.saveIntPreferences(context, "hyr_driver", "key_sys_city_sync", -1);
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure sets the same -1 flag as a parsing failure.
                PrefUtils.saveIntPreferences(context, "hyr_driver", "key_sys_city_sync", -1);
                error.printStackTrace();
            }
        };

        // 获取本地数据字典省市更新时间，没有则为空字符串
        Map<String, String> params = new HashMap<>();
        // On the first sync nothing is stored yet, so an empty string is sent.
        params.put("updatetime", PrefUtils.getStringPreference(context, "hyr_driver", "key_sys_dict_city_updatetime", ""));

        RequestUtils
                .createRequest(context, Urls.getMopHostUrl(), Urls.METHOD_SYNC_CITY_LIST, true, params, true, listener, errListener);

    }

    /**
     * Adds a "全国" province with id "0" to the caller's list, so the list passed in is modified.
     * Provinces are written before the cities that reference them.
     */
    private static void storeCities(Context context, List<Province> provinces, List<City> cities) throws DbException {

        DbUtils dbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);

        // 增加 ”全国“ 至数据库
        Province allCities = new Province("0", "0", "全国");
        allCities.setXnum("0");
        provinces.add(allCities);

        // Enables transactions on the shared system DbUtils before the bulk writes.
        dbHelper.configAllowTransaction(true);
        dbHelper.saveOrUpdateAll(provinces);
        dbHelper.saveOrUpdateAll(cities);
    }

    /**
     * <p>说明: 根据城市id获取城市信息</p>
     *
     * @param cityId 城市id
     */
    public static City getCityById(String cityType, String cityId) {
        // Looks up the city by id alone and returns null when no row matches or the query throws
        // DbException.
        City city = null;

        DbUtils dbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
        try {
            city = dbHelper.findById(City.class, cityId);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return city;
    }

}
