/*
 * Runs the driver app's main screen: a ViewPager of three fragments (contacts, tasks, bids) under
 * a tab indicator, a left sliding menu with the current user's profile and QR card, and a popup
 * offering share, feedback and help. onCreate starts the push service and registers a local
 * broadcast receiver, then builds the views. The side-menu views are looked up only after
 * initSlidingMenu has attached the menu layout. Incoming message and team-join broadcasts set tab
 * dots, update the side menu, or send refresh messages to the Handlers that the fragments register
 * through the setters. Exit runs a confirm dialog, then loginOut, then clearCache and pushCancel,
 * and ends with finish().
 */
package com.bratavik.hyr.driver.main.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.LogUtils;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.bid.ui.BidFragment;
import com.bratavik.hyr.driver.common.Constants;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.entity.DictModel;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.CitySyncHelper;
import com.bratavik.hyr.driver.common.utils.DictSyncHelper;
import com.bratavik.hyr.driver.common.utils.GuideHelper;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.contact.ui.ContactDetailActivity;
import com.bratavik.hyr.driver.contact.ui.ContactFragment;
import com.bratavik.hyr.driver.main.entity.Org;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.driver.main.zxing.CaptureActivity;
import com.bratavik.hyr.driver.service.location.LocationPersistents;
import com.bratavik.hyr.driver.service.push.PushService;
import com.bratavik.hyr.driver.task.ui.TaskFragment;
import com.bratavik.hyr.driver.widget.CaptureImgDialog;
import com.bratavik.hyr.driver.widget.FeedbackDialog;
import com.bratavik.hyr.driver.widget.MessageDialog;
import com.bratavik.hyr.driver.widget.PopMenu;
import com.bratavik.hyr.driver.widget.ProDialog;
import com.bratavik.hyr.driver.widget.ShareDialog;
import com.bratavik.hyr.driver.widget.TabPageIndicator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.igexin.sdk.PushManager;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener,OnGuideListener{
	
	/**
	 * Action strings for the two in-app broadcasts handled by mBroadcastReceiver; senders must use
	 * exactly these values or the receiver never matches them.
	 */
	private final String ACTION_NAME = "com.bratavik.hyr.driver.main.ui.SMS_MESSAGE_NOTIFICATION";
	private final String TRUNK_JOIN = "com.bratavik.hyr.driver.main.ui.SMS_TRUNK_JOIN";
	/**
	 * Static, so other classes can reach the indicator; its getImages() list holds one dot view
	 * per tab, indexed by tab position 0 to 2.
	 */
	public static TabPageIndicator mIndicator;
	private String[] mTabs;
	private TabPageIndicatorAdapter tabAdapter;
	
	private SlidingMenu mSlidingMenu;
	private boolean menuOpen = false;
	
	private PopMenu pMMore;
	private Button leftBt,sortBt,moreBt,addBt;
	private ViewPager mViewPager;
	
	private Handler contactHandler,taskHandler,bidHandler;
	/**
	 * Static flags that outlive this instance. Both are set to true whenever a message broadcast
	 * arrives; onResume reads only imgShow_Cont, to decide whether the contacts dot stays visible.
	 */
	public static boolean imgShow_Cont = false,imgShow_Bid = false;
	/**
	 * Double-back-to-exit state: 1 means armed, 2 means a second press within the window will
	 * background the app. It is volatile because the Timer thread resets it to 1.
	 */
	private volatile int backPress = 0;
	private Context mContext;
	private TextView mTvPlate;
	private TextView mTvCarno;
	private ImageView mIvEdit;
	private LinearLayout mCaptureImge;
	private TextView mTvSign;
	private TextView mTvName;
	private TextView mTvId;
	private TextView mTvPhone;
	private TextView mTvLength;
	private TextView mTvCarrType;
	private TextView mTvWeight;
	private TextView mTvVolume;
	private TextView mTvCarOwner;
	private TextView mTvCarOwnerPhone;
	private TextView mTvOftenCity;
	private TextView mInForTrunk;
	private ImageView mCapture;
	
	private Button mBtnExit;
	private MessageDialog mMessageDialog;
	private ProDialog mProDialog;
	
	/**
	 * Holds the QR card built by createQRCode and shown by the capture dialog; it is only replaced
	 * when the user has an org code.
	 */
	private Bitmap bitmap;
	/**
	 * Push client id sent by pushCancel; it is reset to null only after the server answers code 0.
	 */
	public static String cid = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 透明背景
		getWindow().setBackgroundDrawable(null);
		
		mContext = this;
		
		// The length of this array drives the adapter's getCount. Its order must match the
		// positions in getItem: 0 contacts, 1 tasks, 2 bids.
		mTabs = new String[]{getString(R.string.contacts),getString(R.string.tasks),getString(R.string.bids)};
		
		// 初始化个推推送服务
		initService();
		// 主页面
		initMainView();
		// 初始化ViewPager
		initPager();
		// 侧滑菜单
		initSlidingMenu();
		// These two must follow initSlidingMenu, because the ids they look up live in the menu
		// layout attached there.
		initSlidingMenuView();
		initSlidingMenuData();
		
	}
	
	@Override
	protected void onResume() {
		// Only the contacts dot (index 0) is checked here; it stays visible only while a message
		// broadcast has set imgShow_Cont.
		if(!imgShow_Cont){
			mIndicator.getImages().get(0).setVisibility(View.GONE);
		}
		// Re-arms the double-press exit each time the activity returns to the foreground.
		backPress = 1;
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.left_slidingmenu:
			// 显示侧边栏
			mSlidingMenu.showMenu();
			break;
		case R.id.main_more:
			// 更多里面的内容
			pMMore.showAsDropDown(v);
			break;
		// The confirm button logs out through the server only when a network is available. Any
		// exception from loginOut, such as from a missing current user, falls back to finish()
		// without the server call. Offline, the app finishes without clearing the cache.
		case R.id.btn_exit: //退出操作
			mMessageDialog = new MessageDialog(mContext, getString(R.string.exit_app_tip), true,
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mMessageDialog.dismiss();
							if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
								try {
									loginOut(Constants.DEAD_APP_KEY,HyrApplication.hyrApplication.getCurrentUser().getPhone());
								} catch (Exception e) {
									e.printStackTrace();
									finish();
								}
							}else {
								finish();
							}
						}
					}, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mMessageDialog.dismiss();
						}
					});
			mMessageDialog.show();
			break;
		case R.id.layout_capture:
			// Passes the current QR bitmap, which is null if no org code was ever available.
			new CaptureImgDialog(mContext).create(bitmap).show();
			break;
		case R.id.iv_edit:
			Intent userEditIntent = new Intent(mContext,UserEditActivity.class);
			// Request code 0 makes onActivityResult reload the side-menu data after a successful
			// edit.
			startActivityForResult(userEditIntent, 0);
			break;
		case R.id.capture_id:
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, CaptureActivity.class);
			intent.putExtra("addinfo", "addtrunk");
			// Request code 93 sends the scanned result to addToTrunk when the scanner returns
			// RESULT_OK.
			startActivityForResult(intent, 93);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are routed by request code, and only on RESULT_OK; cancelled results are
		// ignored.
		if(resultCode == RESULT_OK){
			//返回主界面，资料变更，刷新侧边数据
			if (requestCode == 0) {
				initSlidingMenuData();
			} else if (requestCode == 7) {
				((TaskFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 1)).sendPicture(data);
			} else if (requestCode == 91) {
				// Code 91 opens the contact detail for the scanned org code and forwards the
				// optional source extra. The detail screen's own OK result (94) then refreshes the
				// contact list.
				Intent intent = new Intent(mContext, ContactDetailActivity.class);
				intent.putExtra("orgcode", data.getStringExtra("result"));
				if (data.getStringExtra("source")!=null) {
					intent.putExtra("source", data.getStringExtra("source"));
				}
				startActivityForResult(intent, 94);
			} else if (requestCode == 93) {
				addToTrunk(data.getStringExtra("result"));
			} else if (requestCode == 94) {
				((ContactFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 0)).refreshContactList();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open side menu. Otherwise the first press shows a toast and sets
		// backPress to 2 for 2000 ms; a second press inside that window moves the task to the
		// background instead of finishing it.
		if (menuOpen) {
			mSlidingMenu.showContent();
		} else if (backPress == 1) {
			backPress++;
			ToastUtils.show(this, "再按一次退出程序");
			
			// Each first press creates a new Timer. The task cancels its own Timer so its thread
			// ends after the single run.
			final Timer timer = new Timer(); 
			TimerTask task = new TimerTask() { 
		         public void run() { 
		        	 backPress = 1;
		        	 timer.cancel();
		         } 
			}; 
			timer.schedule(task, 2000); 
		} else if (backPress == 2) {
			moveTaskToBack(true);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initService; the same receiver instance must be passed
		// for the unregister to match.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}
	
	
	/**
	 * 初始化个推推送服务
	 */
	private void initService(){
		// Starts the push service and push SDK, then registers the receiver through
		// LocalBroadcastManager, so only broadcasts sent inside this process arrive.
		startService(new Intent(mContext, PushService.class));
		PushManager.getInstance().initialize(getApplicationContext());
		PushManager.getInstance().turnOnPush(getApplicationContext());
		
		//注册消息广播（应用内广播，只收 PushReceiver 发的）
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		myIntentFilter.addAction(TRUNK_JOIN);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	/**
	 * Only left_slidingmenu and main_more have cases in onClick. Clicks on the sort and add
	 * buttons reach onClick but match no case.
	 */
	private void initMainView(){
		leftBt = (Button)findViewById(R.id.left_slidingmenu);
		leftBt.setOnClickListener(this);
		sortBt = (Button)findViewById(R.id.main_sort);
		sortBt.setOnClickListener(this);
		moreBt = (Button)findViewById(R.id.main_more);
		moreBt.setOnClickListener(this);
		addBt = (Button)findViewById(R.id.main_add_car);
		addBt.setOnClickListener(this);
		
		pMMore = new PopMenu(mContext);
		pMMore.addItem(getResources().getString(R.string.share));
		pMMore.addItem(getResources().getString(R.string.yijianfankui));
		pMMore.addItem(getResources().getString(R.string.user_help));
		// Popup positions follow the order of addItem: 0 share, 1 feedback, 2 help. Each choice
		// also logs an analytics event.
		pMMore.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				pMMore.dismiss();
				if(position == 0){
					MobclickAgent.onEvent(mContext, "share");
					// 底部分享
					String strMessage = mContext.getResources().getString(R.string.share_content);
					new ShareDialog(MainActivity.this, strMessage).create().show();
				}
				else if(position == 1){
					MobclickAgent.onEvent(mContext, "feedback");
					// 意见反馈对话框
					new FeedbackDialog(MainActivity.this).create().show();
				}
				else if(position == 2){
					MobclickAgent.onEvent(mContext, "usehelp");
					// 使用帮助
					Intent intent = new Intent(mContext,HelpActivity.class);
					startActivity(intent);
				}
			}});
	}
	
	// 初始化ViewPager
	private void initPager(){
		// 装数据填充Tab内容
		tabAdapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) this.findViewById(R.id.viewpager);
		mViewPager.setAdapter(tabAdapter);
		// A limit of 3 keeps all three pages alive. Their handlers stay registered and the
		// fragment-tag lookups in onActivityResult keep working.
		mViewPager.setOffscreenPageLimit(3);
		// The opening tab comes from the launching intent's tab_index extra and defaults to 0.
		mViewPager.setCurrentItem(getIntent().getIntExtra("tab_index", 0));
		
		mIndicator = (TabPageIndicator) this.findViewById(R.id.indicator);
		mIndicator.setOnReferenceListener(new TabPageIndicator.OnReferenceListener() {
			
			@Override
			public void onReference(int position) {
				// For a reference callback at position p, the dot for p is hidden and the fragment
				// at p gets its switch-refresh message through its registered Handler.
				mIndicator.getImages().get(position).setVisibility(View.GONE);
				if(position == 0){
					contactHandler.sendEmptyMessage(ContactFragment.MSG_CONTACT_SWITCH_REFRESH);
				} else if (position == 1) {
					taskHandler.sendEmptyMessage(TaskFragment.MSG_TASK_SWITCH_REFRESH);
				} else if (position == 2) {
					bidHandler.sendEmptyMessage(BidFragment.MSG_BID_SWITCH_REFRESH);
				}
			}
		});
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
			@Override
			public void onPageSelected(int position) {
				// Selecting a page hides that tab's dot; no refresh is sent on a plain page
				// change.
				mIndicator.getImages().get(position).setVisibility(View.GONE);
			}
					
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			}
					
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Binds the indicator to the pager after both listeners are set, so the listeners are in
		// place before the binding.
		mIndicator.setViewPager(mViewPager);
	}
	
	// 初始化侧边栏框
	private void initSlidingMenu(){
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		// Margin touch mode opens the menu only by a swipe from the screen edge, leaving normal
		// swipes to the ViewPager.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setMenu(R.layout.activity_left_sliding);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow_left);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// 侧边栏收起与打开的消息处理
		mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
					@Override
					public void onOpen() {
						// menuOpen mirrors the menu state so onBackPressed can close the menu
						// before any exit handling.
						menuOpen = true;
					}
		});
		mSlidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
					@Override
					public void onClose() {
						menuOpen = false;
					}
		});
	}
	
	// 侧边栏框的控件
	private void initSlidingMenuView(){
		mTvPlate = (TextView) findViewById(R.id.tv_plate);
		mTvCarno = (TextView) findViewById(R.id.tv_company_name);
		mIvEdit = (ImageView) findViewById(R.id.iv_edit);
		mIvEdit.setOnClickListener(this);
		mCaptureImge = (LinearLayout) findViewById(R.id.layout_capture);
		mCaptureImge.setOnClickListener(this);
		mTvSign = (TextView) findViewById(R.id.tv_sign);
		mTvName = (TextView) findViewById(R.id.tv_name);
		mTvId = (TextView) findViewById(R.id.tv_id);
		mTvPhone = (TextView) findViewById(R.id.tv_phone);
		mTvLength = (TextView) findViewById(R.id.tv_length);
		mTvCarrType = (TextView) findViewById(R.id.tv_carrtype);
		mTvWeight = (TextView) findViewById(R.id.tv_weight);
		mTvVolume = (TextView) findViewById(R.id.tv_volume);
		mTvCarOwner = (TextView) findViewById(R.id.tv_carowner);
		mTvCarOwnerPhone = (TextView) findViewById(R.id.tv_carowner_phone);
		mTvOftenCity = (TextView) findViewById(R.id.tv_oftencity);
		mInForTrunk = (TextView) findViewById(R.id.tv_trunk_name);
		mCapture = (ImageView) findViewById(R.id.capture_id);
		mCapture.setOnClickListener(this);
		
		mBtnExit = (Button) findViewById(R.id.btn_exit);
		mBtnExit.setOnClickListener(this);
	}
	
	// 填充侧边栏数据
	private void initSlidingMenuData() {
		User user = HyrApplication.hyrApplication.getCurrentUser();
		if(user != null){
			if (!TextUtils.isEmpty(user.getOrgcode())) {
				// The card link is a fixed address with the org code appended. Without an org
				// code, the bitmap keeps its previous value.
				bitmap = createQRCode("http://driver-card.example/card/driver.html?orgcode="+user.getOrgcode());
			}
			
			if (!TextUtils.isEmpty(user.getCarnum())) {
				// The plate label shows the first two characters of the car number, for example
				// "AB12345" gives "AB". A number shorter than two characters would throw here.
				mTvPlate.setText(user.getCarnum().substring(0, 2));
				mTvCarno.setText(user.getCarnum());
			}
			
			if (!TextUtils.isEmpty(user.getRealname())) {
				mTvName.setText(user.getRealname());
			}
			
			if (!TextUtils.isEmpty(user.getId_card())) {
				mTvId.setText(user.getId_card());
			}
			
			if (!TextUtils.isEmpty(user.getPhone())) {
				mTvPhone.setText(user.getPhone());
			}
			
			if (!TextUtils.isEmpty(user.getLength())) {
				// Length and carriage type are dictionary ids resolved through DictSyncHelper; an
				// id with no entry leaves the field unchanged.
				DictModel lengthDict = DictSyncHelper.getDictById(user.getLength());
				if (lengthDict != null) {
					mTvLength.setText(lengthDict.getValue() + " 米");
				}
			}
			
			if (!TextUtils.isEmpty(user.getCarriagetype())) {
				DictModel carrTypeDict = DictSyncHelper.getDictById(user.getCarriagetype());
				if (carrTypeDict != null) {
					mTvCarrType.setText(carrTypeDict.getValue());
				}
			}
			
			// Weight and volume are shown as stored, with a unit suffix appended.
			if (!TextUtils.isEmpty(user.getWeight())) {
				mTvWeight.setText(user.getWeight() + " 吨");
			}
			
			if (!TextUtils.isEmpty(user.getVolume())) {
				mTvVolume.setText(user.getVolume() + " 米³");
			}
			
			if (!TextUtils.isEmpty(user.getTruck_owner())) {
				mTvCarOwner.setText(user.getTruck_owner());
			}
			
			if (!TextUtils.isEmpty(user.getTruck_owner_phone())) {
				mTvCarOwnerPhone.setText(user.getTruck_owner_phone());
			}
			
			String oftenCity = user.getOftencity();
			if (!TextUtils.isEmpty(oftenCity)) {
				StringBuilder cityName = new StringBuilder();
				// Often-cities are comma-separated codes, each looked up with level "2". If codes
				// "101,202" resolve to A and B, the builder holds "A市，B市，" and the last character
				// is trimmed to give "A市，B市". Codes that are not found are skipped.
				String[] citycodes = oftenCity.split(",");
				for (String cityCode : citycodes) {
					City cityDict = CitySyncHelper.getCityById("2",cityCode);
					if (cityDict != null) {
						cityName.append(cityDict.getName()+"市，");
					}
				}
				// If no code resolved, the builder is empty and the old text stays.
				if (!TextUtils.isEmpty(cityName)) {
					mTvOftenCity.setText(cityName.substring(0,cityName.length()-1));
				}
			}
			if (!TextUtils.isEmpty(user.getInfortrunk())) {
				mInForTrunk.setText(user.getInfortrunk());
				mCapture.setVisibility(View.GONE);
			}
			// Team org name is written after infortrunk, so it wins when both are set. Either one
			// hides the scan button, since the driver already has a team.
			if (!TextUtils.isEmpty(user.getTeam_orgname())) {
				mInForTrunk.setText(user.getTeam_orgname());
				mCapture.setVisibility(View.GONE);
			}
			
			Org org = user.getOrgan();
			if (org != null && !TextUtils.isEmpty(org.getSign())) {
				mTvSign.setText(org.getSign());
			}
		}
	}
	
	// 退出登录时，清除全部缓存
	private void clearCache() {
		// Drops the in-memory user and the stored user JSON, then resets the static last-location
		// values to their initial markers.
		HyrApplication.hyrApplication.setUser(null);
		PrefUtils.saveStringPreferences(mContext, "hyr_driver", "key_user_json", "");
		LocationPersistents.sLastLat = Double.MIN_VALUE;
		LocationPersistents.sLastLng = Double.MIN_VALUE;
		LocationPersistents.sLastType = 162;
	}

	// 生成二维码
	private Bitmap createQRCode(String str) {
		// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
		BitMatrix matrix = null;
		// UTF-8 is set so non-ASCII text in the content is encoded correctly.
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			// Encodes at the 300x300 target directly, so the code is never rescaled. The bitmap
			// takes whatever size the matrix reports.
			matrix = new MultiFormatWriter().encode(str,
			BarcodeFormat.QR_CODE, 300, 300, hints);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			// 二维矩阵转为一维像素数组,也就是一直横着排了
			int[] pixels = new int[width * height];
			// Rows are flattened into one array at index y * width + x; for example, x=5, y=2 at
			// width 300 lands at 605. Unset modules stay 0, which is fully transparent in
			// ARGB_8888.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						pixels[y * width + x] = Color.BLACK;
					}
				}
			}
			// Writes the field as well as returning it. On WriterException the method returns
			// whatever bitmap the field already held.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	// 登出
	public void loginOut(String appkey ,String phone){
		mProDialog = new ProDialog(mContext, getString(R.string.committing));
		mProDialog.show();
		// 定义请求参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("appkey",appkey);
		params.put("phone",phone);
		params.put("status","0");
		// 请求成功回调方法
		Response.Listener<String> listener = new Response.Listener<String>(){

			@Override
			public void onResponse(String response) {
				// The progress dialog is left open here on purpose; pushCancel reuses mProDialog
				// and dismisses it when its own request completes.
				clearCache();
				pushCancel();
			}
			
		};
		// 请求失败回调方法
		Response.ErrorListener errorListener = new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				mProDialog.dismiss();
				error.printStackTrace();
				finish();
			}
			
		};
		// 发起请求
		new DataSync(mContext).loginOut(params, listener, errorListener);
	}

	// 推送注销
	private void pushCancel() {
		// 请求成功回调方法
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mProDialog.dismiss();
				LogUtils.v(response);
				try {
					JSONObject json = new JSONObject(response);
					int code = json.getInt("code");
					// Every path finishes the activity. Only code 0 also clears cid, turns push
					// off and stops PushService. Other codes show the server message, and
					// unparsable JSON just finishes.
					if (code == 0) {
						cid = null;
						PushManager.getInstance().turnOffPush(getApplicationContext());
						stopService(new Intent(mContext, PushService.class));
						finish();
					} else {
						ToastUtils.show(mContext, json.getString("message"));
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					finish();
				}
			}
		};
		
		// 请求失败回调方法
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mProDialog.dismiss();
				error.printStackTrace();
				finish();
			}
		};
		Map<String, String> params = new HashMap<String, String>();
		// cid may be null here if no client id was ever stored.
		params.put("cid", cid);
		params.put("platform","android");
		// 发送注销消息给服务器
		new DataSync(this).pushCancel(params, listener, errorListener);
	}

	// 加入车队
	private void addToTrunk(String orgCode) {
		// Sends the scanned org code as follow_orgcode and only reports the outcome in a toast.
		// The side menu is not updated by this method.
		mProDialog = new ProDialog(mContext, getString(R.string.committing));
		mProDialog.show();
		// 请求成功回调方法
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mProDialog.dismiss();
				Log.v("trunk", response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						ToastUtils.show(mContext, R.string.carjointeam);
					} else {
						ToastUtils.show(mContext,jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// 请求失败回调方法
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mProDialog.dismiss();
				error.printStackTrace();
				ToastUtils.show(mContext, R.string.error_net_failed);
			}
		};
		// 定义请求参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("follow_orgcode", orgCode);
		// 发起请求
		new DataSync(mContext).addToTrunk(params, listener, errorListener);
	}
	
	// 适配器
	private class TabPageIndicatorAdapter extends FragmentPagerAdapter {

        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }
		@Override
		public Fragment getItem(int position) {

			// Maps positions to fresh fragments; getCount is mTabs.length (3), so positions stay
			// within 0 to 2.
			return position == 0 ? new ContactFragment() : position == 1 ? new TaskFragment() : position == 2 ? new BidFragment() : null;
		}

		@Override
		public int getCount() {
			return mTabs.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabs[position];
		}

	}

	// 界面通过intent打开时，显示收发消息，并隐藏该消息条目
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// If the requested tab is already showing, its content is refreshed in place. Otherwise
		// the pager scrolls to it and no refresh message is sent. The jointrunk extra is only
		// applied when tab 0 is already current.
		int tabSet = intent.getIntExtra("tab_index", 0);
		if (mViewPager.getCurrentItem() == tabSet) {
			switch (tabSet) {
				case 0:// 互动界面
					if (intent.getStringExtra("jointrunk") != null) {
						mInForTrunk.setText(intent.getStringExtra("jointrunk"));
						mCapture.setVisibility(View.GONE);
						User user = HyrApplication.hyrApplication.getCurrentUser();
						if (user != null) {
							// Updates the in-memory user so a later initSlidingMenuData run keeps
							// showing the team name.
							user.setTeam_orgname(intent.getStringExtra("jointrunk"));
						}
					}
					contactHandler.sendEmptyMessage(ContactFragment.MSG_CONTACT_REFRESH);
					break;
				case 1:// 任务界面
					taskHandler.sendEmptyMessage(TaskFragment.MSG_TASK_REFRESH);
					break;
				case 2:// 竞价界面
					bidHandler.sendEmptyMessage(BidFragment.MSG_BID_REFRESH);
					break;
			}
		} else {
			mViewPager.setCurrentItem(tabSet, true);
		}
		// Hides the target tab's dot whichever branch ran.
		mIndicator.getImages().get(tabSet).setVisibility(View.GONE);
	}

	// 获取互动Fragment的Handler
	public void setContactHandler(Handler handler) {
		this.contactHandler = handler;
	}
	// 获取任务Fragment的Handler
	public void setTaskHandler(Handler handler) {
		this.taskHandler = handler;
	}

	// 获取竞价Fragment的Handler
	public void setBidHandler(Handler handler) {
		this.bidHandler = handler;
	}
	// 广播接收器
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_NAME.equals(action)) {
				// The broadcast extra is the tab index, default 0, and it lights that tab's dot.
				// Only the contacts tab is refreshed at once; other tabs just get the dot.
				int broadcast = intent.getIntExtra("broadcast", 0);
				// 首页任一个tab有信息时显示白点，点击进去时隐藏该tab的白点
				mIndicator.getImages().get(broadcast).setVisibility(View.VISIBLE);
				mIndicator.getmTabLayout().getChildAt(broadcast);
				if(broadcast == 0) {
					contactHandler.sendEmptyMessage(ContactFragment.MSG_CONTACT_REFRESH);
				} 
				imgShow_Cont = true;
				imgShow_Bid = true;
			} else if (TRUNK_JOIN.equals(action)) {// 加入车队后显示车队名称
				// A non-empty team name replaces the side-menu label, hides the scan button and is
				// copied into the in-memory user.
				String jointrunk = intent.getExtras().getString("jointrunk");
				if(jointrunk != null && !"".equals(jointrunk)){
					mInForTrunk.setText(jointrunk);
					mCapture.setVisibility(View.GONE);
					User user = HyrApplication.hyrApplication.getCurrentUser();
					if (user != null) {
						user.setTeam_orgname(jointrunk);
					}
				}
			}
		}
	};
	
	// 引导设置
	public void setGuideLayout(final String classname,int guide) {
		// guide selects the layout by index 0 to 2. The guide shows once per classname; both the
		// OK tap and a cancel mark it as guided so it won't reappear.
		int[] guideIds = { R.layout.guide_contact,R.layout.guide_task,R.layout.guide_bid};
		if (!GuideHelper.activityIsGuided(MainActivity.this, classname)) {
			final Dialog dialog = new Dialog(MainActivity.this,R.style.GuideDialog);
			View guideView = LayoutInflater.from(MainActivity.this).inflate(guideIds[guide], null);
			ImageView imageView = (ImageView) guideView.findViewById(R.id.iv_ok);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GuideHelper.setIsGuided(getApplicationContext(),classname);
					dialog.dismiss();
				}
			});
			dialog.setContentView(guideView);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							GuideHelper.setIsGuided(getApplicationContext(),classname);
							dialog.dismiss();
						}
			});
			WindowManager.LayoutParams lay = dialog.getWindow().getAttributes();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Rect rect = new Rect();
			View view = getWindow().getDecorView();
			view.getWindowVisibleDisplayFrame(rect);
			// The dialog window is sized to the full display before show() so the guide covers the
			// whole screen.
			lay.height = dm.heightPixels;
			lay.width = dm.widthPixels;
			dialog.show();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume in onResume so analytics sessions start and end
		// together.
		MobclickAgent.onPause(this);
	}

}
