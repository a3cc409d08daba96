/*
 * Shows the pickup and completion state of one task and lets the driver confirm each step.
 * onCreate reads the task id and status from the intent, then getDataFromNetwork fetches the task
 * and updateView styles the two confirm buttons and the time labels to match its status. Clicking
 * a button runs taskLoad or taskFinish; each posts to the server, updates the shared task and
 * status on success, saves the task to the user database and notifies the static listener. Only
 * the network load runs at start; getDataFromDatabase is the local counterpart that reads the task
 * by id.
 */
package com.bratavik.hyr.driver.task.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.task.entity.Task;
import com.bratavik.hyr.driver.widget.ProDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 选择任务提货、点确后的状态页
 */
public class TaskStatusActivity extends Activity implements View.OnClickListener {

	private ImageView ivback;

	/**
	 * Time labels are filled as "HH:mm MM/dd", and taskok and loadok are the confirm buttons for
	 * completing the task and for pickup.
	 */
	private TextView timeorder, timeload, timetask, taskok, loadok;

	private Context mContext;

	private ProDialog mProDialog;

	/**
	 * Null until the network or database load completes, so updateView and both click handlers
	 * depend on a load having finished.
	 */
	private Task task;

	private String idstatus, id;

	/**
	 * Drives updateView's branching: 1 or below means nothing confirmed yet, 2 or 3 means both
	 * steps confirmed, and 10 means pickup confirmed but completion pending.
	 */
	private int status;

	/**
	 * Static so it outlives a single activity instance; a caller registers it before launching,
	 * and it is not cleared when the activity finishes.
	 */
	private static ITaskItemListener mTaskItemListener;

	public static void setTaskItemListener(ITaskItemListener taskItemListener) {
		mTaskItemListener = taskItemListener;
	}

