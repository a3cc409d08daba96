/*
 * Shows a pageable list of recommended contacts for the current user's organization and lets the
 * user open a contact's detail screen. Each request is built by getRecommendParams from the shared
 * page counter and sent through DataSync. The response listener either replaces the list (page 1)
 * or appends to it, saves the contacts to the user database and advances page. First display,
 * pull-down and the change-group button all request page 1, while pull-up asks for the next page.
 * The reason text above the list comes from the server reply.
 */
package com.bratavik.hyr.driver.contact.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.contact.adapter.ContactRecommendAdapter;
import com.bratavik.hyr.driver.contact.entity.UserInfo;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContactRecommendActivity extends Activity implements View.OnClickListener{
	private Context mContext;
	private TextView tvChangeGroup;
	private RelativeLayout layoutChangeGroup;
	private ImageView ivChangeGroup;
	private PullToRefreshListView listView;
	private ContactRecommendAdapter recommendAdapter;
	/**我的联系人信息列表**/
	private List<UserInfo> mUserInfoList;
	private UserInfo userInfo;
	/**读写数据  */
	private	DbUtils dbUtils;
	/**标题控件  */
	private RelativeLayout titleLayout;
	private TextView titleTv;
	private ImageButton optional;
	private ImageButton more;
	private String city="";
	private String type="";
	private Map<String, String> params;
	/**
	 * Next page to request. It is reset to 1 for a fresh list and incremented only after a
	 * non-empty response is added, so a failed or empty reply leaves it unchanged.
	 */
	private int page = 1;
	/**
	 * Adapter index of the last tapped row; -1 until a row is tapped.
	 */
	private int mCheckedPosition = -1;
	/** 推荐客户原因  */
	private TextView tvReason;
	private ArrayList<String> typeArray;
	private int typeIndex = 0;
	private Animation animChangeGroup;
	/** 推荐客户原因code  */
	private String reasonCode = "";
	private String reason = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_recommend);
		// The application context, not the activity, is used for the adapter, toasts, network
		// requests and the detail-screen intent.
		mContext = HyrApplication.getApplication();
		city = getIntent().getStringExtra("city");
		type = getIntent().getStringExtra("type");
		reason = getIntent().getStringExtra("reason");
		reasonCode = getIntent().getStringExtra("reasonCode");
		getView();
		// initView already sends the first request. Its callbacks use dbUtils and
		// recommendAdapter, which are only assigned below, so the reply must arrive after onCreate
		// returns.
		initView();
		// Replaces the empty list made in initView with the first element of the passed list
		// extra. The adapter is handed this list, and later responses add to this same field.
		mUserInfoList = (List<UserInfo>) getIntent().getParcelableArrayListExtra("recommendContactList").get(0);
		dbUtils = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER);
		recommendAdapter = new ContactRecommendAdapter(mContext, mUserInfoList);
		listView.setAdapter(recommendAdapter);
		recommendAdapter.notifyDataSetChanged();
	}

	private void getView() {
		titleLayout = (RelativeLayout) findViewById(R.id.title_contact_recommend);
		titleTv = (TextView) titleLayout.findViewById(R.id.tv_back);
		optional = (ImageButton) titleLayout.findViewById(R.id.iv_optional);
		more = (ImageButton) titleLayout.findViewById(R.id.iv_more);
	
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		// BOTH enables pull-down (reload page 1) and pull-up (load the next page), both handled by
		// RecommendListOnRefreshListener.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new RecommendListOnRefreshListener(listView));
		ivChangeGroup = (ImageView) findViewById(R.id.iv_change_group);
	}

	private void initView() {
		titleTv.setText(R.string.contact_recommend);
		titleTv.setTextSize(18);
		more.setVisibility(View.INVISIBLE);
		titleTv.setOnClickListener(this);
		optional.setVisibility(View.INVISIBLE);
		// Temporary empty list; onCreate replaces it after initView returns.
		mUserInfoList = new ArrayList<UserInfo>();
		tvReason = (TextView) findViewById(R.id.tv_recommend_reason);
		// 切换一组按钮
		tvChangeGroup = (TextView) findViewById(R.id.tv_change_group);
		// 切换一组布局
		layoutChangeGroup = (RelativeLayout) findViewById(R.id.layout_change_group);
		layoutChangeGroup.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Positions count the list's header row, so position 1 maps to contact index 0.
				// The check stops taps past the last contact from indexing out of range.
				mCheckedPosition = position - 1;
				if(mCheckedPosition < mUserInfoList.size()){
					Intent intent = new Intent(mContext, ContactDetailActivity.class);
					intent.putExtra("orgcode", mUserInfoList.get(mCheckedPosition).getOrgcode());
					startActivityForResult(intent, 0);
				}
			}
		});
		
		getDataFromNetwork(getRecommendParams());
		//换一组按钮动画
		animChangeGroup = AnimationUtils.loadAnimation(mContext, R.anim.contact_recommend);  
		animChangeGroup.setInterpolator(new LinearInterpolator()); 
	}

	/** 请求推荐联系人网络数据
	 * @param params
	 */
	private void getDataFromNetwork(Map<String, String> params) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.v("ContactRecommend", response);
				// Ends the pull indicator and stops the change-group spin as soon as any reply
				// arrives, whatever its content.
				listView.onRefreshComplete();
				ivChangeGroup.clearAnimation();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					// Only code 0 is handled; any other code leaves the list as it is.
					if(code == 0){
						// The reply nests twice: data holds a JSON object whose own data field is
						// the contact array, alongside reasonCode and total.
						String data = jsonObject.getString("data");
						if(!"".equals(data)){
							JSONObject dataObject = new JSONObject(data);
							String result = dataObject.getString("data");
							reasonCode = dataObject.getString("reasonCode");
							int total = dataObject.getInt("total");
							// The reason label is only updated when total is non-zero; otherwise
							// it keeps its previous text.
							if(total != 0){
								//后台返回的推荐客户原因
								tvReason.setText((String) dataObject.get("reason"));
							}
							//获取服务器返回来的联系人列表
							Gson gson = new Gson();
							List<UserInfo> list = gson.fromJson(result, new TypeToken<List<UserInfo>>(){}.getType()) ;
							// An empty page returns before clearing, so the shown contacts stay
							// and page is not advanced. The finally block still ends the refresh.
							if(list == null || list.size()==0){
								return;
							}
							// Page 1 means a fresh load, so old contacts are dropped; later pages
							// are appended.
							if (page == 1) {
								mUserInfoList.clear();
								recommendAdapter.notifyDataSetChanged();
							}
							// 将所有联系人信息保存到本地数据库
							dbUtils.saveOrUpdateAll(list);
							mUserInfoList.addAll(list);
							recommendAdapter.notifyDataSetChanged();
							// Advancing only here makes the next pull-up request the following
							// page. For example, after page 1 succeeds, pageNo becomes 2.
							page++;
						}
					}
				} catch (Exception e) {
					// Parse errors and missing keys are only printed, and the list stays as
					// before.
					e.printStackTrace();
				}finally{
					// Repeats the refresh end so the indicator also closes on an early return or
					// an exception.
					listView.onRefreshComplete();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network failure the indicator and spin stop and page stays the same, so the
				// next pull retries the same page.
				listView.onRefreshComplete();
				ToastUtils.show(mContext, R.string.error_net_failed);
				ivChangeGroup.clearAnimation();
				error.printStackTrace();
			}
		};
		DataSync dataSync = new DataSync(mContext);
		dataSync.getContactRecommend(params, listener, errorListener);
	}

	/** 获取推荐联系人网络请求参数
	 * @return
	 */
	private Map<String, String> getRecommendParams() {
		 //获取当前用户使用的userinfo
		User user = HyrApplication.hyrApplication.getCurrentUser();
		
		// A new map is built on every call and also kept in the params field.
		params = new HashMap<String, String>();
		params.put("org_code", user.getOrgcode());
		// Sends the current page counter. For example, page 2 gives pageNo "2" with a page size of
		// 10.
		params.put("pageNo", page + "");
		params.put("pageSize", "10");
		
		if(params.containsKey("reasonCode"))
			params.remove("reasonCode");
		// City and enterprise type are always sent as "0".
		params.put("city_id", "0");
		params.put("type_of_enterprise", "0");
		
		return params;
	}
	/** ListView 上拉下拉操作  **/
	class RecommendListOnRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;
		
		public RecommendListOnRefreshListener(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}
		
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Shows the refresh time in an abbreviated date-and-time form as the last-updated
			// label.
			String label = DateUtils.formatDateTime(mContext,
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			// 更新时间
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Reset before building params, so the request asks for page 1 and the reply replaces
			// the list.
			page = 1;
			if(NetWorkDetectionUtils.checkNetworkAvailable(mContext)){
				getDataFromNetwork(getRecommendParams());
			} else {
				// Without a network no request is made, so the indicator must be closed here or it
				// keeps spinning.
				mPtflv.onRefreshComplete();
			}
			// Also hides the first image of MainActivity's static indicator, even when no request
			// was sent.
			MainActivity.mIndicator.getImages().get(0).setVisibility(View.GONE);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Uses the current page without resetting it, so it loads the page after the last one
			// received.
			if(NetWorkDetectionUtils.checkNetworkAvailable(mContext)){
				getDataFromNetwork(getRecommendParams());
			} else {
				mPtflv.onRefreshComplete();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back :
			finish();
			break;
		case R.id.layout_change_group :
			// Change group restarts from page 1, and the icon spins until the reply or error
			// listener clears it.
			page = 1;
			 if (animChangeGroup != null) {  
				 ivChangeGroup.startAnimation(animChangeGroup);
			 }
			getDataFromNetwork(getRecommendParams());
			break;
		default :
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking; onPageStart here pairs with onPageEnd in onPause under the same
		// name.
		MobclickAgent.onPageStart("ContactRecommendActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ContactRecommendActivity");
		MobclickAgent.onPause(this);
	}
	
}
