/*
 * Renders a list of tasks as rows showing the origin and destination cities and addresses, the
 * created, loaded and finished times, a status icon and progress image, and a photo count. The
 * detail area and the two status areas of each row go through DetailClickListener. It hands a
 * per-row MyTaskItemListener to the activity it starts, so that activity can write changed fields
 * back into the same Task object and redraw the list. The photo area loads the task's photo list
 * from the server, or from the local PhotoInfo table when offline, stores it and opens an image
 * pager. The static isPhotoClickable flag is shared by every adapter instance and blocks further
 * photo taps until the current one finishes. Rows appear only after setData supplies a list, since
 * the constructor starts with an empty one.
 */
package com.bratavik.hyr.driver.task.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.task.entity.PhotoInfo;
import com.bratavik.hyr.driver.task.entity.Task;
import com.bratavik.hyr.driver.task.ui.ITaskItemListener;
import com.bratavik.hyr.driver.task.ui.ImagePagerActivity;
import com.bratavik.hyr.driver.task.ui.TaskDetailActivity;
import com.bratavik.hyr.driver.task.ui.TaskFragment;
import com.bratavik.hyr.driver.task.ui.TaskStatusActivity;
import com.bratavik.hyr.driver.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row data comes only from the tasks list. getView reads it by position and does not check it for
 * null, even though getCount and getItem do.
 */
