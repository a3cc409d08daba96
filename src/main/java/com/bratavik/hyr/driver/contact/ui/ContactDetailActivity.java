/*
 * Shows one contact's profile, fetched from the server by the "orgcode" intent extra, and lets the
 * user turn message pushes from that contact on or off. onCreate binds the views and calls
 * requestDetail; its response fills mUserInfo, saves it to the local user database and calls
 * setupViews to fill the screen and attach the remaining click handlers. Each change request shows
 * a progress dialog, posts through DataSync, and on a response code of 0 updates mUserInfo, saves
 * it again and sets mActivityResult. When the screen closes through the title or the back key,
 * that flag decides whether the updated UserInfo goes back to the caller under the "userinfo"
 * extra.
 */
package com.bratavik.hyr.driver.contact.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response.ErrorListener;
import com.bratavik.framework.swordfish.network.http.Response.Listener;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Constants;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.contact.entity.UserInfo;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.widget.PopMenu;
import com.bratavik.hyr.driver.widget.ProDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailActivity extends Activity implements OnClickListener {
    /**
     * Used both as the log tag and as the page name reported to the analytics SDK in onResume and
     * onPause.
     */
    private static final String TAG = "ContactDetailActivity";
    /**
     * Both values are sent as the is_push flag; the "more" menu picks the one opposite to the
     * contact's current is_push.
     */
    private static final String SHIELD_STATUS = "0";// 屏蔽
    private static final String NOT_SHIELD_STATUS = "1";// 取消屏蔽

    private Context mContext;
    private LinearLayout mLlWaitting;
    private TextView mTvEmptyMessage;
    private RelativeLayout mRlMsg;
    private EditText mEtMsg;
    private TextView mTvTitle;
    private ImageView mIvSendMessage, mIvMore;
    private ProDialog mProDialog;
    private TextView tvOwnTruckNumber, tvAbout, tvSign, tvPlate, allTotal;
    private LinearLayout layoutOwnTruck, all_trucks;
    private Button mBtnRefuse;
    private Button btnPlate;
    /**
     * Stays null until the first successful detail response, and setupViews and the click handlers
     * read it without a null check.
     */
    private UserInfo mUserInfo;
    private PopMenu popMenu;
    private ImageView isAuth;

    /**
     * Set by any request that changes the contact; only then is a result returned to the caller
     * when the screen closes.
     */
    private boolean mActivityResult = false;
    /**
     * Holds the is_push value the next shield request will send; it is set each time the "more"
     * menu is built.
     */
    private String isShield = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        mContext = this;
        MainActivity.imgShow_Cont = false;
        // initView must run before requestDetail, because the response callback writes into the
        // bound views.
        initView();
        requestDetail();
    }

    private void initView() {
        mLlWaitting = (LinearLayout) findViewById(R.id.ll_waitting);
        mTvEmptyMessage = (TextView) findViewById(R.id.tv_empty_message);
        mEtMsg = (EditText) findViewById(R.id.et_msg);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mIvSendMessage = (ImageView) findViewById(R.id.iv_send_message);
        mIvMore = (ImageView) findViewById(R.id.iv_more);
        btnPlate = (Button) findViewById(R.id.btn_plate);
        tvPlate = (TextView) findViewById(R.id.tv_plate);
        tvSign = (TextView) findViewById(R.id.tv_sign);
        tvAbout = (TextView) findViewById(R.id.tv_about);

        tvOwnTruckNumber = (TextView) findViewById(R.id.tv_own_truck_owner);
        // setFlags replaces the whole flag mask of the paint, so the text gets the underline and
        // loses any flags it had before.
        tvOwnTruckNumber.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        layoutOwnTruck = (LinearLayout) findViewById(R.id.own_truck_number);


        allTotal = (TextView) findViewById(R.id.tv_own_truck_all);
        allTotal.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        isAuth = (ImageView) findViewById(R.id.renzhengis);
        all_trucks = (LinearLayout) findViewById(R.id.all_trucks);
        // Only the title is clickable at first; the send and "more" icons get listeners in
        // setupViews, so they cannot fire while mUserInfo is still null.
        mTvTitle.setOnClickListener(this);
    }

    /**
     * Needs a non-null mUserInfo, so it runs only from the detail response; it fills the text
     * fields, then decides visibility and click targets for the truck rows, the verified badge and
     * the status views.
     */
    private void setupViews() {
        mIvSendMessage.setOnClickListener(this);
        mIvMore.setOnClickListener(this);
        btnPlate.setText(CompanyTypeHelper.getCompanyType(mContext, mUserInfo.getCompany_type()));
        btnPlate.setBackgroundResource(CompanyTypeHelper.getCompanyTypeColor(mUserInfo.getCompany_type()));
        tvPlate.setText(mUserInfo.getOrgname());
        tvSign.setText(mUserInfo.getSign());
        tvAbout.setText(mUserInfo.getAbout());
        // String.valueOf lets the flag be compared with "1" whatever type the getter returns; any
        // value other than "1" hides the whole row.
        String isTeamShowed = String.valueOf(mUserInfo.getIs_teamtruckshow());//是否显示
        if ("1".equals(isTeamShowed)) {
            // "0".equals comes first and is false for null, so a null total reaches the null check
            // instead of failing; either case shows "无" and attaches no click handler.
            if ("0".equals(mUserInfo.getTeamTotal()) || mUserInfo.getTeamTotal() == null) {
                tvOwnTruckNumber.setText("无");
            } else {
                tvOwnTruckNumber.setText(mUserInfo.getTeamTotal() + " 辆");
                // The row opens the truck list only when there is a non-zero total; the listener
                // reads mUserInfo when clicked, so it uses the latest fetched contact.
                layoutOwnTruck.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, OwnTrucksActivity.class);
                        intent.putExtra("orgcode", mUserInfo.getOrgcode());
                        intent.putExtra("orgname", mUserInfo.getOrgname());
                        mContext.startActivity(intent);
                    }
                });
            }
        } else {
            layoutOwnTruck.setVisibility(View.GONE);
        }
        if ("1".equals(mUserInfo.getIsauth())) {
            isAuth.setVisibility(View.VISIBLE);
        } else {
            isAuth.setVisibility(View.GONE);
        }

        // Same rule as the team row: "1" shows the row, a total of "0" or null shows "无" with no
        // click handler, and any other total links to the list.
        String isShowed = String.valueOf(mUserInfo.getIs_alltruckshow());//是否显示
        if ("1".equals(isShowed)) {
            if ("0".equals(mUserInfo.getAllTotal()) || mUserInfo.getAllTotal() == null) {
                allTotal.setText("无");
            } else {
                allTotal.setText(mUserInfo.getAllTotal() + " 辆");
                all_trucks.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, OwnTrucksActivity.class);
                        intent.putExtra("orgcode", mUserInfo.getOrgcode());
                        intent.putExtra("orgname", mUserInfo.getOrgname());
                        // The extra "mode" of "1" is the only difference from the team row's
                        // intent and marks this as the list of all trucks.
                        intent.putExtra("mode", "1");
                        mContext.startActivity(intent);
                    }
                });
            }
        } else {
            all_trucks.setVisibility(View.GONE);
        }


        // Only the applying and new-cooperation statuses show the waiting layout; cooperated and
        // no-cooperation hide both views, and any other status leaves the views as they were.
        if (Constants.RELATION_STATUS_NO_COOPERATION.equals(mUserInfo.getStatus())) {
            mLlWaitting.setVisibility(View.GONE);
            mTvEmptyMessage.setVisibility(View.GONE);
        } else if (Constants.RELATION_STATUS_APPLYING.equals(mUserInfo.getStatus()) || Constants.RELATION_STATUS_NEW_COOPERATION.equals(mUserInfo.getStatus())) {
            mLlWaitting.setVisibility(View.VISIBLE);
            mTvEmptyMessage.setVisibility(View.GONE);
        } else if (Constants.RELATION_STATUS_COOPERATED.equals(mUserInfo.getStatus()) && "1".equals(mUserInfo.getIs_push())) {
            mLlWaitting.setVisibility(View.GONE);
            mTvEmptyMessage.setVisibility(View.GONE);
        } else if (Constants.RELATION_STATUS_COOPERATED.equals(mUserInfo.getStatus()) && "0".equals(mUserInfo.getIs_push())) {
            mLlWaitting.setVisibility(View.GONE);
            mTvEmptyMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Returns the updated contact only if a change succeeded; otherwise finish closes the
        // screen with no result data.
        if (v.getId() == R.id.tv_title) {// 返回
            if (mActivityResult) {
                Intent data = new Intent();
                data.putExtra("userinfo", mUserInfo);
                setResult(RESULT_OK, data);
            }
            System.out.println("返回...");
            finish();
        } else if (v.getId() == R.id.iv_more) {// 更多
            // A new menu is built on every click so its single item matches the current is_push;
            // for example, is_push "1" shows "屏蔽消息" and stores "0" in isShield.
            popMenu = new PopMenu(mContext);
            // For an is_push other than "0" or "1" no item is added and isShield keeps whatever
            // value it had before.
            if ("0".equals(mUserInfo.getIs_push())) {
                popMenu.addItem("取消屏蔽");
                isShield = NOT_SHIELD_STATUS;
            } else if ("1".equals(mUserInfo.getIs_push())) {
                popMenu.addItem("屏蔽消息");
                isShield = SHIELD_STATUS;
            }

            popMenu.showAsDropDown(v);
            popMenu.setOnItemClickListener(onItemClickListener);
        }
    }

    /**
     * 关注好友
     *
     * @param followOrgcode
     * @param cooperation_message
     * @param source
     * @param subSource
     */
    private void relationAttention(String followOrgcode, String cooperation_message, String source, String subSource) {
        // Each request stores its dialog in the shared field, and the callbacks dismiss whichever
        // dialog the field holds when they fire.
        mProDialog = new ProDialog(ContactDetailActivity.this, getString(R.string.committing));
        mProDialog.show();
        Listener<String> mAttentionListener = new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, response);
                mProDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // On success the contact is marked cooperated and saved locally; if the save
                    // throws, the catch below skips the toast and only prints the error.
                    if (code == 0) {
                        mActivityResult = true;
                        mUserInfo.setStatus(Constants.RELATION_STATUS_COOPERATED);
                        DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(mUserInfo);
                        ToastUtils.show(mContext, R.string.focus_succ);
                        mTvEmptyMessage.setVisibility(View.GONE);
                    } else {
                        ToastUtils.show(mContext, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ErrorListener mErrorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.tip_no_net);
                error.printStackTrace();
            }
        };
        Map<String, String> params = new HashMap<String, String>();
        params.put("follow_orgcode", followOrgcode);
        params.put("message", cooperation_message);
        params.put("time", TimeUtils.getTime());
        params.put("source", source);
        params.put("subSource", subSource);
        // With no logged-in user, phone and orgcode are sent as empty strings rather than left
        // out.
        String phone = "";
        String orgcode = "";
        if (HyrApplication.hyrApplication.getCurrentUser() != null) {
            User user = HyrApplication.hyrApplication.getCurrentUser();
            phone = user.getPhone();
            orgcode = user.getOrgcode();
        }

        params.put("phone", phone);

        params.put("orgcode", orgcode);
        DataSync dataSyncImpl;
        dataSyncImpl = new DataSync(mContext);
        dataSyncImpl.relationAttention(params, mAttentionListener, mErrorListener);
    }

    /**
     * 取消关注好友
     *
     * @param followOrgcode
     */
    private void relationCancel(String followOrgcode) {
        // Same request pattern as relationAttention, but the request carries only follow_orgcode.
        mProDialog = new ProDialog(ContactDetailActivity.this, getString(R.string.committing));
        mProDialog.show();
        Listener<String> mCancelListener = new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, response);
                mProDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        mActivityResult = true;
                        // The contact becomes no-cooperation and is saved; both status views are
                        // hidden to match what setupViews shows for that status.
                        mUserInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
                        DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(mUserInfo);
                        mLlWaitting.setVisibility(View.GONE);
                        mTvEmptyMessage.setVisibility(View.GONE);
                    } else {
                        ToastUtils.show(mContext, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ErrorListener mErrorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.tip_no_net);
                error.printStackTrace();
            }
        };
        Map<String, String> params = new HashMap<String, String>();
        params.put("follow_orgcode", followOrgcode);
        DataSync dataSyncImpl;
        dataSyncImpl = new DataSync(mContext);
        dataSyncImpl.relationCancel(params, mCancelListener, mErrorListener);

    }

    /**
     * 是否屏蔽消息
     *
     * @param is_push 取消屏蔽：1，屏蔽：0
     */
    private void isShieldMessage(String orgCode, final String is_push) {
        // The request sends the isShield field, while the callback stores the is_push argument;
        // the menu listener passes isShield as is_push, so both carry the same value.
        mProDialog = new ProDialog(ContactDetailActivity.this, getString(R.string.committing));
        mProDialog.show();
        Listener<String> mIsShieldListener = new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, response);
                mProDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // getBoolean throws if "data" is missing or not a boolean, and the catch
                        // below then skips the local update.
                        boolean isSuccess = jsonObject.getBoolean("data");
                        if (isSuccess) {

                        }
                        mActivityResult = true;
                        // The new push flag is kept locally before the refetch, so the local
                        // record matches even if the following detail request fails.
                        mUserInfo.setIs_push(is_push);
                        DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(mUserInfo);

                        // Both known values refetch the detail and close the menu; any other
                        // is_push value leaves the menu open and does not refetch.
                        if (NOT_SHIELD_STATUS.equals(is_push)) {
                            requestDetail();
                            popMenu.dismiss();
                        } else if (SHIELD_STATUS.equals(is_push)) {
                            requestDetail();
                            popMenu.dismiss();
                        }

                    } else {
                        ToastUtils.show(mContext, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ErrorListener mErrorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.tip_no_net);
                error.printStackTrace();
            }
        };
        Map<String, String> params = new HashMap<String, String>();
        params.put("follow_orgcode", orgCode);
        params.put("is_push", isShield);
        DataSync dataSyncImpl;
        dataSyncImpl = new DataSync(mContext);
        dataSyncImpl.isShieldMessage(params, mIsShieldListener, mErrorListener);

    }

    /**
     * 请求人脉详情数据
     */
    private void requestDetail() {
        // Replaces the shared dialog reference; the callbacks below dismiss whatever dialog the
        // field holds when the response arrives.
        mProDialog = new ProDialog(mContext, "正在获取人脉详情");
        mProDialog.show();
        Map<String, String> params = new HashMap<String, String>();
        // A missing "orgcode" extra is sent as the text "null", because string concatenation turns
        // a null reference into that word.
        params.put("search_orgcode", "" + getIntent().getStringExtra("orgcode"));
        Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(String result) {
                mProDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    // A non-zero code only closes the dialog, so on a first load mUserInfo stays
                    // null and the send and "more" icons stay without listeners.
                    if (code == 0) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<UserInfo>() {
                        }.getType();
                        // The "data" field is read as a JSON string and parsed by Gson into a new
                        // UserInfo that replaces the old one.
                        mUserInfo = gson.fromJson(jsonObject.getString("data"), type);
                        DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(mUserInfo);

                        // 刷新页面
                        setupViews();
                    }
                } catch (DbException e) {
                    ToastUtils.show(mContext, R.string.error_net_failed);
                    e.printStackTrace();
                } catch (JSONException e) {
                    ToastUtils.show(mContext, R.string.error_net_failed);
                    e.printStackTrace();
                } catch (Exception e) {
                    ToastUtils.show(mContext, R.string.error_net_failed);
                    e.printStackTrace();
                }
            }
        };
        // A network failure here only closes the dialog and shows no message, unlike the change
        // requests, which show a no-network toast.
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                error.printStackTrace();
            }
        };
        DataSync dataSyncImpl;
        dataSyncImpl = new DataSync(mContext);
        dataSyncImpl.relationShow(params, listener, errorListener);
    }

    /**
     * 按下后退键
     */
    @Override
    public void onBackPressed() {
        // Same rule as the title click: the result must be set before finish so the caller
        // receives the changed contact.
        if (mActivityResult) {
            Intent data = new Intent();
            data.putExtra("userinfo", mUserInfo);
            setResult(RESULT_OK, data);
        }
        finish();
        super.onBackPressed();
    }

    /**
     * 更多点击事件
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        // Position 0 is the shield or unshield item built in onClick; position 1 cancels the
        // relation with the contact.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 屏蔽/取消屏蔽消息
            if (position == 0) {
                // isShield was set when the menu was built, so it already holds the value opposite
                // to the contact's current is_push.
                isShieldMessage(mUserInfo.getOrgcode(), isShield);
            }
            // 取消关注
            else if (position == 1) {
                relationCancel(mUserInfo.getOrgcode());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Starts page tracking and session timing for this screen under TAG; onPause ends both
        // with the matching calls.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the page and session tracking started in onResume, keeping each start paired with
        // an end.
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }
}
