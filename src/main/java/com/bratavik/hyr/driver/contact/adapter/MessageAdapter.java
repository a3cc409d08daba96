/*
 * Draws an organisation's detail page as a list of two row types: position 0 is a UserInfo header,
 * and every later position is a Message. The header shows company type, name, signature, about
 * text, certified mark and two truck counts. Message rows show contents, contact person, send time
 * and two underlined numbers. getItemViewType chooses the type from the position alone and getView
 * casts the item to match, so the list must hold a UserInfo first and Message objects after it.
 * Tapping a truck count opens OwnTrucksActivity, and tapping a number opens the dialer.
 */
package com.bratavik.hyr.driver.contact.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.driver.contact.entity.Message;
import com.bratavik.hyr.driver.contact.entity.UserInfo;
import com.bratavik.hyr.driver.contact.ui.OwnTrucksActivity;

import java.util.List;

/**
 * 消息适配器
 */
public class MessageAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Mixed list: index 0 is cast to UserInfo and all other indices to Message.
     */
    private List<Object> mList;

    public MessageAdapter(Context mContext, List<Object> mList) {
        super();
        this.mContext = mContext;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make ListView keep header and message views in separate recycle pools, so a
        // recycled view's tag always matches the holder cast below.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header; for one UserInfo followed by three Messages, the
        // types are 0, 1, 1, 1.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        UserInfoViewHolder userInfoViewHolder = null;
        MessageViewHolder messageViewHolder = null;

        int type = getItemViewType(position);

        // A recycled view comes from the pool for this same type, so its tag is the matching
        // holder kind.
        if (convertView != null) {
            if (type == 0) {
                userInfoViewHolder = (UserInfoViewHolder) convertView.getTag();
            } else {
                messageViewHolder = (MessageViewHolder) convertView.getTag();
            }
        } else {
            if (type == 0) {
                convertView = View.inflate(mContext, R.layout.layout_userinfo_detail, null);
                userInfoViewHolder = new UserInfoViewHolder();
                userInfoViewHolder.btnPlate = (Button) convertView.findViewById(R.id.btn_plate);
                userInfoViewHolder.tvPlate = (TextView) convertView.findViewById(R.id.tv_plate);
                userInfoViewHolder.tvSign = (TextView) convertView.findViewById(R.id.tv_sign);
                userInfoViewHolder.tvAbout = (TextView) convertView.findViewById(R.id.tv_about);
                userInfoViewHolder.tvOwnTruckNumber = (TextView) convertView.findViewById(R.id.tv_own_truck_owner);
                // The underline is set once when the view is inflated, which marks the count as
                // tappable.
                userInfoViewHolder.tvOwnTruckNumber.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                userInfoViewHolder.layoutOwnTruck = (LinearLayout) convertView.findViewById(R.id.own_truck_number);

                userInfoViewHolder.allTotal = (TextView) convertView.findViewById(R.id.tv_own_truck_all);
                userInfoViewHolder.allTotal.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

                userInfoViewHolder.isAuth = (ImageView) convertView.findViewById(R.id.renzhengis);

                userInfoViewHolder.all_trucks = (LinearLayout) convertView.findViewById(R.id.all_trucks);

                convertView.setTag(userInfoViewHolder);
            } else {
                convertView = View.inflate(mContext, R.layout.item_message, null);
                messageViewHolder = new MessageViewHolder();
                messageViewHolder.tvContents = (TextView) convertView.findViewById(R.id.tv_contents);
                messageViewHolder.tvContactuser = (TextView) convertView.findViewById(R.id.tv_contactuser);
                messageViewHolder.tvSendtime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                messageViewHolder.tvContactphone = (TextView) convertView.findViewById(R.id.tv_contactphone);
                messageViewHolder.tvContacttel = (TextView) convertView.findViewById(R.id.tv_contacttel);
                convertView.setTag(messageViewHolder);
            }
        }

        if (type == 0) {

            // Throws ClassCastException if the first entry is not a UserInfo.
            final UserInfo userInfo = (UserInfo) mList.get(position);
            userInfoViewHolder.btnPlate.setText(CompanyTypeHelper.getCompanyType(mContext, userInfo.getCompany_type()));
            userInfoViewHolder.btnPlate.setBackgroundResource(CompanyTypeHelper.getCompanyTypeColor(userInfo.getCompany_type()));
            userInfoViewHolder.tvPlate.setText(userInfo.getOrgname());
            userInfoViewHolder.tvSign.setText(userInfo.getSign());
            userInfoViewHolder.tvAbout.setText(userInfo.getAbout());
            // Shown and clickable only when non-null and not "0"; "5" shows "5 辆" and opens the
            // fleet, while "0" or null shows "无".
            if (!"0".equals(userInfo.getTeamTotal()) && userInfo.getTeamTotal() != null) {
                userInfoViewHolder.tvOwnTruckNumber.setText(userInfo.getTeamTotal() + " 辆");
                userInfoViewHolder.layoutOwnTruck.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // 我的车队
                        Intent intent = new Intent(mContext, OwnTrucksActivity.class);
                        // OwnTrucksActivity receives the organisation code and name; without a
                        // mode extra it is opened for the organisation's own trucks.
                        intent.putExtra("orgcode", userInfo.getOrgcode());
                        intent.putExtra("orgname", userInfo.getOrgname());
                        mContext.startActivity(intent);

                    }
                });
            } else {
                userInfoViewHolder.tvOwnTruckNumber.setText("无");
                // Clearing the listener stops a rebound header with no trucks from keeping an
                // earlier click handler.
                userInfoViewHolder.layoutOwnTruck.setOnClickListener(null);
            }

            // 认证
            if ("1".equals(userInfo.getIsauth())) {
                userInfoViewHolder.isAuth.setVisibility(View.VISIBLE);
            } else {
                userInfoViewHolder.isAuth.setVisibility(View.GONE);
            }

            /**
             * 所有车辆数
             */
            if (!"0".equals(userInfo.getAllTotal()) && userInfo.getAllTotal() != null) {
                userInfoViewHolder.allTotal.setText(userInfo.getAllTotal() + " 辆");
                userInfoViewHolder.all_trucks.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 所有车队
                        Intent intent = new Intent(mContext, OwnTrucksActivity.class);
                        intent.putExtra("orgcode", userInfo.getOrgcode());
                        intent.putExtra("orgname", userInfo.getOrgname());
                        // Mode "1" separates the all-trucks launch from the own-trucks launch
                        // above, which has the same code and name.
                        intent.putExtra("mode", "1");
                        mContext.startActivity(intent);

                    }
                });
            } else {
                userInfoViewHolder.allTotal.setText("无");
                userInfoViewHolder.all_trucks.setOnClickListener(null);
            }

        } else {

            // Any position after 0 must hold a Message, or this cast throws.
            final Message message = (Message) mList.get(position);
            messageViewHolder.tvContents.setText(message.getContents());
            messageViewHolder.tvContactuser.setText(message.getContactuser());
            messageViewHolder.tvSendtime.setText(message.getSendtime());
            // Wrapping the number in underline tags makes it look like a link.
            messageViewHolder.tvContactphone.setText(Html.fromHtml("<u>" + message.getContactphone() + "<u>"));
            messageViewHolder.tvContacttel.setText(Html.fromHtml("<u>" + message.getContacttel() + "<u>"));

            messageViewHolder.tvContactphone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转拨号
                    Uri uri = Uri.parse("tel:" + message.getContactphone());
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    Intent it = new Intent(Intent.ACTION_DIAL, uri);
                    mContext.startActivity(it);
                }
            });

            messageViewHolder.tvContacttel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转拨号
                    Uri uri = Uri.parse("tel:" + message.getContacttel());
                    Intent it = new Intent(Intent.ACTION_DIAL, uri);
                    mContext.startActivity(it);
                }
            });

        }

        return convertView;
    }

    /**
     * Views of the header row, found once per inflated header.
     */
    private static class UserInfoViewHolder {
        Button btnPlate;// 公司类型
        TextView tvPlate;// 公司名称
        TextView tvSign;// 签名
        TextView tvAbout;// 关于我
        ImageView isAuth;// 是否认证
        LinearLayout layoutOwnTruck;
        TextView tvOwnTruckNumber;// 车辆数

        TextView allTotal;// 所有车辆数

        LinearLayout all_trucks;
    }

    /**
     * Views of a message row, found once per inflated message row.
     */
    private static class MessageViewHolder {
        TextView tvContents;// 内容
        TextView tvContactuser;// 联系人
        TextView tvSendtime;// 发布时间
        TextView tvContactphone;// 联系电话
        TextView tvContacttel;// 联系手机
        TextView tvOwnTruckNumber;// 车辆数
    }

}
