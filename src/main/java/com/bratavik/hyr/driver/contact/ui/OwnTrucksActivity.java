/*
 * Shows how many trucks an organization owns, grouped once by truck length and once by carriage
 * type, as two tables. onCreate reads orgcode and the title name from the intent, builds the
 * request params and fetches once through DataSync. The response listener fills both TableLayouts
 * with one three-cell row per group. Nothing here clears the tables, so each load only appends
 * rows.
 */
package com.bratavik.hyr.driver.contact.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.contact.entity.OwnTruck;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 查看自有车辆
* @ClassName: OwnTrucksActivity 
*/
public class OwnTrucksActivity extends Activity {
	private Context mContext;
	/**标题控件  */
	private RelativeLayout titleLayout;
	private TextView titleTv;
	private ImageButton optional;
	private ImageButton more;
	private List<String> list;
	private Map<String, String> params;
	private TableLayout tbLayoutLength;
	private TableLayout tbLayoutType;
	/**
	 * Layout values for each added row: full width, with height wrapping its cells.
	 */
	private final int WC = TableRow.LayoutParams.WRAP_CONTENT;
	private final int FP = TableRow.LayoutParams.FILL_PARENT;
	private String orgname = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_own_trucks);
		mContext = this;
		String orgcode = getIntent().getStringExtra("orgcode");
		orgname = getIntent().getStringExtra("orgname");
		getView();
		initView();
		params = new HashMap<String, String>();
		params.put("orgcode", orgcode);
		// mode is passed on only when it equals "1"; any other value, or none, leaves it out of
		// the request.
		if(getIntent().getStringExtra("mode") != null && "1".equals(getIntent().getStringExtra("mode"))){
			params.put("mode", getIntent().getStringExtra("mode"));
		}
		getOwnTruckFromNetwork(params);
	}
	public void getView() {
		titleLayout = (RelativeLayout) findViewById(R.id.own_trucks_title);
		titleTv = (TextView) titleLayout.findViewById(R.id.tv_back);
		optional = (ImageButton) titleLayout.findViewById(R.id.iv_optional);
		more = (ImageButton) titleLayout.findViewById(R.id.iv_more);
		tbLayoutLength = (TableLayout) findViewById(R.id.tblayout_length);
		tbLayoutType = (TableLayout) findViewById(R.id.tblayout_type);
	}
	
	private void initView() {
		titleTv.setText(orgname);
		titleTv.setTextSize(18);
		titleTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		optional.setVisibility(View.INVISIBLE);
		more.setVisibility(View.INVISIBLE);
		list = new ArrayList<String>();
		// Stretching all columns spreads the three cells of each row across the table width.
		tbLayoutLength.setStretchAllColumns(true);
		tbLayoutType.setStretchAllColumns(true);
	}
	
	/** 请求自有车辆分布联网数据
	 * @param params
	 */
	@SuppressLint({ "NewApi", "ResourceAsColor" })
	private void getOwnTruckFromNetwork(Map<String, String> params) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.v("owntruck", response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					// Only code 0 builds tables; other codes are ignored without a message.
					if(code == 0){
						String data = jsonObject.getString("data");
						JSONObject dataObject = new JSONObject(data);
						// Both group arrays arrive as JSON strings inside data; an empty string
						// skips that table.
						String length = dataObject.getString("countByLength");
						String type = dataObject.getString("countByCarriageType");
						if(!"".equals(length)){
							Gson gson = new Gson();
							List<OwnTruck> list = gson.fromJson(length, new TypeToken<List<OwnTruck>>(){}.getType()) ;
							if(list != null && list.size() != 0){
								int listSize = list.size();
								for(int i = 0; i < list.size(); i++){
									TableRow tableRow = new TableRow(mContext);
									// Each row has three cells: a group label shown on one middle
									// row only, the group name, and its count.
									for(int j = 0; j < 3; j++){
										TextView tv = new TextView(mContext);
										tv.setGravity(Gravity.CENTER);
										// Height 72 and width 160 are pixel values, so their
										// on-screen size varies with screen density.
										tv.setHeight(72);
										tv.setTextSize(15);
										tv.setTextColor(getResources().getColor(R.color.black));
										if(j == 0){
											// For an even count the label goes on row n/2 - 1, and
											// for an odd count on row n/2. For example, 4 rows put
											// it on index 1 and 5 rows on index 2.
											if(listSize % 2 == 0 && i == (listSize / 2 -1)){
												tv.setText("车长分类");
											}else if(listSize % 2 == 1 && i == listSize / 2){
												tv.setText("车长分类");
											}else{
												tv.setText("");
											}
										}else if(j == 1){
											tv.setBackgroundResource(R.drawable.background_own_truck);
											tv.setWidth(160);
											// Length names get "米" appended; type names below are
											// shown as they are.
											tv.setText(list.get(i).getTypename() + "米");
										}else if(j == 2){
											tv.setBackgroundResource(R.drawable.background_own_truck);
											tv.setText(list.get(i).getTotal());
										}
										tableRow.addView(tv);
									}
									tbLayoutLength.addView(tableRow, new TableLayout.LayoutParams(FP, WC));
								}
							}
						}
						if(!"".equals(type)){
							Gson gson = new Gson();
							List<OwnTruck> list = gson.fromJson(type, new TypeToken<List<OwnTruck>>(){}.getType()) ;
							// An empty type list returns here, after the length table is already
							// built.
							if(list == null || list.size()==0){
								return;
							}
							int listSize = list.size();
							for(int i = 0; i < list.size(); i++){
								TableRow tableRow = new TableRow(mContext);
								for(int j = 0; j < 3; j++){
									TextView tv = new TextView(mContext);
									tv.setGravity(Gravity.CENTER);
									tv.setHeight(72);
									tv.setTextSize(15);
									tv.setTextColor(getResources().getColor(R.color.black));
									if(j == 0){
										// Unlike the length table, an even count puts the label on
										// row n/2, so 4 rows give index 2; odd counts also use
										// n/2.
										if(listSize % 2 == 0 && i == listSize / 2){
											tv.setText("车型分类");
										}else if(listSize % 2 == 1 && i == listSize / 2){
											tv.setText("车型分类");
										}else{
											tv.setText("");
										}
									}else if(j == 1){
										tv.setBackgroundResource(R.drawable.background_own_truck);
										tv.setWidth(160);
										tv.setText(list.get(i).getTypename());
									}else if(j == 2){
										tv.setBackgroundResource(R.drawable.background_own_truck);
										tv.setText(list.get(i).getTotal());
									}
									tableRow.addView(tv);
								}
								tbLayoutType.addView(tableRow, new TableLayout.LayoutParams(FP, WC));
							}
						}
						
					}
				} catch (Exception e) {
					// A parse failure, such as a missing key, shows the same network-failure toast
					// as a request error. Rows added before the failure stay.
					ToastUtils.show(mContext, R.string.error_net_failed);
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.show(mContext, R.string.error_net_failed);
				error.printStackTrace();
			}
		};
		DataSync dataSync = new DataSync(mContext);
		dataSync.getOwnTrucks(params, listener, errorListener);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng tracking pairs onPageStart here with onPageEnd in onPause.
		MobclickAgent.onPageStart("OwnTrucksActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OwnTrucksActivity");
		MobclickAgent.onPause(this);
	}
	
}
