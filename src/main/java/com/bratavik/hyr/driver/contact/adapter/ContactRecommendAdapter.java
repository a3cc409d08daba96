/*
 * Lists organisations (UserInfo entries) with their company type, name, unread-message badge,
 * favourite star, certified mark and cooperation status, and lets the user toggle the favourite
 * and agree to, refuse or cancel a cooperation. getView binds one row and attaches click listeners
 * that each send a request through DataSync. When the reply has code 0, the listener changes the
 * row's UserInfo in place, saves it to the user database through DbHelper and calls
 * notifyDataSetChanged, so the next bind draws the row from the new state. Any other code shows
 * the server's message, and a network error shows the no-network toast.
 */
package com.bratavik.hyr.driver.contact.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.view.BadgeView;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Constants;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.contact.entity.UserInfo;
import com.bratavik.hyr.driver.widget.ProDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContactRecommendAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Backing list; the click handlers change its entries in place rather than replacing them, so
     * the caller's list sees the new status and favourite values too.
     */
    private List<UserInfo> list;
    /**
     * One progress dialog, built once with the committing text and shared by every row. Agree,
     * refuse and cancel show it before their request, and their listeners dismiss it on any reply
     * or error.
     */
    private ProDialog mProDialog;

    public ContactRecommendAdapter(Context context, List<UserInfo> list) {
        this.mContext = context;
        this.list = list;
        mProDialog = new ProDialog(context, context.getString(R.string.committing));
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Final so the listeners created further down can capture it; each bind sets fresh
        // listeners bound to this row's item, replacing those a recycled view had for an earlier
        // item.
        final UserInfo userInfo = list.get(position);

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contact, null);
            viewHolder = new ViewHolder();
            viewHolder.ivSponsorType = (ImageView) convertView.findViewById(R.id.iv_contact_sponsor_type);
            viewHolder.tvSponsorType = (TextView) convertView.findViewById(R.id.tv_contact_sponsor_type);
            // The badge is attached to the sponsor-type text and created once per inflated row,
            // then reused through the holder whenever the row is recycled.
            viewHolder.bvCounter = new BadgeView(mContext, viewHolder.tvSponsorType);
            viewHolder.tvPlate = (TextView) convertView.findViewById(R.id.tv_plate);
            viewHolder.ivRelation = (ImageView) convertView.findViewById(R.id.iv_relation);

            viewHolder.llButtons = (LinearLayout) convertView.findViewById(R.id.ll_buttons);
            viewHolder.btnCancel = (Button) convertView.findViewById(R.id.btn_cancel);
            viewHolder.btnRefuse = (Button) convertView.findViewById(R.id.btn_refuse);
            viewHolder.btnAgree = (Button) convertView.findViewById(R.id.btn_agree);

            viewHolder.tvCity = (TextView) convertView.findViewById(R.id.tv_city);
            viewHolder.tvSubheading = (TextView) convertView.findViewById(R.id.tv_subheading);
            viewHolder.ivCollect = (ImageView) convertView.findViewById(R.id.iv_collect);
            viewHolder.isAuth = (ImageView) convertView.findViewById(R.id.renzhengis);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvSponsorType.setText(CompanyTypeHelper.getCompanyType(mContext, userInfo.getCompany_type()));
        viewHolder.ivSponsorType.setImageResource(CompanyTypeHelper.getCompanyTypeColor(userInfo.getCompany_type()));
        viewHolder.tvPlate.setText(userInfo.getOrgname());
        // Badge styling is applied again on every bind, not only when the row is inflated.
        viewHolder.bvCounter.setBackgroundResource(R.drawable.ic_counter);
        viewHolder.bvCounter.setBadgePosition(2);
        viewHolder.bvCounter.setGravity(Gravity.CENTER);
        viewHolder.bvCounter.setBadgeMargin(0);
        // The badge appears only when the unread count is non-null, not "0", and the status is
        // cooperated; for example, unread "3" with status applying keeps it hidden. A null count
        // is safe at the first test because "0".equals(null) is false.
        if (!"0".equals(userInfo.getUnreadmsgnum()) && userInfo.getUnreadmsgnum() != null && Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
            viewHolder.bvCounter.setText(userInfo.getUnreadmsgnum());
            viewHolder.bvCounter.show();
        } else {
            viewHolder.bvCounter.hide();
        }

        // 收藏
        if ("0".equals(userInfo.getIs_favourite())) {
            // Only "0" gives the grey star; any other value, null included, gives the filled star.
            viewHolder.ivCollect.setImageResource(R.drawable.com_list_collect_grey);
        } else {
            viewHolder.ivCollect.setImageResource(R.drawable.com_list_collect);
        }
        // 认证
        if ("1".equals(userInfo.getIsauth())) {
            // The certified mark is shown only for "1"; any other value removes it from the
            // layout.
            viewHolder.isAuth.setVisibility(View.VISIBLE);
        } else {
            viewHolder.isAuth.setVisibility(View.GONE);
        }

        // 未合作
        if (Constants.RELATION_STATUS_NO_COOPERATION.equals(userInfo.getStatus())) {
            // No cooperation: show the signature and city, and hide both the button bar and the
            // relation icon.
            viewHolder.tvSubheading.setText(userInfo.getSign());
            viewHolder.llButtons.setVisibility(View.GONE);
            viewHolder.tvCity.setVisibility(View.VISIBLE);
            viewHolder.tvCity.setText(userInfo.getCity_name());
            viewHolder.ivRelation.setVisibility(View.GONE);
        }// 申请中
        else if (Constants.RELATION_STATUS_APPLYING.equals(userInfo.getStatus())) {
            // Applying: same as no cooperation except that the relation icon is shown.
            viewHolder.tvSubheading.setText(userInfo.getSign());
            viewHolder.llButtons.setVisibility(View.GONE);
            viewHolder.tvCity.setVisibility(View.VISIBLE);
            viewHolder.tvCity.setText(userInfo.getCity_name());
            viewHolder.ivRelation.setVisibility(View.VISIBLE);
        }// 已收到新邀请
        else if (Constants.RELATION_STATUS_NEW_COOPERATION.equals(userInfo.getStatus())) {
            // New invitation: the subheading shows the invitation message instead of the
            // signature, the bar shows only refuse and agree, and the city and relation icon are
            // hidden.
            viewHolder.tvSubheading.setText(userInfo.getMessage());
            viewHolder.llButtons.setVisibility(View.VISIBLE);
            viewHolder.btnCancel.setVisibility(View.GONE);
            viewHolder.btnRefuse.setVisibility(View.VISIBLE);
            viewHolder.btnAgree.setVisibility(View.VISIBLE);
            viewHolder.tvCity.setVisibility(View.GONE);
            viewHolder.ivRelation.setVisibility(View.GONE);
        }// 已合作
        else if (Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
            // Cooperated: signature, city and relation icon are shown and the bar is hidden. If
            // the status matches none of the four constants, no branch runs and these views stay
            // as this view was last bound.
            viewHolder.tvSubheading.setText(userInfo.getSign());
            viewHolder.llButtons.setVisibility(View.GONE);
            viewHolder.tvCity.setVisibility(View.VISIBLE);
            viewHolder.tvCity.setText(userInfo.getCity_name());
            viewHolder.ivRelation.setVisibility(View.VISIBLE);
        }

        // 设置收藏按钮点击事件监听
        viewHolder.ivCollect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The requested value is the opposite of the current one: "0" becomes "1", and any
                // other value, null included, becomes "0".
                final String favourite;// 是否收藏，响应 1:收藏 0:不收藏
                if ("0".equals(userInfo.getIs_favourite())) {
                    favourite = "1";
                } else {
                    favourite = "0";
                }

                // No progress dialog is shown for this request; the listener only stores the new
                // value and toasts.
                Response.Listener<String> responseListener = new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            // A malformed reply, or a missing code or message field, throws here
                            // and is caught below, where it is only printed and the row is left
                            // unchanged.
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {// 成功
                                // 更新数据库
                                userInfo.setIs_favourite(favourite);
                                // The new flag is set on the item before saving, so both the
                                // database and the next bind of this row see it.
                                DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(userInfo);
                                // 刷新列表
                                notifyDataSetChanged();

                                // 是否收藏，响应 1:收藏 0:不收藏
                                if ("0".equals(favourite)) {
                                    // The toast follows the value just sent: "0" means the
                                    // favourite was removed, "1" means it was added.
                                    ToastUtils.show(mContext, R.string.collect_cancle);
                                } else if ("1".equals(favourite)) {
                                    ToastUtils.show(mContext, R.string.collect_sure);
                                }
                            } else {// 失败
                                String msg = jsonObject.getString("message");
                                ToastUtils.show(mContext, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismisses the shared dialog even though this request never showed it.
                        mProDialog.dismiss();
                        ToastUtils.show(mContext, R.string.tip_no_net);
                        error.printStackTrace();
                    }
                };

                // Request body, for example follow_orgcode set to the row's orgcode and favourite
                // "1" to add it.
                Map<String, String> map = new HashMap<String, String>();
                map.put("follow_orgcode", userInfo.getOrgcode());
                map.put("favourite", favourite);
                new DataSync(mContext).relationFavourite(map, responseListener, errorListener);

            }
        });

        // 设置同意按钮点击事件监听
        viewHolder.btnAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown before the request so the user sees progress; both listeners below dismiss
                // it.
                mProDialog.show();
                Response.Listener<String> responseListener = new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // Dismissed before parsing, so the dialog closes even when the reply
                        // cannot be read.
                        mProDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {// 成功
                                // 更新数据库
                                userInfo.setStatus(Constants.RELATION_STATUS_COOPERATED);
                                DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(userInfo);
                                // 刷新列表
                                notifyDataSetChanged();
                            } else {// 失败
                                String msg = jsonObject.getString("message");
                                ToastUtils.show(mContext, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProDialog.dismiss();
                        ToastUtils.show(mContext, R.string.tip_no_net);
                        error.printStackTrace();
                    }
                };

                Map<String, String> map = new HashMap<String, String>();
                map.put("follow_orgcode", userInfo.getOrgcode());
                // Agree sends only the organisation code; the server decides the result from that.
                new DataSync(mContext).relationAgree(map, responseListener, errorListener);

            }
        });

        // 设置拒绝按钮点击事件监听
        viewHolder.btnRefuse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mProDialog.show();
                Response.Listener<String> responseListener = new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        mProDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {// 成功
                                // 更新数据库
                                userInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
                                DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(userInfo);
                                // 刷新列表
                                notifyDataSetChanged();
                            } else {// 失败
                                String msg = jsonObject.getString("message");
                                ToastUtils.show(mContext, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProDialog.dismiss();
                        ToastUtils.show(mContext, R.string.tip_no_net);
                        error.printStackTrace();
                    }
                };

                Map<String, String> map = new HashMap<String, String>();
                map.put("follow_orgcode", userInfo.getOrgcode());
                new DataSync(mContext).relationReject(map, responseListener, errorListener);

            }
        });

        // 设置取消按钮点击事件监听
        viewHolder.btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mProDialog.show();
                Response.Listener<String> responseListener = new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        mProDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {// 成功
                                // 更新数据库
                                userInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
                                // Cancelling an application stores the same no-cooperation status
                                // as refusing an invitation.
                                DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(userInfo);
                                // 刷新列表
                                notifyDataSetChanged();
                            } else {// 失败
                                String msg = jsonObject.getString("message");
                                ToastUtils.show(mContext, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProDialog.dismiss();
                        ToastUtils.show(mContext, R.string.tip_no_net);
                        error.printStackTrace();
                    }
                };

                Map<String, String> map = new HashMap<String, String>();
                map.put("follow_orgcode", userInfo.getOrgcode());
                // Same parameters as agree and refuse; only the DataSync call differs.
                new DataSync(mContext).relationApplyCancel(map, responseListener, errorListener);

            }
        });

        return convertView;
    }

    /**
     * Holds the row's views, found once per inflated row and kept as the view's tag so recycling
     * skips the lookups.
     */
    private static class ViewHolder {
        public ImageView ivSponsorType;// 货源类型
        public TextView tvSponsorType;// 货源类型
        public BadgeView bvCounter;
        public TextView tvCity;// 城市
        public TextView tvPlate;// 公司名称
        public TextView tvSubheading;// 描述
        public ImageView ivCollect;// 收藏
        public ImageView isAuth;// 是否认证
        public ImageView ivRelation;// 合作关系

        public LinearLayout llButtons;
        public Button btnAgree;// 同意按钮
        public Button btnRefuse;// 拒绝按钮
        public Button btnCancel;// 取消按钮
    }

}
