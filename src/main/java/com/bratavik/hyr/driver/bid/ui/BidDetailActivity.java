/*
 * Shows one freight bid (exchange) and lets the driver place a price on it from an on-screen
 * numeric keypad. onCreate binds the static views and then requests the bid by the "bid_id" intent
 * extra. When the reply parses, mExchange is set and showPage fills in the summary, the countdown,
 * the detail block and the winner block. The countdown runs in minutes while more than ten minutes
 * remain and in seconds after that. When it ends, the "to bid" button is hidden and the remaining
 * seconds are set to 0, which onClick then checks. A confirmed keypad entry is posted by
 * requestQuote, which closes the screen on success.
 */
package com.bratavik.hyr.driver.bid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.bid.entity.BidInfo;
import com.bratavik.hyr.driver.bid.entity.Exchange;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.widget.CustomDialog;
import com.bratavik.hyr.driver.widget.ProDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BidDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Activity context, used for toasts, dialogs, analytics events and the DataSync requests.
	 */
	private Context mContext;
	/**
	 * The bid returned by getExchange. It stays null until the response arrives and parses, and
	 * every display method reads from it.
	 */
	private Exchange mExchange;
	/**
	 * Winner details, set only when the detail response has a "winbidInfo" member. setupBidView
	 * reads it.
	 */
	private BidInfo bidInfo = null;
	/**
	 * Progress dialog for whichever request is running. Each request creates a new one and its
	 * listeners dismiss it.
	 */
	private ProDialog mProDialog;
	/**
	 * The countdown that is currently running. It is replaced when the minute timer hands over to
	 * the second timer, so onDestroy always cancels the live one.
	 */
	private CountDownTimer mCountDownTimer;
	private LinearLayout llShowDetail, llBidWinner, llTempRange, llDetailSendByThem;
	private LinearLayout llBidKeyboard;
	private TextView tvSponsorType, tvSponsor, tvFromCity, tvToCity, tvTrunk,
			tvCountdown, tvLoadtime, tvStartCity, tvLoadAddr, tvEndCity,
			tvUnloadAddr, tvTruckLengthTitle, tvTruckLength, tvCarriageType,
			tvTempRange, tvWeight, tvVolume, tvGoodsType, tvReceipt,
			tvContact, tvDuring, tvRemark, tvBidder, tvBidPrice, tvBidTime,
			tvBidLogo, tvTaskShow, tvCargo;
	private ImageView ivCall, ivStatus;
	private TextView tvBack;
	
	private Button btnToBid,
			btnKeyOne, btnKeyTwo, btnKeyThree, btnKeyFour,
			btnKeyFive, btnKeySix, btnKeySeven, btnKeyEight, btnKeyNine, btnKeyZero,
			btnKeyDelete, btnKeyBid, btnKeyZeroZ;
	private EditText etInputBid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_ALT_FOCUSABLE_IM on a focusable window means it does not interact with the soft
		// input method, so the system keyboard does not open for etInputBid. Digits come only from
		// the keypad buttons.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		setContentView(R.layout.activity_bid_detail);
		mContext = this;
		// Clears a static flag shared with MainActivity before the bid loads.
		MainActivity.imgShow_Bid = false;
		// Views must be bound before the request is sent, because setupReceiveViews writes into
		// the fields that initView assigns.
		initView();
		getExchange();
	}
	
	

	@Override
	public void onClick(View v) {
		// Dispatches every click registered in initView and setupReceiveViews: dialing, keypad
		// open and close, bid confirmation, digit entry, and opening the task screen.
		switch (v.getId()) {
		case R.id.iv_bid_detail_call:
			MobclickAgent.onEvent(mContext,"call");
			String phone = mExchange.getPhone();
			String tel = mExchange.getTel();
			// At least one number is needed. The mobile number is preferred and the landline is
			// used only when it is empty; for example, an empty phone and a non-empty tel dial the
			// tel.
			if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(tel)) {
				ToastUtils.show(mContext, R.string.tip_empty_bid_contact);
			} else {
				Intent intent = new Intent(Intent.ACTION_DIAL); //只弹出拨号界面
				intent.setData(Uri.parse("tel:"
						+ (TextUtils.isEmpty(phone) ? tel : phone)));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
		case R.id.ll_bid_detail_show_zone:
			// Tapping the detail area closes the keypad. The bid button comes back only while time
			// remains, and both countdowns' onFinish set that value to 0.
			llBidKeyboard.setVisibility(View.GONE);
			if(mExchange.getRemaining_seconds()>0){
				btnToBid.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_bid_detail_to_bid:
			MobclickAgent.onEvent(mContext,"to_bid");

			btnToBid.setVisibility(View.GONE);
			// Swaps the button for the keypad and scrolls so the newly visible keypad is on
			// screen.
			llBidKeyboard.setVisibility(View.VISIBLE);
			ScrollView sv = (ScrollView)findViewById(R.id.scroll_id);
			LinearLayout inner = (LinearLayout)findViewById(R.id.out_id);
			scrollToBottom(sv,inner);
			break;
		case R.id.btn_bid_detail_key_ok:
			final String money = etInputBid.getText().toString();
			// The text must be non-empty and all digits, so "" or a pasted "12.5" is rejected with
			// a toast. The OK key is also disabled while the field is empty; see the TextWatcher
			// in initView.
			if (!TextUtils.isEmpty(money) && TextUtils.isDigitsOnly(money)) {
				
				CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
				builder.setMessage("您的出价："+ money +"元，请确认！");
				builder.setPositiveButton("出价",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								// The price is sent only after the driver confirms the amount in
								// the dialog. Cancelling just closes the dialog and keeps the
								// typed text.
								requestQuote(money);
							}
						});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				
				
			} else {
				ToastUtils.show(mContext, R.string.tip_bid_input);
			}
			break;
		case R.id.btn_bid_detail_key_one:
			insertText(etInputBid,"1");
			break;
		case R.id.btn_bid_detail_key_two:
			insertText(etInputBid,"2");
			break;
		case R.id.btn_bid_detail_key_three:
			insertText(etInputBid,"3");
			break;
		case R.id.btn_bid_detail_key_four:
			insertText(etInputBid,"4");
			break;
		case R.id.btn_bid_detail_key_five:
			insertText(etInputBid,"5");
			break;
		case R.id.btn_bid_detail_key_six:
			insertText(etInputBid,"6");
			break;
		case R.id.btn_bid_detail_key_seven:
			insertText(etInputBid,"7");
			break;
		case R.id.btn_bid_detail_key_eight:
			insertText(etInputBid, "8");
			break;
		case R.id.btn_bid_detail_key_nine:
			insertText(etInputBid, "9");
			break;
		case R.id.btn_bid_detail_key_zero_zero:
			// Zero keys do nothing while the field is empty, so a bid cannot begin with "0" or
			// "00" typed into an empty field.
			if(!TextUtils.isEmpty(etInputBid.getText().toString().trim()))
				insertText(etInputBid, "00");
			break;
		case R.id.btn_bid_detail_key_zero:
			if(!TextUtils.isEmpty(etInputBid.getText().toString().trim()))
				insertText(etInputBid, "0");
			break;
		case R.id.btn_bid_detail_key_delete:
			Editable editor = etInputBid.getText();
			// Delete is ignored on an empty field. deleteText removes the character before the
			// cursor.
			if(editor.length()>0){
				deleteText(etInputBid);
			}
			break;
		case R.id.tv_bid_detail_show_task:
			MobclickAgent.onEvent(mContext,"show_task");
			Intent tskIntent = new Intent(this, BidTaskActivity.class);
			// Passes the bid id under the same "bid_id" key that this screen reads in getExchange.
			tskIntent.putExtra("bid_id", mExchange.getId());
			tskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(tskIntent);
			break;
		}
	}

	/**
	 * Fetches the bid detail and shows it. The "bid_id" extra is sent as "search_id". A code of 0
	 * parses "data" into mExchange and optional "winbidInfo" into bidInfo. Any other code toasts
	 * the server "message", and any parse exception or network error shows the generic failure
	 * toast.
	 */
	private void getExchange() {
		mProDialog = new ProDialog(this, "正在获取竞价信息...");
		mProDialog.show();
		String bidId = getIntent().getStringExtra("bid_id");
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The dialog is dismissed first, so it closes whether parsing succeeds or throws.
				mProDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						// The "data" member is read twice: as an object to test for winbidInfo,
						// and as a string for Gson to map onto Exchange.
						JSONObject object = jsonObject.getJSONObject("data");
						String data = jsonObject.getString("data");
						if (object.has("winbidInfo")) {
							// bidInfo is parsed before mExchange is set, so setupBidView, reached
							// through showPage, can use it.
							bidInfo = new Gson().fromJson(
									object.getString("winbidInfo"),
									BidInfo.class);
						}
						Exchange exchange = new Gson().fromJson(data,
								new TypeToken<Exchange>() {
								}.getType());
						// showPage runs only for a non-null result, so the views are never filled
						// from a null bid.
						if (exchange != null) {
							mExchange = exchange;
							showPage();
						}
					} else {
						ToastUtils.show(mContext, jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					ToastUtils.show(mContext, R.string.error_net_failed);
					e.printStackTrace();
				} catch (Exception e) {
					ToastUtils.show(mContext, R.string.error_net_failed);
					e.printStackTrace();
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

		Map<String, String> params = new HashMap<String, String>();
		params.put("search_id", bidId);
		new DataSync(mContext).bidDetail(params, listener, errorListener);
	}

	/**
	 * Fills the summary header and countdown first, then the detail block and the bid button
	 * state.
	 */
	private void showPage() {
		setupViews();
		setupReceiveViews();
	}

	/**
	 * Fills the summary header (status icon, sponsor, route, truck and cargo lines) and starts the
	 * countdown.
	 */
	private void setupViews() {
		final Resources resource = getResources();
		ivStatus = (ImageView)findViewById(R.id.iv_status);
		// Remaining time takes precedence over status. With time left, the in-progress icon is
		// shown whatever the status is. Status 5 picks the icon from isWinBid "1" or "0". Statuses
		// 0 and 6 share one icon, and any other case leaves the icon untouched.
		if(mExchange.getRemaining_seconds()>0){
			ivStatus.setBackgroundResource(R.drawable.jingxing);
		}else if(mExchange.getStatus()==5){
			if("1".equals(mExchange.getIsWinBid())){
				ivStatus.setBackgroundResource(R.drawable.zhongbiao);
			}else if("0".equals(mExchange.getIsWinBid())){
				ivStatus.setBackgroundResource(R.drawable.weizhong);
			}
		}else if(mExchange.getStatus()==0){
			ivStatus.setBackgroundResource(R.drawable.jieshu);
		}else if(mExchange.getStatus()==6){
			ivStatus.setBackgroundResource(R.drawable.jieshu);
		}
		tvSponsorType = (TextView) findViewById(R.id.tv_bid_sponsor_type);
		tvSponsorType.setBackgroundColor(getResources().getColor(CompanyTypeHelper
				.getCompanyTypeColor(mExchange.getCompany_type())));
		tvSponsorType.setText(mExchange.getCompany_type_name());

		tvSponsor = (TextView) findViewById(R.id.tv_bid_sponsor);
		tvSponsor.setText(mExchange.getOrgname());

		tvFromCity = (TextView) findViewById(R.id.tv_bid_from_city);
		tvFromCity.setText(mExchange.getFromcity_name());

		tvToCity = (TextView) findViewById(R.id.tv_bid_to_city);
		tvToCity.setText(mExchange.getTocity_name());

		tvTrunk = (TextView) findViewById(R.id.tv_bid_trunk_required);
		// Joins length and carriage type with localized units and separator, for example 9.6 plus
		// the meter unit, then the comma separator and the type name.
		tvTrunk.setText(mExchange.getLength()
				+ resource.getString(R.string.unit_meter)
				+ resource.getString(R.string.bid_separator_comma)
				+ mExchange.getCarriagetype_name());

		tvCargo = (TextView) findViewById(R.id.tv_bid_cargo);
		tvCargo.setText(mExchange.getWeight()
				+ resource.getString(R.string.unit_ton)
				+ resource.getString(R.string.bid_separator_comma)
				+ mExchange.getVolume()
				+ resource.getString(R.string.unit_cube_symbol));

		tvCountdown = (TextView) findViewById(R.id.tv_bid_countdown);
		
		// Seconds converted to milliseconds as an int. Zero, or status 5, shows the closed text
		// and starts no timer.
		int leftMillis = mExchange.getRemaining_seconds() * 1000;
		if (leftMillis == 0 || mExchange.getStatus() == 5) {
			tvCountdown.setText(resource.getString(R.string.bid_closed));
		} else {
			// More than ten minutes (600000 ms) left: show whole minutes and tick once a minute.
			if (leftMillis > 600000) {
				tvCountdown.setText(getTickStr(leftMillis, 1));
				mCountDownTimer = new CountDownTimer(leftMillis, 60000) {
					@Override
					public void onTick(long millisUntilFinished) {
						
						tvCountdown.setText(getTickStr(millisUntilFinished, 1));
						// The first tick below ten minutes hands over to a per-second timer. For
						// example, a start of 605000 ms shows "10" minutes, and the next tick near
						// 545000 ms cancels this timer and starts a second-level one showing 9
						// minutes 5 seconds. The new timer is stored in mCountDownTimer so that
						// onDestroy cancels it.
						if (millisUntilFinished < 600000) {
							// 剩余不足十分钟时改为按秒倒计时
							cancel();
							tvCountdown.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
							tvCountdown.setText(getTickStr(millisUntilFinished, 2));
							
							mCountDownTimer = new CountDownTimer(millisUntilFinished, 1000) {
								@Override
								public void onTick(long millisUntilFinished) {
									tvCountdown.setText(getTickStr(
											millisUntilFinished, 2));
								}

								@Override
								public void onFinish() {
									// The view is looked up again rather than using btnToBid.
									// Hiding it and zeroing the remaining seconds stop the
									// detail-area tap from showing the button again.
									findViewById(R.id.btn_bid_detail_to_bid).setVisibility(View.GONE);
									mExchange.setRemaining_seconds(0);
									tvCountdown.setText(resource.getString(R.string.bid_closed));
								}
							}.start();

						}
					}

					@Override
					public void onFinish() {
						tvCountdown.setText(resource.getString(R.string.bid_closed));
					}
				}.start();
			} else {
				// Ten minutes or less from the start: highlight the text and count down by the
				// second straight away.
				tvCountdown.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
				tvCountdown.setText(getTickStr(leftMillis, 2));
				mCountDownTimer = new CountDownTimer(leftMillis, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						tvCountdown.setText(getTickStr(millisUntilFinished, 2));
					}

					@Override
					public void onFinish() {
						findViewById(R.id.btn_bid_detail_to_bid).setVisibility(View.GONE);
						mExchange.setRemaining_seconds(0);
						tvCountdown.setText(resource.getString(R.string.bid_closed));
					}
				}.start();
			}
		}
	}

	/**
	 * Binds the views that exist before any data arrives and registers this activity as the click
	 * listener for the call icon, detail area, task link and every keypad key. The bid button gets
	 * its listener later in setupReceiveViews.
	 */
	private void initView() {
		llDetailSendByThem = (LinearLayout)findViewById(R.id.ll_bid_detail_sendbythem);
		llBidKeyboard = (LinearLayout)findViewById(R.id.ll_bid_detail_keyboard);
		llDetailSendByThem.setVisibility(View.VISIBLE);
		llShowDetail = (LinearLayout) findViewById(R.id.ll_bid_detail_show_zone);
		llShowDetail.setOnClickListener(this);

		ivCall = (ImageView) findViewById(R.id.iv_bid_detail_call);
		ivCall.setOnClickListener(this);

		tvLoadtime = (TextView) findViewById(R.id.tv_bid_detail_load_time);
		tvStartCity = (TextView) findViewById(R.id.tv_bid_detail_start_city);
		tvLoadAddr = (TextView) findViewById(R.id.tv_bid_detail_load_addr);
		tvEndCity = (TextView) findViewById(R.id.tv_bid_detail_end_city);
		tvUnloadAddr = (TextView) findViewById(R.id.tv_bid_detail_unload_addr);
		tvTruckLengthTitle = (TextView) findViewById(R.id.tv_bid_detail_truck_length_title);
		tvTruckLength = (TextView) findViewById(R.id.tv_bid_detail_truck_length);
		tvCarriageType = (TextView) findViewById(R.id.tv_bid_detail_carriage_type);
		llTempRange = (LinearLayout) findViewById(R.id.ll_bid_detail_temp_range);
		tvTempRange = (TextView) findViewById(R.id.tv_bid_detail_temp_range);
		tvWeight = (TextView) findViewById(R.id.tv_bid_detail_weight);
		tvVolume = (TextView) findViewById(R.id.tv_bid_detail_volume);
		tvGoodsType = (TextView) findViewById(R.id.tv_bid_detail_goods_type);
		tvReceipt = (TextView) findViewById(R.id.tv_bid_detail_need_receipt);
		tvContact = (TextView) findViewById(R.id.tv_bid_detail_contact);
		tvDuring = (TextView) findViewById(R.id.tv_bid_detail_during);
		tvRemark = (TextView) findViewById(R.id.tv_bid_detail_remark);
		tvTaskShow = (TextView) findViewById(R.id.tv_bid_detail_show_task);
		tvTaskShow.setOnClickListener(this);
		btnToBid = (Button) findViewById(R.id.btn_bid_detail_to_bid);
		llBidWinner = (LinearLayout) findViewById(R.id.ll_bid_detail_bid);
		tvBidder = (TextView) findViewById(R.id.tv_bid_bidder);
		tvBidPrice = (TextView) findViewById(R.id.tv_bid_price);
		tvBidTime = (TextView) findViewById(R.id.tv_bid_time);
		tvBidLogo = (TextView) findViewById(R.id.tv_bid_logo);
		
		// 竞价键盘初始化
		etInputBid = (EditText)findViewById(R.id.et_bid_detail_input);
		
		// Gives the input field focus so it has a cursor position, which insertText and deleteText
		// use.
		etInputBid.requestFocus();
    	
    	etInputBid.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
           
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
           
            }
            
            @Override
            public void afterTextChanged(Editable s) {
           
                // The OK key is enabled and highlighted only while the field has text. Deleting
                // back to empty greys it and disables it again.
                if(s.length() > 0){
              	btnKeyBid.setBackgroundColor(getResources().getColor(R.color.text_color_pressed));
              	btnKeyBid.setTextColor(getResources().getColor(R.color.white));
                btnKeyBid.setEnabled(true);
                }else{
              	btnKeyBid.setBackgroundColor(getResources().getColor(R.color.input_background_color));
              	btnKeyBid.setTextColor(getResources().getColor(R.color.text_color_grey));
                btnKeyBid.setEnabled(false);
                }
            }
        });
		
		btnKeyOne = (Button)findViewById(R.id.btn_bid_detail_key_one);
		btnKeyOne.setOnClickListener(this);
		btnKeyTwo = (Button)findViewById(R.id.btn_bid_detail_key_two);
		btnKeyTwo.setOnClickListener(this);
		btnKeyThree = (Button)findViewById(R.id.btn_bid_detail_key_three);
		btnKeyThree.setOnClickListener(this);
		btnKeyFour = (Button)findViewById(R.id.btn_bid_detail_key_four);
		btnKeyFour.setOnClickListener(this);
		btnKeyFive = (Button)findViewById(R.id.btn_bid_detail_key_five);
		btnKeyFive.setOnClickListener(this);
		btnKeySix = (Button)findViewById(R.id.btn_bid_detail_key_six);
		btnKeySix.setOnClickListener(this);
		btnKeySeven = (Button)findViewById(R.id.btn_bid_detail_key_seven);
		btnKeySeven.setOnClickListener(this);
		btnKeyEight = (Button)findViewById(R.id.btn_bid_detail_key_eight);
		btnKeyEight.setOnClickListener(this);
		btnKeyNine = (Button)findViewById(R.id.btn_bid_detail_key_nine);
		btnKeyNine.setOnClickListener(this);
		btnKeyZero = (Button)findViewById(R.id.btn_bid_detail_key_zero);
		btnKeyZero.setOnClickListener(this);
		btnKeyZeroZ = (Button)findViewById(R.id.btn_bid_detail_key_zero_zero);
		btnKeyZeroZ.setOnClickListener(this);
		btnKeyDelete = (Button)findViewById(R.id.btn_bid_detail_key_delete);
		btnKeyDelete.setOnClickListener(this);
		btnKeyBid = (Button)findViewById(R.id.btn_bid_detail_key_ok);
		btnKeyBid.setOnClickListener(this);
		
	}

	/**
	 * Fills the full detail block from mExchange. It also decides whether the bid button or the
	 * task link is shown.
	 */
	private void setupReceiveViews() {
		tvLoadtime.setText(mExchange.getLoadtime());
		tvStartCity.setText(mExchange.getFromcity_name());
		tvLoadAddr.setText(mExchange.getFromarea());
		tvEndCity.setText(mExchange.getTocity_name());
		tvUnloadAddr.setText(mExchange.getToarea());
		// An ismulti value of 1 replaces the length row with a multi-vehicle label. Otherwise the
		// length is shown in meters.
		if (mExchange.getIsmulti() == 1) {// 多车
			tvTruckLengthTitle.setText("车辆要求：");
			tvTruckLength.setText("多车");
		} else {
			tvTruckLengthTitle.setText("车        长：");
			tvTruckLength.setText(mExchange.getLength() + "米");
		}
		tvCarriageType.setText(mExchange.getCarriagetype_name());
		// The temperature row is shown only when the carriage type name equals this literal, and
		// then it shows the sub-type name.
		if ("冷藏".equals(mExchange.getCarriagetype_name())) {
			llTempRange.setVisibility(View.VISIBLE);
			tvTempRange.setText(mExchange.getSubcarriagetype_name());
		} else {
			llTempRange.setVisibility(View.GONE);
		}
		tvWeight.setText(mExchange.getWeight() + "吨");
		tvVolume.setText(mExchange.getVolume() + "米³");
		tvGoodsType.setText(mExchange.getGoodstype_name());
		tvReceipt.setText(mExchange.getIsreceipt() == 1 ? "需要" : "不需要");
		tvContact.setText(mExchange.getContact());
		tvDuring.setText(mExchange.getTransittime() + "小时");
		tvRemark.setText(mExchange.getRemark());
		// Bidding is offered only while the status is below 5 and time remains, and its click
		// listener is attached only in that case. Otherwise the task link is shown instead.
		if (mExchange.getStatus() < 5 && mExchange.getRemaining_seconds() > 0) {
			btnToBid.setVisibility(View.VISIBLE);
			btnToBid.setOnClickListener(this);
			tvTaskShow.setVisibility(View.GONE);
		} else {
			btnToBid.setVisibility(View.GONE);
			tvTaskShow.setVisibility(View.VISIBLE);
		}
		if (mExchange.getStatus() == 5) {
			setupBidView();
		}
	}

	/**
	 * Used only for status 5. A non-winner ("0") hides the task link. Any other value shows the
	 * winner block, which requires bidInfo to have been parsed from "winbidInfo".
	 */
	private void setupBidView() {
		if ("0".equals(mExchange.getIsWinBid())) { //未中标
			tvTaskShow.setVisibility(View.GONE);
		} else {
			llBidWinner.setVisibility(View.VISIBLE);
			tvBidPrice.setText(bidInfo.getPrice());
			tvBidTime.setText(bidInfo.getDealtime());

			// A user_type of "0" shows the vehicle: plate, length and carriage type, with the
			// first two characters of the plate as the logo, so the plate must have at least two
			// characters. Other types show the organization name and its company-type label and
			// color.
			if ("0".equals(bidInfo.getUser_type())) {// 车主显示
				tvBidder.setText(bidInfo.getCarnum() + "\n"
						+ bidInfo.getLength() + "米，"
						+ bidInfo.getCarriagetype_name());
				tvBidLogo.setText(bidInfo.getCarnum().substring(0, 2));
			} else {// 托运方显示
				tvBidder.setText(bidInfo.getOrgname());
				tvBidLogo.setText(CompanyTypeHelper.getCompanyType(mContext,
						bidInfo.getCompany_type()));
				tvBidLogo.setBackgroundResource(CompanyTypeHelper
						.getCompanyTypeColor(bidInfo.getCompany_type()));
			}
		}
	}

	/**
	 * Posts the confirmed price with this bid's id as "exchange_id". A code of 0 toasts success
	 * and closes the screen. Otherwise the server message is shown and the screen stays open so
	 * the driver can try again.
	 */
	private void requestQuote(String price) {
		mProDialog = new ProDialog(this, "正在出价...");
		mProDialog.show();
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					mProDialog.dismiss();
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						ToastUtils.show(mContext, R.string.tip_bid_succ);
						finish();
					} else {
						ToastUtils.show(mContext, jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					ToastUtils.show(mContext, R.string.error_net_failed);
					e.printStackTrace();
				} catch (Exception e) {
					ToastUtils.show(mContext, R.string.error_net_failed);
					e.printStackTrace();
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

		Map<String, String> params = new HashMap<String, String>();
		params.put("exchange_id", mExchange.getId());
		params.put("price", price);
		new DataSync(mContext).bidQuote(params, listener,
				errorListener);
	}

	/**
	 * Closes the screen. It takes a View so its signature matches a click handler.
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * Formats a countdown. Type 1 gives whole minutes only, so 605000 gives 10. Any other type
	 * gives minutes and seconds, so 125000 gives 2 minutes 5 seconds. Both use truncating
	 * division, and the countdown suffix is appended.
	 */
	private String getTickStr(long millis, int timeType) {
		String result;
		if (timeType == 1) {
			String minuteUnit = getResources().getString(R.string.unit_minite);
			result = millis / 60000 + minuteUnit + getResources().getString(R.string.timer_countdown_suffix);
		} else {
			String minuteUnit = getResources().getString(R.string.unit_minite);
			String secondUnit = getResources().getString(R.string.unit_second);
			result = millis / 60000 + minuteUnit + (millis / 1000) % 60 + secondUnit + getResources().getString(R.string.timer_countdown_suffix);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Page tracking: start here is paired with end in onPause.
		MobclickAgent.onPageStart("BidDetailActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BidDetailActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels the live timer so no ticks update views after the activity is gone.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		super.onDestroy();
	}
	   

    /**
     * 让Scrollview自动滚动到底部
     * @param scroll
     * @param inner  必须是 scrollview的孩子
     */
    public static void scrollToBottom(final View scroll, final View inner) {
       // The Handler is created on the calling (UI) thread. Posting defers the scroll until after
       // the pending layout pass, so the newly visible keypad has its measured height.
       Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                // Scrolls so the bottom of the content lines up with the bottom of the viewport.
                // For example, 1800 content and 1200 viewport give 600. Shorter content gives a
                // negative value, which is clamped to 0.
                int offset = inner.getMeasuredHeight() - scroll.getHeight();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(0, offset);
            }
        });
       
    }
    
    /**
	    * 获得光标所在的位置
	    *
	    * @param mEditText
	    * @return
	    */
	   private int getEditTextCursorIndex(EditText mEditText) {
	       // The selection start doubles as the caret position when nothing is selected.
	       return mEditText.getSelectionStart();
	   }
	   
	   /**
	    * 在光标所在的位置插入指定内容
	    *
	    * @param mEditText
	    * @param mText
	    */
	   private void insertText(EditText mEditText, String mText) {
	       // Inserts at the caret rather than appending, so digits can be entered in the middle of
	       // the number.
	       mEditText.getText().insert(getEditTextCursorIndex(mEditText), mText);
	   }

	   /**
	    * 在光标所在删除之前的所在一位数
	    *
	    * @param mEditText
	    */
	   private void deleteText(EditText mEditText) {
		   if(!TextUtils.isEmpty(mEditText.getText().toString())){
			   int cursorIndex = getEditTextCursorIndex(mEditText);
			   if (cursorIndex > 0) {
				   // Removes one character before the caret. For example, "1234" with the caret at
				   // 3 becomes "124". A caret at 0 deletes nothing.
				   mEditText.getText().delete(cursorIndex-1, cursorIndex);
			   }
		   }
	        
	  }
	 
}
