/*
 * Profile editor built on two parallel arrays. KEYS[i] is the request key for the EditText with id
 * IDS[i], and onCreate fills those views from the current user in the same order. Saving collects
 * every field, posts them, and on success stores the returned user both in the application and in
 * preferences before closing with RESULT_OK.
 */
package com.bratavik.hyr.driver.main.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.common.utils.RequestUtils;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.driver.widget.ProDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 编辑个人资料
 */
public class UserEditActivity extends Activity implements View.OnClickListener {

    /**
     * KEYS, IDS and the values array in onCreate must keep the same length and order; adding a
     * field means adding it to all three.
     */
    private static final String[] KEYS = { "realname", "carnum", "id_card", "weight", "volume", "truck_owner",
            "truck_owner_phone" };
    private static final int[] IDS = { R.id.et_realname, R.id.et_carnum, R.id.et_id_card, R.id.et_weight,
            R.id.et_volume, R.id.et_truck_owner, R.id.et_truck_owner_phone };

    private Context mContext;
    private ProDialog mProDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        mContext = this;
        mProDialog = new ProDialog(mContext, getString(R.string.committing));
        // Requires a logged-in user, because the getters below are called on it without a null
        // check.
        User user = HyrApplication.hyrApplication.getCurrentUser();
        String[] values = { user.getRealname(), user.getCarnum(), user.getId_card(), user.getWeight(),
                user.getVolume(), user.getTruck_owner(), user.getTruck_owner_phone() };
        for (int i = 0; i < IDS.length; i++) {
            ((EditText) findViewById(IDS[i])).setText(values[i]);
        }
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click other than back is handled as save, since only these two views register this
        // listener.
        if (v.getId() == R.id.tv_back) {
            finish();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // No field is validated, so empty inputs are sent as empty strings rather than left out.
        for (int i = 0; i < IDS.length; i++) {
            params.put(KEYS[i], ((EditText) findViewById(IDS[i])).getText().toString().trim());
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 0) {
                        // 保存新的用户信息，返回后刷新侧边栏
                        String dataJson = json.getString("data");
                        // The in-memory user and the stored JSON are both set from the same data
                        // string, so they agree after the save.
                        HyrApplication.hyrApplication.setUser(new Gson().fromJson(dataJson, User.class));
                        PrefUtils.saveStringPreferences(mContext, "hyr_driver", "key_user_json", dataJson);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtils.show(mContext, json.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(mContext, R.string.error_net_failed);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.error_net_failed);
                error.printStackTrace();
            }
        };
        // Shown just before sending; both callbacks dismiss it.
        mProDialog.show();
        RequestUtils.createRequest(mContext, Urls.getMopHostUrl(), Urls.METHOD_USER_EDIT, false, params, true,
                listener, errorListener);
    }
}