public class TaskListAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater mInflater = null;
	private Activity mActivity = null;
	private List<Task> tasks = null;
	private static final String TAG = "TaskListAdapter";
	private TaskFragment mFragment;
	/**
	 * Static, so each new adapter replaces it. The static getCacheImages reads it, so an adapter
	 * must have been constructed before that method is called.
	 */
	private static DbUtils mDbUtils;
	/**
	 * Static guard set to false when a photo tap starts and back to true when that request
	 * succeeds, fails or runs offline. It applies across all rows and all adapter instances.
	 */
	private static boolean isPhotoClickable = true;

	public TaskListAdapter(Activity activity) {
		this.mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		tasks = new ArrayList<Task>();
		// Uses the per-user database, which holds both the Task rows and the cached PhotoInfo
		// rows.
		mDbUtils = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER);
	}

	public void setFragment(TaskFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list shows nothing instead of failing.
		return tasks == null ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks == null ? null : tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the adapter offers no stable ids.
		return 0;
	}

	public void setData(List<Task> taskList) {
		// Keeps the caller's list reference itself. Later changes to that list appear on the next
		// notifyDataSetChanged.
		tasks = taskList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		new ShareClickListener(position);
		final Task task = tasks.get(position);
		final ViewHolder viewholder;
		// Holder pattern: child views are looked up once per inflated row, then reused through the
		// tag when the ListView recycles convertView.
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_task, null);
			viewholder.taskItemStatusRelative = (RelativeLayout) convertView.findViewById(R.id.task_item_upload_status_Relative);
			viewholder.imageload = (ImageView) convertView.findViewById(R.id.image_load);
			viewholder.textload = (TextView) convertView.findViewById(R.id.tv_load_over);
			viewholder.textorder = (TextView) convertView.findViewById(R.id.tv_order_over);
			viewholder.texttask = (TextView) convertView.findViewById(R.id.tv_task_over);
			viewholder.timeload = (TextView) convertView.findViewById(R.id.time_load);
			viewholder.timeorder = (TextView) convertView.findViewById(R.id.time_order);
			viewholder.timetask = (TextView) convertView.findViewById(R.id.time_task);
			viewholder.imagecount = (TextView) convertView.findViewById(R.id.image_count);
			viewholder.ettime = (TextView) convertView.findViewById(R.id.et_time);
			viewholder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);

			viewholder.etxiehuo = (TextView) convertView.findViewById(R.id.et_xiehuo);
			viewholder.eton = (TextView) convertView.findViewById(R.id.et_on);
			viewholder.etxiehuol = (TextView) convertView.findViewById(R.id.et_xiehuo_l);
			viewholder.etonl = (TextView) convertView.findViewById(R.id.et_on_l);
			viewholder.rlPhoto = (RelativeLayout) convertView.findViewById(R.id.lyphotos);
			viewholder.rlUpStatus = (RelativeLayout) convertView.findViewById(R.id.to_up_status);
			viewholder.toDetail=(RelativeLayout) convertView.findViewById(R.id.to_task_detail);
			viewholder.addr_photo=(RelativeLayout) convertView.findViewById(R.id.addr_photo);
			viewholder.line_view = convertView.findViewById(R.id.line_view);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		
		// The photo area and its divider are shown only when the task has a truck id. Both are
		// reset in each branch because recycled rows keep their previous visibility.
		if(!TextUtils.isEmpty(task.getTruckid())){
			viewholder.addr_photo.setVisibility(View.VISIBLE);
			viewholder.line_view.setVisibility(View.VISIBLE);
		} else {
			viewholder.addr_photo.setVisibility(View.GONE);
			viewholder.line_view.setVisibility(View.GONE);
		}
		viewholder.etxiehuo.setText(task.getFromcityname());
		viewholder.eton.setText(task.getTocityname());
		// Empty addresses are cleared explicitly so a recycled row does not keep the previous
		// task's address.
		if (!TextUtils.isEmpty(task.getFromaddress())) {
			viewholder.etxiehuol.setText(task.getFromaddress());
		} else {
			viewholder.etxiehuol.setText("");
		}
		if (!TextUtils.isEmpty(task.getToaddress())) {
			viewholder.etonl.setText(task.getToaddress());
		} else {
			viewholder.etonl.setText("");
		}
		String time = task.getCreatetime();
		// Expects a timestamp laid out as "yyyy-MM-dd HH:mm:ss" and rebuilds it as "HH:mm MM/dd"
		// from characters 11–15, 5–6 and 8–9. A string shorter than 16 characters throws
		// StringIndexOutOfBoundsException, and null throws NullPointerException.
		viewholder.timeorder.setText(time.substring(11, 16) + " " + time.substring(5, 7) + "/" + time.substring(8, 10));
		int statusIcon = 0;
		/**
		 * 判断任务是否由于超时完成 case: 超时完成
		 */
		if (task.getLatertime() > 0) {
			statusIcon = R.drawable.task_wan;
			viewholder.imageload.setImageResource(R.drawable.renw_zhuangt_blue_03);
			viewholder.texttask.setTextColor(mActivity.getResources().getColor(R.color.text_color_pressed));
			viewholder.textload.setTextColor(mActivity.getResources().getColor(R.color.text_color_pressed));
			String finishtime = task.getFinishtime();
			viewholder.timetask.setText(finishtime.substring(11, 16) + " " + finishtime.substring(5, 7) + "/"
					+ finishtime.substring(8, 10));
			// A missing load time, including the literal text "null" from the server, falls back
			// to the finish time so the load slot is never blank for a finished task.
			if (TextUtils.isEmpty(task.getTruckloadtime()) || "null".equals(task.getTruckloadtime())) {
				viewholder.timeload.setText(finishtime.substring(11, 16) + " " + finishtime.substring(5, 7) + "/"
						+ finishtime.substring(8, 10));
			} else {
				String loadtime = task.getTruckloadtime();
				viewholder.timeload.setText(loadtime.substring(11, 16) + " " + loadtime.substring(5, 7) + "/"
						+ loadtime.substring(8, 10));
			}
		} else if (task.getStatusCode() <= 1) {
			/**
			 * 判断任务的状态,如果任务状态码小于等于1即为：图标为任务，受领状态
			 */
			statusIcon = R.drawable.task_tu;
			viewholder.imageload.setImageResource(R.drawable.renw_zhuangt_blue_01);
			viewholder.textload.setTextColor(mActivity.getResources().getColor(R.color.truck_item_grey));
			viewholder.texttask.setTextColor(mActivity.getResources().getColor(R.color.truck_item_grey));
			viewholder.timeload.setText("");
			viewholder.timetask.setText("");
		} else if (task.getStatusCode() == 2 || task.getStatusCode() == 3) {
			/**
			 * (卸货或签收)状态  约定正常结束状态 case: 已完成,正常结束
			 */
			statusIcon = R.drawable.task_da;
			viewholder.imageload.setImageResource(R.drawable.renw_zhuangt_blue_03);
			viewholder.texttask.setTextColor(mActivity.getResources().getColor(R.color.text_color_pressed));
			viewholder.textload.setTextColor(mActivity.getResources().getColor(R.color.text_color_pressed));
			// Same layout as the late case but with the normal-arrival icon. Status 2 and 3 both
			// count as finished.
			String finishtime = task.getFinishtime();
			viewholder.timetask.setText(finishtime.substring(11, 16) + " " + finishtime.substring(5, 7) + "/"
					+ finishtime.substring(8, 10));
			if (TextUtils.isEmpty(task.getTruckloadtime()) || "null".equals(task.getTruckloadtime())) {
				viewholder.timeload.setText(finishtime.substring(11, 16) + " " + finishtime.substring(5, 7) + "/"
						+ finishtime.substring(8, 10));
			} else {
				String loadtime = task.getTruckloadtime();
				viewholder.timeload.setText(loadtime.substring(11, 16) + " " + loadtime.substring(5, 7) + "/"
						+ loadtime.substring(8, 10));
			}
		} else if (task.getStatusCode() == 10) {
			/**
			 * (装车)状态
			 */
			statusIcon = R.drawable.task_tu;
			// Status 10 means loaded: only the load stage is highlighted. The finish slot stays
			// blank, and the load time shows only when a real value exists.
			viewholder.imageload.setImageResource(R.drawable.renw_zhuangt_blue_02);
			viewholder.textload.setTextColor(mActivity.getResources().getColor(R.color.text_color_pressed));
			viewholder.texttask.setTextColor(mActivity.getResources().getColor(R.color.truck_item_grey));
			String loadtime = task.getTruckloadtime();
			if (!TextUtils.isEmpty(loadtime) && !"null".equals(loadtime)) {
				viewholder.timeload.setText(loadtime.substring(11, 16) + " " + loadtime.substring(5, 7) + "/"
						+ loadtime.substring(8, 10));
			} else {
				viewholder.timeload.setText("");
			}
			viewholder.timetask.setText("");
		} else {
			/**
			 * 默认为受领
			 */
			statusIcon = R.drawable.task_tu;
			// Any other status code is drawn like an accepted task, with both later stages grey
			// and empty.
			viewholder.imageload.setImageResource(R.drawable.renw_zhuangt_blue_01);
			viewholder.textload.setTextColor(mActivity.getResources().getColor(R.color.truck_item_grey));
			viewholder.texttask.setTextColor(mActivity.getResources().getColor(R.color.truck_item_grey));
			viewholder.timeload.setText("");
			viewholder.timetask.setText("");

		}

		viewholder.ivStatus.setImageResource(statusIcon);
		// The count badge is hidden at zero. It is updated again after a photo fetch finds a
		// different number.
		if (task.getPhotos() > 0) {
			viewholder.imagecount.setVisibility(View.VISIBLE);
			viewholder.imagecount.setText("" + task.getPhotos());
		} else {
			viewholder.imagecount.setVisibility(View.GONE);
		}
		viewholder.ettime.setText(task.getTransitTime());
		
		// A new listener is made on every bind and wraps this row's Task instance. Updates pushed
		// through it change the object the adapter's list holds.
		MyTaskItemListener taskItemListener = new MyTaskItemListener(task);
		// 要传任务状态(未装车还是未卸货...)和任务id
		viewholder.rlUpStatus.setTag(task.getId() + "," + task.getStatusCode());
		viewholder.rlUpStatus.setOnClickListener(new DetailClickListener(taskItemListener));
		viewholder.taskItemStatusRelative.setTag(task.getId() + "," + task.getStatusCode());
		viewholder.taskItemStatusRelative.setOnClickListener(new DetailClickListener(taskItemListener));
		
		// The detail area carries only the task id, read back as the taskid extra.
		viewholder.toDetail.setTag(task.getId());
		viewholder.toDetail.setOnClickListener(new DetailClickListener(taskItemListener));
		// 装卸货详情
		viewholder.rlPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made while a fetch is in flight are dropped silently instead of queued.
				if (isPhotoClickable) {
					MobclickAgent.onEvent(mActivity, "rlphoto");
					isPhotoClickable = false;
					List<String> imageUrls = new ArrayList<String>();
					List<String> imageDescriptions = new ArrayList<String>();
					boolean networkAvailable = NetWorkDetectionUtils.checkNetworkAvailable(mActivity);
					if (networkAvailable) {
						Map<String, String> imageParams = new HashMap<String, String>();
						imageParams.put("task_id", task.getId());
						// The badge count is captured before the request so the response can tell
						// whether the server's photo list has changed size.
						final int count=task.getPhotos();
						Response.Listener<String> listener = new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								Log.v("TaskFragment", response);
								List<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
								try {
									JSONObject jsonObject = new JSONObject(response);
									int code = jsonObject.getInt("code");
									if (code == 0) {
										JSONArray data = jsonObject.getJSONArray("data");
										int num = data.length();
										// On a mismatch the new count is saved into the Task row
										// and the list is redrawn. This bind's listener then sees
										// the corrected badge.
										if(num!=count){
											task.setPhotos(num);
											mDbUtils.saveOrUpdate(task);
											TaskListAdapter.this.notifyDataSetChanged();
										}
										// With zero photos nothing opens. The finally block still
										// releases the tap guard.
										if (num > 0) {
											for (int i = 0; i < num; i++) {
												PhotoInfo photo = new PhotoInfo();
												JSONObject object = data.getJSONObject(i);
												photo.setId(object.optString("id"));
												photo.setTaskid(task.getId());
												photo.setPath(object.optString("path"));
												imageUrls.add(object.optString("path"));
												photo.setInfo(object.optString("info"));
												imageDescriptions.add(object.optString("info"));
												photo.setCreatetime(object.optString("createtime"));
												photoList.add(photo);
											}
											// Photos are stored per task id. This is the source
											// the offline branch reads through getCacheImages.
											DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdateAll(photoList);
											Intent intent = new Intent(mActivity, ImagePagerActivity.class);
											intent.putExtra("images",
													imageUrls.toArray(new String[imageUrls.size()]));
											intent.putExtra("descriptions",
													imageDescriptions.toArray(new String[imageDescriptions.size()]));
											// FLAG_ACTIVITY_NEW_TASK with CLEAR_TOP reuses an
											// existing pager instead of stacking another one.
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
											mActivity.startActivity(intent);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									// A malformed response, a non-JSON body or a database error
									// ends here. A non-zero code shows nothing.
									ToastUtils.show(mActivity, R.string.error_net_failed);
								} finally {
									isPhotoClickable = true;
								}
							}
						};
						Response.ErrorListener errorListener = new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
								// The tap guard must also be released on network failure, or the
								// photo area would stay dead.
								isPhotoClickable = true;
							}
						};
						new DataSync(mActivity).taskImage(imageParams, listener, errorListener);
					} else {
						// The cache holds only paths, so descriptions go to the pager as an empty
						// array.
						imageUrls.addAll(getCacheImages(task.getId()));
						if (imageUrls.size() > 0) {
							Intent intent = new Intent(mActivity, ImagePagerActivity.class);
							intent.putExtra("images", imageUrls.toArray(new String[imageUrls.size()]));
							intent.putExtra("descriptions",
									imageDescriptions.toArray(new String[imageDescriptions.size()]));
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							mActivity.startActivity(intent);
						}
						// Offline work is synchronous, so the guard is released at once.
						isPhotoClickable = true;
					}
				}
			}
		});

		return convertView;
	}

	class ViewHolder {
		RelativeLayout rlUpStatus, addr_photo,toDetail;
		RelativeLayout taskItemStatusRelative;
		ImageView imageload, ivStatus;
		TextView textload, textorder, imagecount, texttask, timeload, timeorder, timetask, ettime, etxiehuo, eton,
				etxiehuol, etonl;
		RelativeLayout rlPhoto;
		LinearLayout tvCapture;
		View line_view;
	}

	/**
	 * 分享页面
	 */
	private class ShareClickListener implements View.OnClickListener {
		int mPosition;

		public ShareClickListener(int inPosition) {
			mPosition = inPosition;
		}

		@Override
		public void onClick(View v) {
			// The position is captured when the listener is built, so it reads whatever task is at
			// that index when it is clicked.
			Task task = tasks.get(mPosition);
			String strMessage = "";
			if (task.getLatertime() > 0) {
				int laterTime = task.getLatertime();

				// Lateness is in seconds and is split into hours, minutes and seconds, leaving out
				// zero parts. For 3725 that is 1, 2 and 5, giving "1小时2分5秒". For 3600 it is only
				// "1小时".
				int hour = laterTime / 3600;
				int minute = laterTime % 3600 / 60;
				int second = laterTime % 60;
				String time = "";
				if (hour > 0) {
					time = hour + "小时";
				}
				if (minute > 0) {
					time += minute + "分";
				}
				if (second > 0) {
					time += second + "秒";
				}
				strMessage = "任务晚了" + time;
			} else if (task.getStatusCode() == 2
					|| task.getStatusCode() == 3) {
				strMessage = "已于" + task.getFinishtime() + "到达目的地";
			} else {
				// Carrier and plate number pick among three wordings. With neither, the message
				// stays empty and the dialog shows an empty message.
				if (!TextUtils.isEmpty(task.getCarrier())) {
					if (TextUtils.isEmpty(task.getCarnum())) {
						strMessage = "从" + task.getFromcityname() + "--" + task.getTocityname() + "的任务已经由" + task.getCarrier()
								+ "公司承运";
					} else {
						strMessage = "从" + task.getFromcityname() + "--" + task.getTocityname() + "的任务已经由" + task.getCarrier()
								+ "公司承运,由" + task.getCarnum() + "车运输";
					}
				} else if (!TextUtils.isEmpty(task.getCarnum())) {
					strMessage = "从" + task.getFromcityname() + "--" + task.getTocityname() + "的任务已经由" + task.getCarnum() + "车承运";
				}

			}
			final ShareDialog dialog = new ShareDialog(mActivity, strMessage);
			dialog.create().show();

		}

	}

	@Override
	public void onClick(View v) {
		// Handles the same view ids as DetailClickListener but starts the activities without
		// registering an update callback.
		switch (v.getId()) {
		case R.id.to_task_detail:
			MobclickAgent.onEvent(mActivity, "task_detail");
			Intent intentDetail = new Intent(mActivity, TaskDetailActivity.class);
			intentDetail.putExtra("taskid", v.getTag().toString());
			mActivity.startActivity(intentDetail);
			break;
		case R.id.to_up_status:
		case R.id.task_item_upload_status_Relative:
			Intent intent = new Intent(mActivity, TaskStatusActivity.class);
			intent.putExtra("taskidstatus", v.getTag().toString());
			mActivity.startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns photo paths for one task from the local PhotoInfo table. A database error or no rows
	 * gives an empty list, never null.
	 */
	public static List<String> getCacheImages(String taskId) {
		List<String> urls = new ArrayList<String>();
		Selector selector = Selector.from(PhotoInfo.class).where("taskid", "=", taskId);
		List<PhotoInfo> list = new ArrayList<PhotoInfo>();
		try {
			list = mDbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// findAll may return null when nothing matches, which is why null is checked here as well
		// as size.
		if (list != null && list.size() > 0) {
			for (PhotoInfo info : list) {
				urls.add(info.getPath());
			}
		}
		return urls;
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED. Read-only media count as
	 * absent.
	 */
	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	private class MyTaskItemListener implements ITaskItemListener {
		Task mTask;

		public MyTaskItemListener(Task task) {
			mTask = task;
		}

		@Override
		public void update(Task task) {
			// Applies only to the same task id, so a callback meant for another task cannot
			// overwrite this row.
			if (mTask != null
					&& task != null
					&& mTask.getId().equals(task.getId())) {
				// Copies only status, load time, finish time and photo count. Other fields of the
				// row's Task stay as they were.
				mTask.setStatusCode(task.getStatusCode());
				mTask.setTruckloadtime(task.getTruckloadtime());
				mTask.setFinishtime(task.getFinishtime());
				mTask.setPhotos(task.getPhotos());
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Same merge rule as MyTaskItemListener.update, used for task data fetched from the server.
	 */
	private void updateTask(Task originTask, Task newTask) {
		if ((originTask != null) && (newTask != null)
				&& originTask.getId().equals(newTask.getId())) {
			originTask.setStatusCode(newTask.getStatusCode());
			originTask.setTruckloadtime(newTask.getTruckloadtime());
			originTask.setFinishtime(newTask.getFinishtime());
			originTask.setPhotos(newTask.getPhotos());
			notifyDataSetChanged();
		}
	}

	private void getDataFromNetwork(final Task task) {
		boolean networkAvailable = NetWorkDetectionUtils
				.checkNetworkAvailable(mActivity);
		if (networkAvailable) {
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int code = jsonObject.getInt("code");
						// A non-zero code is ignored without any message. Only code 0 is parsed
						// and merged.
						if (code != 0) {
						} else {
							String data = jsonObject.getString("data");
							Gson gson = new Gson();
							TypeToken<Task> token = new TypeToken<Task>() {
							};
							// The "data" field is read as a string and parsed with Gson into a
							// Task. updateTask then applies it only if its id matches the
							// requested task.
							Task info = gson.fromJson(data, token.getType());
							updateTask(task, info);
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
				}
			};
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", task.getId());
			new DataSync(mActivity).showTask(params,
					Urls.METHOD_TASK_SHOW, listener, errorListener);
		} else {
			// Offline, nothing is requested and only a toast is shown.
			ToastUtils.show(mActivity, R.string.error_net_failed);
		}
	}

	private class DetailClickListener implements View.OnClickListener {
		ITaskItemListener listener;

		public DetailClickListener(ITaskItemListener taskItemListener) {
			listener = taskItemListener;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.to_task_detail:
				MobclickAgent.onEvent(mActivity, "task_detail");
				Intent intentDetail = new Intent(mActivity, TaskDetailActivity.class);
				// The listener is set statically on the activity class before it starts. The
				// activity can then call update on this row's Task, and the adapter redraws when
				// that task changes.
				TaskDetailActivity.setTaskItemListener(listener);
				intentDetail.putExtra("taskid", v.getTag().toString());
				mActivity.startActivity(intentDetail);
				break;
			case R.id.to_up_status:
			case R.id.task_item_upload_status_Relative:
				Intent intent = new Intent(mActivity, TaskStatusActivity.class);
				// Same handoff for the status screen, which receives the "id,status" tag set in
				// getView.
				TaskStatusActivity.setTaskItemListener(listener);
				intent.putExtra("taskidstatus", v.getTag().toString());
				mActivity.startActivity(intent);
				break;
			default:
				break;
			}
		}

	}
}