	public static ITaskItemListener getTaskItemListener() {
		return mTaskItemListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_status);
		getWindow().setBackgroundDrawable(null);
		mContext = this;
		// The extra must be "id,status", for example "42,1" gives id "42" and status 1; a missing
		// extra or a missing comma throws here before any view is set up.
		idstatus = getIntent().getStringExtra("taskidstatus");
		id = idstatus.split(",")[0];
		status = Integer.valueOf(idstatus.split(",")[1]);
		initView();
		// The status from the intent is only provisional; a successful fetch replaces it with the
		// task's own status code.
		getDataFromNetwork();
	}

	/**
	 * 初始化布局控件
	 */
	private void initView() {
		ivback = (ImageView) findViewById(R.id.iv_back);
		timeorder = (TextView) findViewById(R.id.time_order_o);
		timeload = (TextView) findViewById(R.id.time_load_o);
		timetask = (TextView) findViewById(R.id.time_task_o);
		taskok = (TextView) findViewById(R.id.task_ok);
		loadok = (TextView) findViewById(R.id.load_ok);
		ivback.setOnClickListener(this);
	}

	private void updateView() {
		// Every timestamp is reformatted by position, so for a value laid out as yyyy-MM-dd
		// HH:mm:ss, indexes 11 to 16 give HH:mm, 5 to 7 the month and 8 to 10 the day.
		String ordertime = task.getCreatetime();
		timeorder.setText(ordertime.substring(11, 16) + " "
				+ ordertime.substring(5, 7) + "/" + ordertime.substring(8, 10));
		// Both buttons get click listeners only in this branch; any other status leaves them
		// without listeners unless the status-10 branch sets one.
		if (status <= 1) {
			taskok.setOnClickListener(this);
			loadok.setOnClickListener(this);
			loadok.setBackgroundColor(getResources().getColor(
					R.color.text_color_pressed));
			loadok.setText("确定");
			timeload.setVisibility(View.GONE);
			taskok.setBackgroundColor(getResources().getColor(
					R.color.text_color_pressed));
			taskok.setText("确定");
			timeload.setVisibility(View.GONE);

		} else if (status == 2 || status == 3) {
			// Both steps are done, so both buttons are greyed and show no listeners from this
			// branch.
			loadok.setBackgroundColor(getResources().getColor(
					R.color.truck_item_grey));
			taskok.setBackgroundColor(getResources().getColor(
					R.color.truck_item_grey));
			taskok.setText("已确定");
			loadok.setText("已确定");
			timeload.setVisibility(View.VISIBLE);
			timetask.setVisibility(View.VISIBLE);
			String finishtime = task.getFinishtime();
			timetask.setText(finishtime.substring(11, 16) + " "
					+ finishtime.substring(5, 7) + "/"
					+ finishtime.substring(8, 10));
			// The server may send the load time as an empty string or the literal text "null"; in
			// that case the finish time is shown as the pickup time instead.
			if (TextUtils.isEmpty(task.getTruckloadtime())
					|| "null".equals(task.getTruckloadtime())) {
				timeload.setText(finishtime.substring(11, 16) + " "
						+ finishtime.substring(5, 7) + "/"
						+ finishtime.substring(8, 10));

			} else {
				String loadtime = task.getTruckloadtime();
				timeload.setText(loadtime.substring(11, 16) + " "
						+ loadtime.substring(5, 7) + "/"
						+ loadtime.substring(8, 10));
			}

		} else if (status == 10) {
			// 已提货
			taskok.setOnClickListener(this);
			// Pickup is already confirmed, so the pickup button is disabled while the finish
			// button stays clickable.
			loadok.setOnClickListener(null);
			loadok.setBackgroundColor(getResources().getColor(
					R.color.truck_item_grey));
			taskok.setBackgroundColor(getResources().getColor(
					R.color.text_color_pressed));
			taskok.setText("确定");
			loadok.setText("已确定");
			timeload.setVisibility(View.VISIBLE);
			timetask.setVisibility(View.GONE);
			// In this branch no fallback is applied, so the task is expected to carry a full load
			// timestamp.
			String loadtime = task.getTruckloadtime();
			timeload.setText(loadtime.substring(11, 16) + " "
					+ loadtime.substring(5, 7) + "/"
					+ loadtime.substring(8, 10));
		}
	}

	public void back(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow, pickup and finish buttons route here, and the buttons are wired
		// only when updateView enables them.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.load_ok:
			taskLoad();
			break;
		case R.id.task_ok:
			taskFinish();
			break;
		}
	}

	/**
	 * 车辆提货接口
	 */
	private void taskLoad() {
		// A new dialog replaces the field each time, and the listeners below dismiss whichever
		// dialog is current.
		mProDialog = new ProDialog(this, "正在请求...");
		mProDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		// The pickup request goes through the same DataSync call as completion; tasktype 0 marks
		// it as pickup and taskFinish sends 1.
		params.put("tasktype", "0");
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProDialog.dismiss();
				Log.v("TaskStatus", response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					// A code of 0 means success; any other code, a JSON parse error or a missing
					// "data" or "truckloadtime" field ends in the failure toast.
					if (code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						String time = data.getString("truckloadtime");

						loadok.setBackgroundColor(getResources().getColor(
								R.color.truck_item_grey));
						loadok.setText("已确定");
						timeload.setText(time.substring(11, 16) + " "
								+ time.substring(5, 7) + "/"
								+ time.substring(8, 10));
						// Updating the task and status before updateView makes the page redraw in
						// the status-10 state, with only the finish button active.
						task.setTruckloadtime(time);
						task.setStatusCode(10);
						status = 10;
						// A DbException from saving is caught by the surrounding catch, which
						// shows the failure toast even though the server already accepted the
						// request.
						DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(task);
						updateView();
						// Lets the screen that opened this page refresh its list entry with the
						// updated task.
						if (null != mTaskItemListener) {
							mTaskItemListener.update(task);
						}
						ToastUtils
								.show(TaskStatusActivity.this,
										getResources()
												.getString(
														R.string.task_list_item_upload_status_success));
					} else {
						ToastUtils
								.show(TaskStatusActivity.this,
										getResources()
												.getString(
														R.string.task_list_item_upload_status_failed));
					}
				} catch (Exception e) {
					ToastUtils
							.show(TaskStatusActivity.this,
									getResources()
											.getString(
													R.string.task_list_item_upload_status_failed));
					e.printStackTrace();
				}
			}
		};

		// Network failures only dismiss the dialog and toast; task and status are left unchanged
		// so the button can be pressed again.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mProDialog.dismiss();
				ToastUtils.show(
						TaskStatusActivity.this,
						getResources().getString(
								R.string.task_list_item_upload_status_failed));
				error.printStackTrace();
			}
		};

		DataSync dataSync = new DataSync(mContext);
		dataSync.taskFinish(params, listener, errorListener);
	}

	/**
	 * 任务完成接口
	 */
	private void taskFinish() {
		mProDialog = new ProDialog(mContext, "正在请求...");
		mProDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		params.put("tasktype", "1");
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProDialog.dismiss();
				Log.v("TaskFinish", response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						// Alias of the shared task, so the field values set below change task
						// itself.
						Task mTask = task;
						mTask.setFinishtime(data.optString("finishtime"));
						// optInt and optString fall back to 0 or an empty string when a field is
						// missing, so a missing finishtime makes the substring calls throw into
						// the catch.
						mTask.setStatusCode(data.optInt("status"));
						mTask.setLatertime(data.optInt("latertime"));
						mTask.setUpdateuser(data.optString("updateuser"));
						mTask.setUpdateusername(data.optString("updateusername"));

						loadok.setBackgroundColor(getResources().getColor(
								R.color.truck_item_grey));
						loadok.setText("已确定");
						timeload.setVisibility(View.VISIBLE);
						// Same rule as updateView: if no pickup time is stored, the finish time is
						// shown for pickup too.
						if (TextUtils.isEmpty(mTask.getTruckloadtime())
								|| "null".equals(mTask.getTruckloadtime())) {
							String finishtime = mTask.getFinishtime();
							timeload.setText(finishtime.substring(11, 16) + " "
									+ finishtime.substring(5, 7) + "/"
									+ finishtime.substring(8, 10));
						} else {
							String loadtime = mTask.getTruckloadtime();
							timeload.setText(loadtime.substring(11, 16) + " "
									+ loadtime.substring(5, 7) + "/"
									+ loadtime.substring(8, 10));
						}
						taskok.setBackgroundColor(getResources().getColor(
								R.color.truck_item_grey));
						taskok.setText("已确定");
						// Both buttons are disabled directly rather than through updateView, since
						// the returned status may not match any updateView branch.
						taskok.setOnClickListener(null);
						loadok.setOnClickListener(null);
						// The server's status becomes the page state, so a later updateView call
						// would style the page from it.
						status = mTask.getStatusCode();
						timetask.setVisibility(View.VISIBLE);
						String finishtime = mTask.getFinishtime();
						timetask.setText(finishtime.substring(11, 16) + " "
								+ finishtime.substring(5, 7) + "/"
								+ finishtime.substring(8, 10));
						DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(mTask);
						if (null != mTaskItemListener) {
							mTaskItemListener.update(mTask);
						}
						ToastUtils
								.show(TaskStatusActivity.this,
										getResources()
												.getString(
														R.string.task_list_item_upload_status_success));
					} else {
						ToastUtils
								.show(TaskStatusActivity.this,
										getResources()
												.getString(
														R.string.task_list_item_upload_status_failed));
					}
				} catch (Exception e) {
					ToastUtils
							.show(TaskStatusActivity.this,
									getResources()
											.getString(
													R.string.task_list_item_upload_status_failed));
					e.printStackTrace();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mProDialog.dismiss();
				ToastUtils.show(
						TaskStatusActivity.this,
						getResources().getString(
								R.string.task_list_item_upload_status_failed));
				error.printStackTrace();
			}
		};

		DataSync dataSync = new DataSync(mContext);
		dataSync.taskFinish(params, listener, errorListener);
	}

	/**
	 * 访问网络获取数据，并更新页面
	 */
	private void getDataFromNetwork() {
		// Without a connection only a toast is shown and task stays null, leaving the page without
		// data or active buttons.
		if (NetWorkDetectionUtils.checkNetworkAvailable(this)) {
			mProDialog = new ProDialog(this, "正在获取任务详情信息...");
			mProDialog.show();
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(final String response) {
					mProDialog.dismiss();
					try {
						JSONObject jsonObject = new JSONObject(response);
						int code = jsonObject.getInt("code");

						if (code == 0) {
							String data = jsonObject.getString("data");
							// Gson maps the "data" JSON into a Task; the TypeToken supplies the
							// target type.
							task = new Gson().fromJson(data,
									new TypeToken<Task>() {
									}.getType());
							status = task.getStatusCode();
							updateView();
						} else {
							// A non-zero code shows the server's "message" text and leaves the
							// page unpopulated.
							ToastUtils.show(TaskStatusActivity.this, jsonObject.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.show(TaskStatusActivity.this, R.string.error_net_failed);
					}
				}
			};
			// A failed request dismisses the dialog without any toast, so the page simply stays
			// empty.
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mProDialog.dismiss();
					error.printStackTrace();
				}
			};
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", id);
			// The task is requested by id alone, using the task-show method name from Urls.
			new DataSync(this).showTask(params, Urls.METHOD_TASK_SHOW,
					listener, errorListener);

		} else {
			ToastUtils.show(this, R.string.error_net_failed);
		}

	}

	/**
	 * 从数据库获取数据，并更新页面
	 */
	private void getDataFromDatabase() {
		// The lookup runs off the main thread, and onPostExecute applies the result on the UI
		// thread.
		new AsyncTask<Void, Void, Task>() {

			@Override
			protected Task doInBackground(Void... params) {
				Task task = null;
				try {
					// A DbException is logged and leaves the result null, which onPostExecute
					// treats like a missing row.
					task = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findById(Task.class, id);
				} catch (DbException e) {
					e.printStackTrace();
				}
				return task;
			}

			@Override
			protected void onPostExecute(Task result) {
				super.onPostExecute(result);
				// When no row is found the current view and state are left as they are.
				if (null != result) {
					task = result;
					status = task.getStatusCode();
					updateView();
				}
			};

		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts on resume and ends on pause, so the two calls must stay paired
		// across these lifecycle methods.
		MobclickAgent.onPageStart("TaskStatusActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TaskStatusActivity");
		MobclickAgent.onPause(this);
	}
}
