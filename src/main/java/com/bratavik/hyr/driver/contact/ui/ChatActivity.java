/*
 * Shows a chat screen with one counterpart organisation, named by the "orgcode" extra. The list
 * fills first from the local database and then from the server. Each database load runs a paged
 * query in the background: on create, on pull-down and on an incoming-message broadcast. When the
 * network is up, the load then posts a handler message that requests the server list. Server rows
 * are stored under the conversation key orgcode+myOrgCode and, on page 1, replace what is shown.
 * Sending shows a locally built message at once and posts it, and a code-2 reply clears the shared
 * HyrApplication.isCooperating flag so later sends only show a toast.
 */
package com.bratavik.hyr.driver.contact.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.contact.adapter.ChatAdapter;
import com.bratavik.hyr.driver.contact.entity.ChatMessage;
import com.bratavik.hyr.driver.main.entity.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 聊天记录
 * com.bratavik.hyr.driver.contact.ui
 */

public class ChatActivity extends Activity implements View.OnClickListener {
    private TextView tvBack;
    private ImageButton ivOptional;
    private EditText etChatContent;
    private Button btSend;
    private PullToRefreshListView pullListView;//消息加载更多
    private List<ChatMessage> messageList;//消息信息组
    private ChatAdapter adapter;//消息适配器
    private Context mContext;
    /**
     * Reused for every send; getSendMessageParams overwrites the same three keys each time.
     */
    private Map<String, String> sendParams;
    /**
     * Reused for every server fetch; getMessageListParams overwrites its three keys before each
     * request.
     */
    private Map<String, String> messageListParams;
    /**
     * First half of the conversation key; getBuilder and getMessageList both put it ahead of
     * myOrgCode, so both must keep that order.
     */
    private String orgcode;//对方的组织代码
    private String source;//用来区分是否是从车源的聊天进入
    private ImageButton ivContactDetail;
    private InputMethodManager imm;
    /**
     * Posted to chatHandler after each database load; handling it starts the server request.
     */
    private final static int MSG_GET_NEW_MESSAGE = 0x000B;// 获取新消息
    private String strContent;
    private final String ACTION_NAME = "com.bratavik.hyr.driver.main.ui.SMS_MESSAGE_NOTIFICATION";
    /**
     * Action messageReceiver listens for; each such broadcast resets to page 1 and reloads.
     */
    private final String ACTION_NOTICE_SMS_COMING = "com.bratavik.hyr.driver.main.ui.SMS_MESSAGE_COMING";
    /**
     * Sent with extra "chat" set to "true" in onCreate and "false" in finish.
     */
    private final String ACTION_NOTICE_SHOW = "com.bratavik.hyr.driver.main.ui.SMS_MESSAGE_SHOW";
    private DbUtils mDbUtils;
    /**
     * 1-based page shared by the database offset, the server's pageNo and the page-1 checks that
     * decide whether loaded rows replace the list. Pull-down raises it; an incoming-message
     * broadcast resets it to 1.
     */
    private int page = 1;
    /**
     * Rows per database page: with 10, page 3 starts at offset (3-1)*10 = 20. The server request
     * asks for pageSize+10 rows.
     */
    private int pageSize = 10;
    /**
     * Read from the current user when the activity object is built; second half of the
     * conversation key.
     */
    private String myOrgCode = HyrApplication.getApplication().getCurrentUser().getOrgcode();
    private boolean created = false;
    /**
     * Set by getBuilder; the background query reads this field rather than the argument passed to
     * getDataFromDatabase.
     */
    private WhereBuilder builder;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        //去掉窗口背景
        getWindow().setBackgroundDrawable(null);
        mContext = this;
        created = true;
        Intent intent = getIntent();
        orgcode = intent.getStringExtra("orgcode");
        source = intent.getStringExtra("source");
        messageList = new LinkedList<ChatMessage>();
        sendParams = new HashMap<String, String>();
        messageListParams = new HashMap<String, String>();
        // User-scoped database holding ChatMessage rows for every conversation; queries filter
        // them by the conversation column.
        mDbUtils = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        getView();
        initView();
        setView();   
        // First database page; its completion also starts the first server fetch.
        getDataFromDatabase(getBuilder());
        IntentFilter messageFilter = new IntentFilter(ACTION_NOTICE_SMS_COMING);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(messageReceiver, messageFilter);
        
