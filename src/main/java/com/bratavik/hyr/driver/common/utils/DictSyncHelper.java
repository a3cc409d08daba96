/*
 * Syncs generic dictionaries (goods type, company type, carriage type, truck length, sub-carriage
 * type) from the server into DictModel rows in the system database. Each row keeps the server's
 * set key as its type. syncDictList fetches all five keys and records its result in
 * key_sys_dict_sync: 1 on success, -1 on failure. syncDictListByType fetches a single key and only
 * logs errors. Both attach a locally stored updatetime to the request. getDictByType and
 * getDictById read the cached rows back.
 */
package com.bratavik.hyr.driver.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.entity.DictModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 类说明: 数据字典缓存
 */
public class DictSyncHelper {

    /**
     * <p>说明: 请求数据字典，并缓存到数据库</p>
     *
     * @param context the context.
     */
    public static void syncDictList(final Context context) {

        // Unlike the city sync, no "code" field is checked; any response with a non-empty "data"
        // field is parsed.
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override public void onResponse(final String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String dataStr = json.getString("data");

                    if (!TextUtils.isEmpty(dataStr) && !"[]".equals(dataStr) && !"null".equals(dataStr)) {// 存在数据

                        JSONObject data = json.getJSONObject("data");
                        List<DictModel> dict = new ArrayList<>();

                        // goodstype
                        if (data.has("hyr_exchange.goodstype")) {
                            JSONArray goodsType = data.getJSONArray("hyr_exchange.goodstype");
                            for (int i = 0, length = goodsType.length(); i < length; i++) {
                                JSONObject o = goodsType.getJSONObject(i);
                                dict.add(new DictModel(o.getString("id"), "hyr_exchange.goodstype", o.getString("setvalue"), o.getString("updatetime")));
                            }
                        }

                        // company_type
                        if (data.has("hyr_org.company_type")) {
                            JSONArray companyType = data.getJSONArray("hyr_org.company_type");
                            for (int i = 0, length = companyType.length(); i < length; i++) {
                                JSONObject o = companyType.getJSONObject(i);
                                dict.add(new DictModel(o.getString("id"), "hyr_org.company_type", o.getString("setvalue"), o.getString("updatetime")));
                            }
                        }

                        // carriagetype
                        if (data.has("hyr_truck.carriagetype")) {
                            JSONArray carriageType = data.getJSONArray("hyr_truck.carriagetype");
                            for (int i = 0, length = carriageType.length(); i < length; i++) {
                                JSONObject o = carriageType.getJSONObject(i);
                                dict.add(new DictModel(o.getString("id"), "hyr_truck.carriagetype", o.getString("setvalue"), o.getString("updatetime")));
                            }
                        }

                        // trucklength
                        if (data.has("hyr_truck.length")) {
                            JSONArray truckLength = data.getJSONArray("hyr_truck.length");
                            for (int i = 0, length = truckLength.length(); i < length; i++) {
                                JSONObject o = truckLength.getJSONObject(i);
                                dict.add(new DictModel(o.getString("id"), "hyr_truck.length", o.getString("setvalue"), o.getString("updatetime")));
                            }
                        }

                        // tempRange
                        if (data.has("hyr_exchange.subcarriagetype")) {
                            JSONArray tempRange = data.getJSONArray("hyr_exchange.subcarriagetype");
                            for (int i = 0, length = tempRange.length(); i < length; i++) {
                                JSONObject o = tempRange.getJSONObject(i);
                                dict.add(new DictModel(o.getString("id"), "hyr_exchange.subcarriagetype", o.getString("setvalue"), o.getString("updatetime")));
                            }
                        }

                        // All five groups are saved in a single saveOrUpdateAll call after
                        // parsing. A parsing error therefore stores nothing from this response.
                        DbUtils dbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
                        dbHelper.configAllowTransaction(true);
                        dbHelper.saveOrUpdateAll(dict);
                        PrefUtils.saveIntPreferences(context, "hyr_driver", "key_sys_dict_sync", 1);
                    }
                } catch (Exception e) {
                    // JSON and database errors both set the flag to -1.
                    PrefUtils.saveIntPreferences(context, "hyr_driver", "key_sys_dict_sync", -1);
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PrefUtils.saveIntPreferences(context, "hyr_driver", "key_sys_dict_sync", -1);
                error.printStackTrace();
            }
        };

