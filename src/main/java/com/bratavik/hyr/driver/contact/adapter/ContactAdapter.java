/*
 * Binds contact entries to list rows and turns taps on a row into relation requests sent through
 * DataSync. getView recycles rows through a ViewHolder kept in the view tag. It then sets the
 * company type text and color, the org name, an unread badge, a certification mark, a favourite
 * icon, and a layout chosen by relation status. Click listeners are set again on every bind. On a
 * success code a listener updates the entry in place, saves it to the user database and calls
 * notifyDataSetChanged, which rebinds the row with its new state.
 */
package com.bratavik.hyr.driver.contact.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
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

/**
 * 名称：ContactAdapter
 * 描述：通讯录列表适配器
 */
public class ContactAdapter extends BaseAdapter {
    private static final String TAG = "ContactAdapter";
    private Context mContext;
    private List<UserInfo> mContacts;
    /**
     * One progress dialog shared by every row; agree, refuse and cancel show it, and their
     * listeners dismiss it on both a response and an error.
     */
    private ProDialog mProDialog;

    /**
     * Keeps a reference to the caller's list, so getCount and getView see later changes to it.
     */
    public ContactAdapter(Context context, List<UserInfo> list) {
        this.mContext = context;
        this.mContacts = list;
        mProDialog = new ProDialog(mContext, mContext.getString(R.string.committing));
    }

    /**
     * Swaps the backing list without notifying; the caller must call notifyDataSetChanged for the
     * list to redraw.
     */
    public void setList(List<UserInfo> userInfos) {
        this.mContacts = userInfos;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserInfo userInfo = mContacts.get(position);
        ViewHolder holder;
        // A recycled row already holds its ViewHolder in the tag; only a new row inflates
        // item_contact and looks up its views.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_contact, null);
            holder.ivSponsorType = (ImageView) convertView.findViewById(R.id.iv_contact_sponsor_type);
            holder.tvSponsorType = (TextView) convertView.findViewById(R.id.tv_contact_sponsor_type);
            // The badge is created once per inflated row and attached to the company type text, so
            // a recycled row reuses it.
            holder.bvCounter = new BadgeView(mContext, holder.tvSponsorType);
            holder.tvPlate = (TextView) convertView.findViewById(R.id.tv_plate);
            holder.ivRelation = (ImageView) convertView.findViewById(R.id.iv_relation);
            holder.llButtons = (LinearLayout) convertView.findViewById(R.id.ll_buttons);
            holder.btnCancel = (Button) convertView.findViewById(R.id.btn_cancel);
            holder.btnRefuse = (Button) convertView.findViewById(R.id.btn_refuse);
            holder.btnAgree = (Button) convertView.findViewById(R.id.btn_agree);
            holder.tvCity = (TextView) convertView.findViewById(R.id.tv_city);
            holder.tvSubheading = (TextView) convertView.findViewById(R.id.tv_subheading);
            holder.ivCollect = (ImageView) convertView.findViewById(R.id.iv_collect);
            holder.isAuth = (ImageView) convertView.findViewById(R.id.renzhengis);
            convertView.setTag(holder);
        }


        // The company type supplies both the label text and the color resource for the icon, and
        // the org name is the row title.
        holder.tvSponsorType.setText(CompanyTypeHelper.getCompanyType(mContext, userInfo.getCompany_type()));
        holder.ivSponsorType.setImageResource(CompanyTypeHelper.getCompanyTypeColor(userInfo.getCompany_type()));
        holder.tvPlate.setText(userInfo.getOrgname());

        holder.bvCounter.setBackgroundResource(R.drawable.ic_counter);
        holder.bvCounter.setBadgePosition(2);
        holder.bvCounter.setGravity(Gravity.CENTER);
        holder.bvCounter.setBadgeMargin(0);

        // The unread badge shows only when the count is non-null, not "0", and the relation is
        // cooperated. For example, count "3" with status applying stays hidden. The count string
        // is shown exactly as given.
        if (userInfo.getUnreadmsgnum() == null
                || "0".equals(userInfo.getUnreadmsgnum())
                || !Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
            holder.bvCounter.hide();
        } else {
            holder.bvCounter.setText(userInfo.getUnreadmsgnum());
            holder.bvCounter.show();
        }
        // Only the exact value "1" shows the certification mark.
        if("1".equals(userInfo.getIsauth())) {
        	holder.isAuth.setVisibility(View.VISIBLE);
        }else {
        	holder.isAuth.setVisibility(View.GONE);
        }
        // Only "0" shows the grey icon, and any other value, null included, shows the filled one;
        // the click handler below toggles on the same test.
        if("0".equals(userInfo.getIs_favourite())) {
        	holder.ivCollect.setImageResource(R.drawable.com_list_collect_grey);
        }else {
        	holder.ivCollect.setImageResource(R.drawable.com_list_collect);
        }
        