        Intent mIntent = new Intent(ACTION_NOTICE_SHOW);
        mIntent.putExtra("chat", "true");
        // Cleared when the server answers a send with code 2; set again each time this screen is
        // created, so sending is allowed again.
        HyrApplication.isCooperating = true;
        sendBroadcast(mIntent);
    }
    
    @Override
    protected void onResume() {
    	if (!created) {
    		orgcode = getIntent().getStringExtra("orgcode");
    		myOrgCode = HyrApplication.getApplication().getCurrentUser().getOrgcode();
    		getDataFromDatabase(getBuilder());
		}
    	super.onResume();
    	MobclickAgent.onPageStart("ChatActivity");
    	MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("ChatActivity");
    	MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    }

    @SuppressLint("WrongViewCast")
    private void getView() {
        tvBack = (TextView) findViewById(R.id.tv_back);
        ivOptional = (ImageButton) findViewById(R.id.iv_optional);
        ivContactDetail = (ImageButton) findViewById(R.id.iv_more);
        etChatContent = (EditText) findViewById(R.id.et_chat_content);
        btSend = (Button) findViewById(R.id.bt_chat_send);
        pullListView = (PullToRefreshListView)findViewById(R.id.SearchListView);
    }

    private void initView() {
        // 后退按钮
        tvBack.setOnClickListener(this);
        tvBack.setText(getResources().getString(R.string.chat_detail));
        // 联系人详情页
        ivContactDetail.setOnClickListener(this);
        ivContactDetail.setBackgroundResource(R.drawable.chat_contact_detail);
        // 发送消息按钮背景变化
        btSend.setOnClickListener(this);
        // Send is enabled only while the box holds text; clearing the box after a send disables it
        // again through this watcher.
        etChatContent.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							btSend.setBackgroundResource(R.drawable.btn_style_one_normal);
							btSend.setEnabled(true);
						} else {
							btSend.setBackgroundResource(R.drawable.btn_pressed);
							btSend.setEnabled(false);
						}
					}
				});
        // Only pull-down is enabled, so the pull-up callback has nothing to do.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        adapter = new ChatAdapter(mContext, messageList, orgcode);
        pullListView.setAdapter(adapter);
        pullListView.setOnRefreshListener(new ChatOnRefreshListener());
        // NORMAL follows new rows only when the last row is already visible; dispatchTouchEvent
        // switches between the other modes.
        pullListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    }

    private void setView() {
    	ivOptional.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 这是后退按钮
        case R.id.tv_back:
            finish();
            break;

        // 联系人详情
        case R.id.iv_more:
            // 打开客户的详细资料
        	Intent intent = new Intent(mContext, ContactDetailActivity.class);
        	// Extras are passed on only when present.
        	if (orgcode != null) {
        		intent.putExtra("orgcode", orgcode);
			}
        	if (source != null) {
        		intent.putExtra("source", source);
			}
            startActivityForResult(intent, 0);
            break;

        case R.id.SearchListView:
            InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imManager.isActive()) {
                imManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            break;

        // 发送按钮
        case R.id.bt_chat_send:
            String msg = etChatContent.getText().toString();
            if (!TextUtils.isEmpty(msg)) {
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    // Clearing the box fires afterTextChanged, which disables the send button.
                    etChatContent.setText("");
                    // False once the server has answered an earlier send with code 2.
                    if (HyrApplication.isCooperating) {
                    	ChatMessage chatMessage = new ChatMessage();
                        User user = HyrApplication.getApplication().getCurrentUser();
                        try {
                        	String date = null;
                        	// Both branches use the same 24-hour pattern; in 12-hour mode the
                        	// marker is simply appended, so 13:05:00 becomes 13:05:00PM.
                        	if (DateFormat.is24HourFormat(HyrApplication.getApplication())) {
                            	SimpleDateFormat sDateFormat = new SimpleDateFormat(
                        				"yyyy-MM-dd  HH:mm:ss");
                            	date = sDateFormat.format(new Date());
							} else {
								SimpleDateFormat sDateFormat = new SimpleDateFormat(
                        				"yyyy-MM-dd  HH:mm:ss");
								date = sDateFormat.format(new Date()) + getPeriodText();
							}
                            chatMessage.setCreatetime(date);
                            chatMessage.setOrgcode(HyrApplication.getApplication().getCurrentUser().getOrgcode());
                            chatMessage.setContents(msg);
                            chatMessage.setCompany_type_name(user
                                    .getCarnum());
                            chatMessage.setName(user.getCarnum());
                            chatMessage.setCreateuser_name(user.getRealname());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Shown before the server replies and not written to the database here; it
                        // stays in the list whatever the reply.
                        messageList.add(chatMessage);
                        adapter.notifyDataSetChanged();
                        pullListView.getRefreshableView().setSelection(messageList.size() - 1);
                        sendMessage(getSendMessageParams(msg));
					} else {
						ToastUtils.show(mContext, "对方已取消合作");
					}
                } else {
                    ToastUtils.show(mContext, R.string.tip_no_net);
                }
            }
            break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down event is inspected; every event still reaches super below.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Vertical bounds of the input box in window coordinates. Only Y is compared, so a
            // touch beside the box on the same band counts as inside.
            int[] xy = new int[] { 0, 0 };
            etChatContent.getLocationInWindow(xy);
            int top = xy[1];
            int bottom = top + etChatContent.getHeight();
            if (ev.getY() < top || ev.getY() > bottom) {
                // Touch outside the box: hide the keyboard and stop the list from auto-scrolling.
                imm.hideSoftInputFromWindow(etChatContent.getWindowToken(), 0);
                pullListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            }
            else {
                // Touch inside the box: always scroll to the bottom, and refresh so the list jumps
                // there as the keyboard opens.
                pullListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                adapter.notifyDataSetChanged();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 发送消息
     * 
     * @param params
     */
    private void sendMessage(Map<String, String> params) {
        // 解析发送短信
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("ChatActivity", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Code 0 needs no action because the message is already shown; code 2 shows
                    // the server's text and blocks further sends.
                    if (code == 0) {

                    } else if(code == 2) {
                    	String message = jsonObject.getString("message");
						ToastUtils.show(mContext, message);
						HyrApplication.isCooperating = false;
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The locally shown message is not removed on failure; only a toast is shown.
                ToastUtils.show(mContext, R.string.error_net_failed);
                error.printStackTrace();
            }
        };
        DataSync dataSync = new DataSync(mContext);
        dataSync.sendMessage(params, listener, errorListener);
    }

    /**
     * 获取消息列表
     * 
     * @param params
     */
    private void getMessageList(Map<String, String> params) {
        // 解析消息列表
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("ChatActivity", response);
                // Stops the pull-down spinner whatever the response holds.
                pullListView.onRefreshComplete();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String result = jsonObject.getString("data");
                        // An empty JSON array skips parsing; any other data is turned into
                        // ChatMessage objects by Gson.
                        if (!result.equals("[]")) {
                            List<ChatMessage> list = new Gson().fromJson(
                                    result,
                                    new TypeToken<List<ChatMessage>>() {}
                                            .getType());

                            if (list != null && list.size() > 0) {

                                for (ChatMessage messageItem : list) {
                                    // Same orgcode+myOrgCode key that getBuilder filters on, so
                                    // saved rows come back in later database loads.
                                    messageItem.setConversation(orgcode
                                            + myOrgCode);
                                }

                                try {
                                    // Rows from any page are stored, but only page 1 changes the
                                    // screen below.
                                    mDbUtils.saveOrUpdateAll(list);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }

                                // Keeps the last ten server rows in server order. With s1..s20:
                                // reversed gives s20..s1, the first ten are s20..s11, and
                                // reversing again gives s11..s20.
                                if (list.size() > 0 && page == 1) {
                                    // 翻转集合
                                    Collections.reverse(list);
                                    if (messageList.size() > 0) {
                                        messageList.clear();
                                    }
                                    if (list.size() >= 10) {
                                        messageList.addAll(list.subList(0, 10));
                                    } else {
                                        messageList.addAll(list.subList(0, list.size()));
                                    }
                                    
                                    Collections.reverse(messageList);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else if (code == 2) {
                        // Code 2 only shows the server's text here; the cooperation flag is not
                        // touched.
                        String message = jsonObject.getString("message");
                        ToastUtils.show(mContext, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Fetch errors are only logged; the list keeps what the database gave.
                error.printStackTrace();
            }
        };
        DataSync dataSync = new DataSync(mContext);
        dataSync.getMessageList(params, listener, errorListener);
    }

    /** 构建发送信息参数 */
    private Map<String, String> getSendMessageParams(String msg) {
        // type is always "1"; follow_orgcode names the counterpart.
        sendParams.put("type", "1");
        sendParams.put("contents", msg);
        sendParams.put("follow_orgcode", orgcode);
        return sendParams;
    }

    /** 构建消息列表参数 */
    private Map<String, String> getMessageListParams() {
        messageListParams.put("from_orgcode", orgcode);
        // pageNo follows the database page, and pageSize+10 asks the server for 20 rows while
        // pageSize is 10.
        messageListParams.put("pageNo", String.valueOf(page));
        messageListParams.put("pageSize", String.valueOf(pageSize+10));
        return messageListParams;
    }

    class ChatOnRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
        public ChatOnRefreshListener() {
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Next older database page; resetting pageSize to 10 keeps the offset at (page-1)*10.
            page = page+1;
            pageSize = 10;
            getDataFromDatabase(getBuilder());
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        }
    }

    @Override
	public void finish() {
    	super.finish();
    	// 通知已退出聊天界面
    	Intent mIntent = new Intent(ACTION_NOTICE_SHOW); 
    	// Sent after super.finish(), so screens listening for this action learn the chat screen
    	// has closed.
    	mIntent.putExtra("chat", "false");
    	sendBroadcast(mIntent);
	}

	@Override
	protected void onDestroy() {
		// Receiver registered in onCreate; unregistering here keeps the two calls paired.
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	// 短信广播消息
	BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new message resets to the first page, so the reload replaces the list with the
			// newest rows and then fetches from the server.
			page = 1;
			getDataFromDatabase(getBuilder());
		}
	};

    /**
     * Created with no explicit looper while the activity is being built, so handleMessage runs on
     * the main thread.
     */
    private Handler chatHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_GET_NEW_MESSAGE:
                getMessageList(getMessageListParams());
                break;

            default:
                break;
            }
        }
    };
	
	/**
	 * 构建本地数据查询 builder
	 * 
	 * @return
	 */
	private WhereBuilder getBuilder() {
		builder = WhereBuilder.b();
		// The key concatenates orgcode then myOrgCode, matching the value stamped on server rows
		// in getMessageList.
		builder.expr("conversation", "=",orgcode+myOrgCode);
		return builder;
	}

	/**
	 * 从本地数据库中查询数据
	 * 
	 * @param mBuilder
	 */
	private void getDataFromDatabase(WhereBuilder mBuilder) {
		new AsyncTask<Void, Void, List<ChatMessage>>() {

			@Override
			protected List<ChatMessage> doInBackground(Void... params) {
				List<ChatMessage> list = null;
				Selector selector;
				// Offset of the page: page 1 gives 0, page 2 gives pageSize.
				int pageStart = (page - 1) * pageSize;
				// With no builder or an empty clause, the query has no conversation filter.
				if (builder == null || TextUtils.isEmpty(builder.toString())) {
					selector = Selector.from(ChatMessage.class)
							.limit(pageSize)
							.offset(pageStart)
							.orderBy("createtime", true);
				} else {
					selector = Selector.from(ChatMessage.class)
							.where(builder)
							.limit(pageSize)
							.offset(pageStart)
							.orderBy("createtime", true);
				}
				try {
					// A DbException leaves list null, which onPostExecute treats as no rows.
					list = mDbUtils.findAll(selector);
				} catch (DbException e) {
					e.printStackTrace();
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<ChatMessage> result) {
				pullListView.onRefreshComplete();
				if (result != null && result.size() > 0) {
					// Page 1 replaces the shown list; later pages go in front of it.
					if (page == 1) {
						messageList.clear();
					}
					// 将结果倒序
					Collections.reverse(messageList);
					// 添加新添加的内容
					messageList.addAll(result);
					// 将结果重新正序排列
					Collections.reverse(messageList);
					adapter.notifyDataSetChanged();
					// Selects the last of the newly inserted rows, just above those already shown.
					pullListView.getRefreshableView()
							.setSelection(result.size() - 1);
				}
				
				// 数据加载完成以后在访问网络
				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					chatHandler.sendEmptyMessage(MSG_GET_NEW_MESSAGE);
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	private CharSequence getPeriodText() {
		CharSequence period = null;
		Calendar c = Calendar.getInstance();    
		Date date = c.getTime();
		int hours=date.getHours();
		// PM from hour 12 on: hour 13 gives PM, hour 9 gives AM.
		period = hours >= 12?"PM":"AM";
		return period;
	}
}
