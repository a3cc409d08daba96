/*
 * Provides an advanced contact search form whose choices are collected into the static params map
 * and returned to the caller in the result intent. onCreate seeds params from the incoming
 * adparams extra, binds views in getView, then lets initView refill the form from params. Company
 * type, cooperation status and city are picked in SelectActivity; onActivityResult turns each
 * picked list into a comma-joined id string in params and a space-joined name label. Confirm reads
 * the two text boxes through setParams, fills in a default status and finishes with result code
 * 90, while clear empties params, the static lists and every field.
 */
package com.bratavik.hyr.driver.contact.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.driver.task.entity.SelectInfo;
import com.bratavik.hyr.driver.task.ui.SelectActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchActivity extends Activity implements View.OnClickListener {

	/**
	 * The three request codes are how onActivityResult tells which picker returned, so each must
	 * stay distinct.
	 */
	private static final int REQUEST_SEARCH_CITY = 70;

	private static final int REQUEST_SEARCH_COMPANY_TYPE = 71;

	private RelativeLayout titleLayout;

	private TextView titleTv;

	private ImageButton optional;

	private ImageButton more;

	private RelativeLayout layoutBack;
	
	private EditText etCompanyName;

	private EditText etPhone;

	private RelativeLayout rlCompanyType;

	private RelativeLayout rlCity;
	
	private TextView companyType;

	private TextView cities;

	private Button btClear;

	private String companyName;

	private String telNumber;

	private String comType;

    /**
     * The picked lists and name builders are static so they outlive this activity; initView shows
     * the builders' labels again because params only hold id strings.
     */
    private static ArrayList<City> cityList;

	private static ArrayList<SelectInfo> complist;

	private static ArrayList<SelectInfo> statusList; //获取到的value 是合作状态

	private static StringBuilder cityName;

	private static StringBuilder comTypeName;

	private static StringBuilder comStatus;

	private static final int REQUEST_SEARCH_STATUS = 72;

	private RelativeLayout rlHeZuoStatus;

	private TextView hezuoStatus;

	private String hzStatus;

	private String cityText;

	private Context mContext;

	/**
	 * Public and static, this map is both the form state restored in initView and the object
	 * returned under adparams on confirm.
	 */
	public static Map<String, String> params;

	private Button confirm;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_search);

		mContext = this;
		// When the caller passes no adparams, a new empty map replaces whatever an earlier
		// instance left in the static field.
		if (getIntent().getSerializableExtra("adparams") != null) {
			params = (HashMap) getIntent().getSerializableExtra("adparams");
		} else {
			params = new HashMap<String, String>();
		}
        // getView must run first because initView sets listeners and text on the views it binds.
        getView();
		initView();
	}

    @Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.layout_back :

				finish();
				break;
			case R.id.layout_company_type :
                Intent intent1 = new Intent(mContext, SelectActivity.class);
				intent1.putExtra("title", "选择类型");
                intent1.putExtra("type", 1);
                // The current complist is sent as select so the picker can mark earlier choices;
                // its result comes back under REQUEST_SEARCH_COMPANY_TYPE.
                intent1.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) CompanyTypeHelper.getCompanyTypeList());
                intent1.putExtra("mode", 1);
                intent1.putParcelableArrayListExtra("select", complist);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent1, REQUEST_SEARCH_COMPANY_TYPE);
				break;
			case R.id.layout_hezuo_status :
                Intent intent2 = new Intent(mContext, SelectActivity.class);
				intent2.putExtra("title", "选择合作状态");
                intent2.putExtra("type", 1);
                intent2.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) getStatusList());
                intent2.putExtra("mode", 1);
                intent2.putParcelableArrayListExtra("select", statusList);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent2, REQUEST_SEARCH_STATUS);
				break;
			case R.id.layout_city_search :
                Intent intentad = new Intent(mContext, SelectActivity.class);
                intentad.putExtra("type", 0);
                // Unlike the other pickers, mode is sent here as a boolean and no title or option
                // list is passed.
                intentad.putExtra("mode", true);
                intentad.putParcelableArrayListExtra("select", cityList);
                intentad.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intentad, REQUEST_SEARCH_CITY);
				break;
			case R.id.bt_clear : // 清空选项按钮
				// The static lists are cleared in place, so the next picker launch sends an empty
				// select list.
				params.clear();
				if (complist != null && complist.size() > 0) {
					complist.clear();
				}

				if (statusList != null && statusList.size() > 0) {
					statusList.clear();
				}

				if (cityList != null && cityList.size() > 0) {
					cityList.clear();
				}
				etCompanyName.setText("");
				companyType.setText("");
				hezuoStatus.setText("");
				cities.setText("");
				etPhone.setText("");
				break;
			case R.id.bt_confirm_search:
				setParams(); // 拼装服务器需要的参数;
				// setParams has already refreshed the five strings compared here; when all are
				// empty, ids stored by earlier picks are dropped as well.
				if ("".equals(companyName) && "".equals(telNumber) && "".equals(comType) && "".equals(hzStatus) && "".equals(cityText)) {
					params.clear();
				}
				StringBuilder sbOfStatus = new StringBuilder();
				// The trailing comma is trimmed below: "1,2,3," has length 6, deleteCharAt(5)
				// leaves "1,2,3". Because this runs after the clear above, even an empty search
				// returns a status entry.
				sbOfStatus.append("1,2,3,");
				if ("".equals(hzStatus)) { // 未选合作状态时按默认状态搜索
					params.put("status", sbOfStatus.deleteCharAt(sbOfStatus.length() - 1).toString());
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("adparams", (Serializable) params);
				intent.putExtras(bundle);
				// The caller gets result code 90 rather than RESULT_OK, with params under the same
				// adparams key that onCreate reads.
				setResult(90, intent);
				finish();
				break;
		}
	}

	/**
	 * 把编辑框和文本框中获取到的数据拼装在一起
	 */
	public void setParams() {

		// The text boxes are trimmed but the three picker labels are read as shown, so a label
		// with a trailing space still counts as non-empty.
		companyName = etCompanyName.getEditableText().toString().trim();
		telNumber = etPhone.getEditableText().toString().trim();
		comType = companyType.getText().toString();
		hzStatus = hezuoStatus.getText().toString();
		cityText = cities.getText().toString();

		// Both branches store the field value, so an empty box writes "" and overwrites any
		// earlier name or phone.
		if (!"".equals(companyName)) {
			params.put("search_orgname", companyName);
		} else {
			params.put("search_orgname", "");
		}
		if (!"".equals(telNumber)) {
			params.put("search_phone", telNumber);

		} else {
			params.put("search_phone", "");
		}
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers return no RESULT_OK and leave params and labels untouched.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SEARCH_CITY) {
                cityList = (ArrayList<City>) data.getSerializableExtra("result");
                cityName = new StringBuilder();
                StringBuilder sbOftenCity = new StringBuilder();
                // An empty or missing result clears the city filter; otherwise each id is followed
                // by a comma and each name by a space.
                if (cityList == null || cityList.size() == 0) {
                    cities.setTextColor(getResources().getColor(R.color.text_color));
                    params.put("search_org_city", "");
					cities.setText("");
                } else {
                    for (City city : cityList) {
                        sbOftenCity.append(city.getId() + ",");
                        cityName.append(city.getName() + " ");
                    }
                    // The list is non-empty here, so the builder ends in a comma and deleteCharAt
                    // stays in range: ids 5 and 8 give "5,8," and then "5,8".
                    params.put("search_org_city", sbOftenCity.deleteCharAt(sbOftenCity.length()-1).toString());
				cities.setText(cityName);
                }
			} else if (requestCode == REQUEST_SEARCH_COMPANY_TYPE) {
				complist = (ArrayList<SelectInfo>) data
				        .getSerializableExtra("result");
				comTypeName = new StringBuilder();
				StringBuilder sbOfcomType = new StringBuilder();
				if (complist == null || complist.size() == 0) {
                    companyType.setTextColor(getResources().getColor(R.color.text_color));
                    params.put("company_type", "");
					companyType.setText("");
				} else {
					for (SelectInfo sCompany : complist) {
                        sbOfcomType.append(sCompany.getId() + ",");
						comTypeName.append(sCompany.getName() + " ");
					}
                    // Same joining as for cities: ids 2 and 4 give "2,4", while the label keeps
                    // its trailing space, as in "A B ".
                    params.put("company_type", sbOfcomType.deleteCharAt(sbOfcomType.length()-1).toString());
					companyType.setText(comTypeName);
				}
			} else if (requestCode == REQUEST_SEARCH_STATUS) {
				statusList = (ArrayList<SelectInfo>) data
				        .getSerializableExtra("result");
				comStatus = new StringBuilder();
				StringBuilder sbOfStatus = new StringBuilder();
				if (statusList == null || statusList.size() == 0) {
                    hezuoStatus.setTextColor(getResources().getColor(R.color.text_color));
                    params.put("status", "");
					hezuoStatus.setText("");
				} else {
					for (SelectInfo sStatus : statusList) {
						sbOfStatus.append(sStatus.getId() + ",");
						comStatus.append(sStatus.getName() + " ");
					}
					// Picking statuses here replaces the "1,2,3" default that confirm adds only
					// when the status label is empty.
					params.put("status", sbOfStatus.deleteCharAt(sbOfStatus.length()-1).toString());
					hezuoStatus.setText(comStatus);
				}
			}
		}
	}

	private void getView() {

		titleLayout = (RelativeLayout) findViewById(R.id.layout_contact_search_title);

		titleTv = (TextView) titleLayout.findViewById(R.id.tv_back);

		optional = (ImageButton) titleLayout.findViewById(R.id.iv_optional);

		more = (ImageButton) titleLayout.findViewById(R.id.iv_more);

		layoutBack = (RelativeLayout) titleLayout.findViewById(R.id.layout_back);
		
		etCompanyName = (EditText) findViewById(R.id.et_company_search);

		etPhone = (EditText) findViewById(R.id.et_phone_search);
		
		rlCompanyType = (RelativeLayout) findViewById(R.id.layout_company_type);
		
		rlHeZuoStatus = (RelativeLayout) findViewById(R.id.layout_hezuo_status);

		rlCity = (RelativeLayout) findViewById(R.id.layout_city_search);
		
		companyType = (TextView) findViewById(R.id.tv_company_type);
		
		hezuoStatus = (TextView) findViewById(R.id.tv_hezuo_status);

		cities = (TextView) findViewById(R.id.tv_city_search);

		confirm = (Button) findViewById(R.id.bt_confirm_search);

		btClear = (Button) findViewById(R.id.bt_clear);

	}

	private void initView() {

		titleTv.setText(R.string.advanced_search);
		titleTv.setTextSize(18);
		optional.setVisibility(View.GONE);
		more.setVisibility(View.GONE);

		confirm.setOnClickListener(this);
		rlCompanyType.setOnClickListener(this);
		rlCity.setOnClickListener(this);
		rlHeZuoStatus.setOnClickListener(this);
		layoutBack.setOnClickListener(this);
		btClear.setOnClickListener(this);

		// Name and phone are restored from the map values, but the three picker labels come from
		// the static builders, and each is set only when its params value is non-empty.
		if (params != null && params.size() > 0) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
				if ("search_orgname".equals(entry.getKey()) && (entry.getValue() != null && !"".equals(entry.getValue()))) {
					etCompanyName.setText(entry.getValue());//把选择公司名称取出来
				}
				if ("company_type".equals(entry.getKey()) && (entry.getValue() != null && !"".equals(entry.getValue()))) {
					companyType.setText(comTypeName);//把选择的公司的类型取出来
				}
				if ("status".equals(entry.getKey()) && (entry.getValue() != null && !"".equals(entry.getValue()))) {
					hezuoStatus.setText(comStatus);//把选择的公司的合作状态取出来
				}
				if ("search_org_city".equals(entry.getKey()) && (entry.getValue() != null && !"".equals(entry.getValue()))) {
					cities.setText(cityName);//把选择常去的城市取出来
				}
				if ("search_phone".equals(entry.getKey()) && (entry.getValue() != null && !"".equals(entry.getValue()))) {
					etPhone.setText(entry.getValue());//把搜索的电话号码取出来
				}
			}
		}
	}

	/**
	 * 合作状态的选项列表
	 */
	private List<SelectInfo> getStatusList() {
		// A fresh list is built on each call; the first option's second field is empty, unlike the
		// other four.
		List<SelectInfo> list = new ArrayList<>();
		list.add(new SelectInfo(0, "", "全部", 0));
		list.add(new SelectInfo(1, "0", "未合作", 0));
		list.add(new SelectInfo(2, "1", "申请中", 0));
		list.add(new SelectInfo(3, "2", "待我同意", 0));
		list.add(new SelectInfo(4, "3", "已合作", 0));
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onPageEnd use the same page name so the analytics library can pair them.
		MobclickAgent.onPageStart("SearchActivity"); // 手动统计页面("SearchActivity"为页面名称，可自定义)
		MobclickAgent.onResume(this); // 统计时长
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SearchActivity");
		MobclickAgent.onPause(this);

	}
}