        // 获取最新更新时间，没有则没有参数
        Map<String, String> params = new HashMap<>();
        try {
            // Takes one updatetime from the dictionary table across all types. If the table is
            // empty, the updatetime parameter is left out of the request.
            DbModel updatetime = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS).findDbModelFirst(
                    Selector.from(DictModel.class).select("updatetime").limit(1).orderBy("updatetime", true));
            if (updatetime != null) {
                params.put("updatetime", updatetime.getString("updatetime"));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // These keys must match the ones the listener handles; a key added only here would be
        // fetched and then ignored.
        String setkey = "hyr_exchange.goodstype,hyr_org.company_type,hyr_truck.carriagetype,hyr_truck.length,hyr_exchange.subcarriagetype";
        params.put("setkey", setkey);

        RequestUtils.createRequest(context, Urls.getMopHostUrl(), Urls.METHOD_SYNC_DICT_LIST, true, params, true, listener, errListener);

    }

    /**
     * <p>说明: 请求数据字典，并缓存到数据库</p>
     *
     * @param context the context.
     */
    public static void syncDictListByType(final Context context, final String type) {

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override public void onResponse(final String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String dataStr = json.getString("data");

                    if (!TextUtils.isEmpty(dataStr) && !"[]".equals(dataStr) && !"null".equals(dataStr)) {// 存在数据

                        JSONObject data = json.getJSONObject("data");
                        List<DictModel> dict = new ArrayList<>();

                        // Throws JSONException if the response lacks the requested key; that
                        // exception is caught below and only logged.
                        JSONArray dictType = data.getJSONArray(type);
                        for (int i = 0, length = dictType.length(); i < length; i++) {
                            JSONObject o = dictType.getJSONObject(i);
                            dict.add(new DictModel(o.getString("id"), type, o.getString("setvalue"), o.getString("updatetime")));
                        }

                        // 存入数据
                        DbUtils dbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
                        // Success is not recorded in any preference, unlike syncDictList.
                        dbHelper.saveOrUpdateAll(dict);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (DbException e) {
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };

        // 获取最新更新时间，没有则没有参数
        Map<String, String> params = new HashMap<>();
        try {
            // Filtered by type, so only timestamps of this dictionary type decide the updatetime
            // that is sent.
            DbModel updatetime = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS).findDbModelFirst(
                    Selector.from(DictModel.class).select("updatetime").where("type", "=", type).limit(1).orderBy("updatetime", true));
            if (updatetime != null) {
                params.put("updatetime", updatetime.getString("updatetime"));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        params.put("setkey", type);

        RequestUtils.createRequest(context, Urls.getMopHostUrl(), Urls.METHOD_SYNC_DICT_LIST, true, params, true, listener, errListener);
    }


    /**
     * <p>说明: 根据类型从本地数据库获取 数据字典列表</p>建议改成异步获取
     *
     * @param type the type.
     * @return a list of dict with the given type.
     */
    public static List<DictModel> getDictByType(String type) {
        // Returns an empty list when the query throws DbException. Otherwise it returns whatever
        // findAll yields.
        List<DictModel> dict = null;

        DbUtils dbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
        try {
            dict = dbHelper.findAll(Selector.from(DictModel.class).where("type", "=", type));
        } catch (DbException e) {
            dict = Collections.emptyList();
            e.printStackTrace();
        }

        return dict;
    }

    /**
     * <p>说明: 根据id获取数据字典</p>
     *
     * @param id the id.
     */
    public static DictModel getDictById(String id) {
        // Returns null when the id is missing or the query fails.
        DictModel dict = null;

        DbUtils dbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
        try {
            dict = dbHelper.findById(DictModel.class, id);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return dict;
    }

}