        // Each branch sets every view it touches, so a recycled row drops the previous layout. A
        // status that matches none of the four branches leaves the row as it was last bound. New
        // cooperation shows the request message with refuse and agree buttons and hides the city.
        // The other three show the sign and city, and only applying and cooperated show the
        // relation icon.
        if (Constants.RELATION_STATUS_NO_COOPERATION.equals(userInfo.getStatus())) {
            holder.tvSubheading.setText(userInfo.getSign());
            holder.llButtons.setVisibility(View.GONE);
            holder.tvCity.setVisibility(View.VISIBLE);
            holder.tvCity.setText(userInfo.getCity_name());
            holder.ivRelation.setVisibility(View.GONE);
        } else if (Constants.RELATION_STATUS_APPLYING.equals(userInfo.getStatus())) {
            holder.tvSubheading.setText(userInfo.getSign());
            holder.llButtons.setVisibility(View.GONE);
            holder.tvCity.setVisibility(View.VISIBLE);
            holder.tvCity.setText(userInfo.getCity_name());
            holder.ivRelation.setVisibility(View.VISIBLE);
        } else if (Constants.RELATION_STATUS_NEW_COOPERATION.equals(userInfo.getStatus())) {
            holder.tvSubheading.setText(userInfo.getMessage());
            holder.llButtons.setVisibility(View.VISIBLE);
            holder.btnCancel.setVisibility(View.GONE);
            holder.btnRefuse.setVisibility(View.VISIBLE);
            holder.btnAgree.setVisibility(View.VISIBLE);
            holder.tvCity.setVisibility(View.GONE);
            holder.ivRelation.setVisibility(View.GONE);
        } else if (Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
            holder.tvSubheading.setText(userInfo.getSign());
            holder.llButtons.setVisibility(View.GONE);
            holder.tvCity.setVisibility(View.VISIBLE);
            holder.tvCity.setText(userInfo.getCity_name());
            holder.ivRelation.setVisibility(View.VISIBLE);
        }
        
        // Listeners are replaced on every bind and capture this row's userInfo, which is the same
        // object held in the list, so a reply updates the entry the row displayed.
        holder.ivCollect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The requested value is the opposite of the current one: "0" asks for "1", and
				// anything else asks for "0".
				final String favourite = "0".equals(userInfo.getIs_favourite())?"1":"0";
				Response.Listener<String> listener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.v(TAG, response);
						
						try {
							JSONObject jsonObject = new JSONObject(response);
							int code = jsonObject.getInt("code");
							// On code 0 the new value is stored on the entry, saved to the user
							// database and the list is redrawn so the icon flips, and the toast
							// says which way it changed. Any other code shows the server's
							// message.
							if (code == 0) {
								userInfo.setIs_favourite(favourite);
								DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(userInfo);
		                        ContactAdapter.this.notifyDataSetChanged();
		                        if("0".equals(favourite)) {
		                        	ToastUtils.show(mContext,R.string.collect_cancle);
		                        }else if("1".equals(favourite)) {
		                        	ToastUtils.show(mContext,R.string.collect_sure);
		                        }
							} else {
								ToastUtils.show(mContext, jsonObject.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				Response.ErrorListener errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						mProDialog.dismiss();
						ToastUtils.show(mContext, R.string.tip_no_net);
					}
				};
				// follow_orgcode names the contact's organisation, and favourite carries the
				// requested value.
				Map<String, String> params = new HashMap<String, String>();
				params.put("follow_orgcode", userInfo.getOrgcode());
				params.put("favourite", favourite);
				DataSync dataSync = new DataSync(mContext);
				dataSync.relationFavourite(params, listener, errorListener);
			}
		});

        holder.btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens before the request; the response listener closes it before
                // parsing, so a reply that fails to parse still closes it.
                mProDialog.show();
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, response);
                        mProDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                // Accepting moves the entry to cooperated, so on rebind the
                                // buttons are hidden and the unread badge may show.
                                userInfo.setStatus(Constants.RELATION_STATUS_COOPERATED);
                                DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(userInfo);
                                notifyDataSetChanged();
                            } else {
                                ToastUtils.show(mContext, jsonObject.getString("message"));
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("follow_orgcode", userInfo.getOrgcode());
                DataSync dataSync = new DataSync(mContext);
                // Agree sends only follow_orgcode.
                dataSync.relationAgree(params, listener, errorListener);
            }
        });

        holder.btnRefuse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refusing a request and cancelling an application both reset the entry to no
                // cooperation; the two differ only in which DataSync call they make.
                mProDialog.show();
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, response);
                        mProDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                // No cooperation on rebind hides the buttons and the relation icon
                                // and shows the city.
                                userInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
                                DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(userInfo);
                                notifyDataSetChanged();
                            } else {
                                ToastUtils.show(mContext, jsonObject.getString("message"));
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("follow_orgcode", userInfo.getOrgcode());
                DataSync dataSync = new DataSync(mContext);
                dataSync.relationReject(params, listener, errorListener);
            }
        });

        holder.btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mProDialog.show();
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, response);
                        mProDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                userInfo.setStatus(Constants.RELATION_STATUS_NO_COOPERATION);
                                DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(userInfo);
                                notifyDataSetChanged();
                            } else {
                                ToastUtils.show(mContext, jsonObject.getString("message"));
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("follow_orgcode", userInfo.getOrgcode());
                DataSync dataSync = new DataSync(mContext);
                // Cancel calls relationApplyCancel with the same follow_orgcode parameter.
                dataSync.relationApplyCancel(params, listener, errorListener);
            }
        });
        return convertView;
    }

    /**
     * Static, so it holds no reference to the adapter; there is one holder per inflated row,
     * stored as that row's tag.
     */
    private static class ViewHolder {
        ImageView ivSponsorType;
        TextView tvSponsorType;
        BadgeView bvCounter;
        TextView tvPlate;
        ImageView ivRelation;
        LinearLayout llButtons;
        Button btnCancel;
        Button btnRefuse;
        Button btnAgree;
        TextView tvCity;
        TextView tvSubheading;
        ImageView ivCollect;
        ImageView isAuth;
    }

}
