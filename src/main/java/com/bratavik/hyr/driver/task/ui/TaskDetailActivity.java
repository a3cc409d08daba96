/*
 * Shows the details of one task. The id arrives in the "taskid" intent extra. On each resume the
 * task is fetched from the server through DataSync, Gson turns the reply into a Task, and
 * setTopView paints the route, timeline, status icon, photo count and bid row from it. The loaded
 * Task sits in one field that every click handler reads, so clicks do nothing until a load
 * succeeds. Closing the task and browsing photos write the Task or its PhotoInfo rows to the user
 * database, and closing then rereads the task from there. Uploading a photo chains two activity
 * results: the camera (request 1), then PictureSendActivity (request 2), which raises the local
 * photo count. A static listener receives the current task when the user leaves by back.
 */
package com.bratavik.hyr.driver.task.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.bid.ui.BidDetailActivity;
import com.bratavik.hyr.driver.common.Constants;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.task.adapter.TaskListAdapter;
import com.bratavik.hyr.driver.task.entity.PhotoInfo;
import com.bratavik.hyr.driver.task.entity.Task;
import com.bratavik.hyr.driver.widget.ProDialog;
import com.bratavik.hyr.driver.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so one onClick switch serves every view registered in initView and
 * setTopView.
 */
public class TaskDetailActivity extends Activity implements View.OnClickListener
{
    /**
     * Current task. It is null until the first network or database load succeeds, and every click
     * is ignored while it is null. The close-task reply changes this same object in place.
     */
    private Task task;
    private DbUtils db;
    private Context mContext;
    private TextView eton, etxiehuo, etonl, etxiehuol;
    private TextView timeorder, timeload, timetask;
    private TextView ettime;
    private TextView textorder, textload, texttask;
    private TextView imagecount;
    private ImageView imageload;
    private LinearLayout rlPhoto;
    private RelativeLayout uploadRelative;
    private RelativeLayout rlUpStatus, tvShare;
    private LinearLayout tvCapture;
    private RelativeLayout addr_photo;
    private ImageView ivStatus;

    /**
     * Created again for each request and dismissed by that request's reply or error listener.
     */
    private ProDialog mProDialog;

    /**
     * Comes from the "taskid" extra. onResume only fetches when it is non-null, and
     * getDataFromDatabase looks rows up by it.
     */
    private String taskId = "";

    private TextView tvFinisher, tvShipper, tvCarrier, tvRemark, tvPhoto;
    private TextView tvBid;
    private View line_view;
    private TextView tvCloseTask;
    private LinearLayout llBid;

    private RelativeLayout finishphone;

    /**
     * setBottomView does nothing while this is null.
     */
    private TaskDetail taskDetail;

    /**
     * Static, so it is shared by every instance and outlives any one of them. Whoever sets it
     * receives the current task, possibly null, on the back key or back().
     */
    private static ITaskItemListener mTaskItemListener;

    public static void setTaskItemListener(ITaskItemListener taskItemListener)
    {
        mTaskItemListener = taskItemListener;
    }

    public static ITaskItemListener getTaskItemListener()
    {
        return mTaskItemListener;
    }

    /**
     * Notifies the listener before the default back handling, which finishes the activity. The
     * task passed is still null if nothing has loaded.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && mTaskItemListener != null)
        {
            mTaskItemListener.update(task);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        // Removes the window background so only the layout's own views draw.
        getWindow().setBackgroundDrawable(null);

        mContext = this;

        // Only the id is read here. Loading waits for onResume, so the first fetch happens there
        // and not in onCreate.
        Intent intent = getIntent();
        taskId = intent.getStringExtra("taskid");

        initView();
    }

    @Override
    protected void onResume()
    {
        // Refetches on every resume, so returning from the status, bid, pager or upload screens
        // repaints from the server. A missing extra skips loading entirely.
        if (taskId != null)
        {
            getDataFromNetwork();
        }

        super.onResume();
        // Paired with onPageEnd and onPause in onPause under the same page name.
        MobclickAgent.onPageStart("TaskDetailActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View v)
    {
        // Every case below reads the task, so clicks before the first successful load are dropped.
        if (task == null)
        {
            return;
        }
        switch (v.getId())
        {
            // Asks the server to finish the task by id. On code 0, the returned finish time,
            // status, late seconds and updater fields are copied into the task, the task is saved
            // to the user database, and the screen is repainted by rereading the row. Any other
            // code only dismisses the dialog.
            case R.id.tv_close_task:// 关闭任务
                mProDialog = new ProDialog(this, "正在请求...");
                mProDialog.show();

                Map<String, String> params = new HashMap<String, String>();
                params.put("id", task.getId());

                Response.Listener<String> listener = new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        mProDialog.dismiss();
                        Log.v("TaskFragment", response);
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (code == 0)
                            {
                                JSONObject data = jsonObject.getJSONObject("data");

                                // mTask is the same object as task, not a copy, so the values set
                                // here are visible at once, even before the database reread.
                                Task mTask = task;
                                mTask.setFinishtime(data.optString("finishtime"));
                                mTask.setStatusCode(data.optInt("status"));
                                mTask.setLatertime(data.optInt("latertime"));
                                mTask.setUpdateuser(data.optString("updateuser"));
                                mTask.setUpdateusername(data.optString("updateusername"));

                                // The save must come before getDataFromDatabase, which rereads the
                                // row by taskId and would otherwise load the values stored before
                                // the close.
                                DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(mTask);

                                getDataFromDatabase();
                            }
                        }
                        catch (Exception e)
                        {
                            // JSON parsing and database failures both land here and are reported
                            // with the network error toast.
                            e.printStackTrace();
                            ToastUtils.show(mContext, R.string.error_net_failed);
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        mProDialog.dismiss();
                        error.printStackTrace();
                        ToastUtils.show(mContext, R.string.error_net_failed);
                    }
                };
                DataSync dataSync = new DataSync(getApplicationContext());
                dataSync.taskFinish(params, listener, errorListener);
                break;

            // Both views open the status screen. The id and the current status code travel in one
            // comma-joined extra: id "42" with status 10 becomes "42,10".
            case R.id.id_image:
            case R.id.to_up_status:// 上传状态
                Intent intent1 = new Intent(mContext, TaskStatusActivity.class);
                intent1.putExtra("taskidstatus", task.getId() + "," + task.getStatusCode());
                startActivity(intent1);
                break;

            case R.id.capture: // 拍照上传
                // The picture folder is only created when external storage is present. Without it,
                // the camera is still launched toward the same path.
                if (TaskListAdapter.hasSdcard())
                {
                    File dir = new File(Constants.PATH_HYR_PICTURE);
                    if (!dir.exists())
                    {
                        dir.mkdirs();
                    }
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String pName;
                // The file is named after the task id, so every capture for one task targets the
                // same file and a new photo replaces the earlier one on disk.
                pName = task.getId() + ".jpg";
                String pPath = Constants.PATH_HYR_PICTURE + pName;
                File out = new File(pPath);
                Uri u = Uri.fromFile(out);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                // Request code 1 is handled in onActivityResult, which chains to
                // PictureSendActivity.
                startActivityForResult(intent, 1);
                break;

            // This view gets its listener only in setTopView, so it becomes clickable only after a
            // task has been painted.
            case R.id.lyphotos:
                // Blocks repeat taps while a request is in flight. Every exit path below sets it
                // back to true: the reply's finally block, the error listener and the offline
                // branch.
                if (isPhotoClickable)
                {
                    isPhotoClickable = false;

                    final List<String> imageUrls = new ArrayList<String>();
                    final List<String> imageDescriptions = new ArrayList<String>();
                    if (NetWorkDetectionUtils.checkNetworkAvailable(this))
                    {
                        Map<String, String> imageParams = new HashMap<String, String>();
                        imageParams.put("task_id", task.getId());

                        // Captured at click time so the reply can tell whether the server's photo
                        // count differs from the local one.
                        final int photoNum = task.getPhotos();

                        Response.Listener<String> listener1 = new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                Log.v("TaskFragment", response);
                                List<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
                                try
                                {
                                    JSONObject jsonObject = new JSONObject(response);
                                    int code = jsonObject.getInt("code");
                                    if (code == 0)
                                    {
                                        JSONArray data = jsonObject.getJSONArray("data");
                                        int num = data.length();

                                        // When the counts differ, for example local 2 and server
                                        // 3, the task's count becomes 3 and is saved. This keeps
                                        // the badge's source in step with the server.
                                        if (num != photoNum)
                                        {
                                            task.setPhotos(num);
                                            DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(task);
                                        }

                                        // With zero photos, nothing opens and no message is shown.
                                        if (num > 0)
                                        {
                                            // Each path and its description are added at the same
                                            // index, so the pager receives two parallel arrays of
                                            // equal length.
                                            for (int i = 0; i < num; i++)
                                            {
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

                                            DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdateAll(photoList);

                                            Intent iIntent = new Intent(getApplicationContext(),
                                                    ImagePagerActivity.class);
                                            iIntent.putExtra("images", imageUrls.toArray(new String[imageUrls.size()]));
                                            iIntent.putExtra("descriptions",
                                                    imageDescriptions.toArray(new String[imageDescriptions.size()]));
                                            iIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(iIntent);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    ToastUtils.show(mContext, R.string.error_net_failed);
                                }
                                finally
                                {
                                    // Runs after success, after an error code and after a parse
                                    // exception, so a bad reply cannot leave the photo row
                                    // unclickable.
                                    isPhotoClickable = true;
                                }
                            }
                        };

                        Response.ErrorListener errorListener1 = new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                error.printStackTrace();
                                isPhotoClickable = true;
                            }
                        };
                        DataSync dataSync1 = new DataSync(this);
                        dataSync1.taskImage(imageParams, listener1, errorListener1);
                    }
                    else
                    {
                        // 从缓存中取信息
                        imageUrls.addAll(TaskListAdapter.getCacheImages(task.getId()));
                        // Offline, only the cached paths are shown. Descriptions stay empty, so
                        // the pager gets an empty descriptions array next to the paths.
                        if (imageUrls.size() > 0)
                        {
                            Intent iIntent = new Intent(this, ImagePagerActivity.class);
                            iIntent.putExtra("images", imageUrls.toArray(new String[imageUrls.size()]));
                            iIntent.putExtra("descriptions",
                                    imageDescriptions.toArray(new String[imageDescriptions.size()]));
                            iIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(iIntent);
                        }
                        isPhotoClickable = true;
                    }
                }
                break;

            // ACTION_DIAL only opens the dialer with the number filled in and places no call. An
            // empty or null phone does nothing.
            case R.id.finish_phone: // 拨打发货电话
                String phone = task.getPhone();

                if (!TextUtils.isEmpty(phone))
                {
                    Intent phoneIntent = new Intent();
                    phoneIntent.setAction(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse("tel:" + phone));
                    phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(phoneIntent);
                }
                break;

            // Opens the bid screen for the task's exchange id. setTopView only makes this row
            // visible when that id is present.
            case R.id.ll_bid:
                if (!TextUtils.isEmpty(task.getExchange_id()))
                {
                    Intent bidIntent = new Intent(this, BidDetailActivity.class);
                    bidIntent.putExtra("bid_id", task.getExchange_id());
                    startActivity(bidIntent);
                }
                else
                {
                    ToastUtils.show(this, "exchange_id is null");
                }
                break;

            case R.id.tv_share_task:// 分享任务信息
                String strMessage = "";
                // Lateness takes precedence over status, so a late task always gets the late
                // message, even with status 2 or 3.
                if (task.getLatertime() > 0)
                {
                    int laterTime = task.getLatertime();
                    // Splits the late seconds into parts: 3725 gives hour 1, minute 125 / 60 = 2,
                    // second 5. Zero parts are skipped, so 3600 yields only the hour part.
                    int hour = laterTime / 3600;
                    int minute = (laterTime % 3600) / 60;
                    int second = laterTime % 60;

                    String time = "";

                    if (hour > 0)
                    {
                        time = hour + "小时";
                    }

                    if (minute > 0)
                    {
                        time = time + minute + "分";
                    }

                    if (second > 0)
                    {
                        time = time + second + "秒";
                    }

                    strMessage = "任务晚了" + time;
                }
                else if (task.getStatusCode() == 2 || task.getStatusCode() == 3)
                {
                    strMessage = "已于" + task.getFinishtime() + "到达目的地";
                }
                else
                {
                    // If neither carrier nor car number is set, strMessage stays empty and the
                    // dialog is still shown with it.
                    if (!TextUtils.isEmpty(task.getCarrier()))
                    {
                        strMessage = "从" + task.getFromcityname() + "--" + task.getTocityname() + "的任务已经由"
                                + task.getCarrier() + "公司承运";
                    }
                    else if (!TextUtils.isEmpty(task.getCarnum()))
                    {
                        strMessage = "从" + task.getFromcityname() + "--" + task.getTocityname() + "的任务已经由"
                                + task.getCarnum() + "车承运";
                    }
                }

                ShareDialog shareDialog = new ShareDialog(this, strMessage);
                shareDialog.create().show();
                break;

            default:
                break;
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or sender screen changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                // sendPicture does not use the camera's returned intent. It passes only the task
                // id on to the sender screen.
                sendPicture(data);
            }
            else if (requestCode == 2)
            {
                // Request 2 comes from PictureSendActivity, which reports success in the boolean
                // "result" extra. A missing extra counts as false.
                boolean result = data.getBooleanExtra("result", false);
                if (result)
                {
                    // The count is raised locally by one rather than refetched. A later successful
                    // fetch on resume replaces it with the server's value.
                    task.setPhotos(task.getPhotos() + 1);
                    try
                    {
                        DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(task);
                    }
                    catch (DbException e)
                    {
                        // A save failure is only logged, and the count on screen still rises.
                        e.printStackTrace();
                    }

                    imagecount.setText("" + task.getPhotos());
                    imagecount.setVisibility(View.VISIBLE);
                    ToastUtils.show(this, R.string.pic_upload_suc);
                }
                else
                {
                    ToastUtils.show(this, R.string.pic_upload_failed);
                }
            }
        }
    }

    /**
     * Reads the task row by taskId off the main thread and repaints on the main thread in
     * onPostExecute. A missing row or a database error leaves the current task and screen
     * unchanged.
     */
    private void getDataFromDatabase()
    {
        AsyncTask<Void, Void, Task> loadTask = new AsyncTask<Void, Void, Task>()
        {
            @Override
            protected Task doInBackground(Void... params)
            {
                // This local shadows the field, so the field is only replaced on the main thread
                // in onPostExecute.
                Task task = null;
                try
                {
                    task = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findById(Task.class, taskId);
                }
                catch (DbException e)
                {
                    e.printStackTrace();
                }
                return task;
            }

            @Override
            protected void onPostExecute(Task result)
            {
                super.onPostExecute(result);
                // A null result, from a missing row or a caught DbException, keeps whatever task
                // is already shown.
                if (result != null)
                {
                    task = result;
                    setTopView();
                }
            }
        };
        loadTask.execute();
    }

    /**
     * The only load path on resume. Offline it shows the error toast and does not fall back to the
     * database.
     */
    private void getDataFromNetwork()
    {
        if (NetWorkDetectionUtils.checkNetworkAvailable(this))
        {
            mProDialog = new ProDialog(this, "正在获取任务详情信息...");
            mProDialog.show();

            Response.Listener<String> tListener = new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    Log.v("TaskDetailActivity", response);
                    mProDialog.dismiss();
                    try
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if (code == 0)
                        {
                            // The data object is read back as a string and handed to Gson, which
                            // fills a new Task by matching JSON keys to Task's field names and
                            // replaces the current task.
                            String data = jsonObject.getString("data");
                            Type type = new TypeToken<Task>()
                            {
                            }.getType();

                            task = new Gson().fromJson(data, type);
                        }
                        else
                        {
                            // A non-zero code shows the server's own message text.
                            ToastUtils.show(mContext, jsonObject.getString("message"));
                        }
                        // Checked after both branches, so on an error code an earlier loaded task
                        // is painted again. With none loaded, nothing is drawn.
                        if (task != null)
                        {
                            setTopView();
                        }
                    }
                    catch (Exception e)
                    {
                        // Parse failures are only logged. The dialog was already dismissed at the
                        // top of the listener.
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    mProDialog.dismiss();
                    error.printStackTrace();
                }
            };

            Map<String, String> params = new HashMap<String, String>();
            // Reads the same extra that onCreate stored in taskId.
            params.put("id", getIntent().getStringExtra("taskid"));

            DataSync dataSync = new DataSync(this);
            dataSync.showTask(params, Urls.METHOD_TASK_SHOW, tListener, errorListener);
        }
        else
        {
            ToastUtils.show(this, R.string.error_net_failed);
        }
    }

    /**
     * Binds views and registers clicks for the image, status, capture, bid and share controls. The
     * photo row gets its listener later, in setTopView.
     */
    private void initView()
    {
        imageload = (ImageView) findViewById(R.id.image_load);
        textload = (TextView) findViewById(R.id.tv_load_over);
        textorder = (TextView) findViewById(R.id.tv_order_over);
        texttask = (TextView) findViewById(R.id.tv_task_over);

        timeload = (TextView) findViewById(R.id.time_load);
        timeorder = (TextView) findViewById(R.id.time_order);
        timetask = (TextView) findViewById(R.id.time_task);

        imagecount = (TextView) findViewById(R.id.image_count);
        ettime = (TextView) findViewById(R.id.et_time);

        ivStatus = (ImageView) findViewById(R.id.iv_status);

        etxiehuo = (TextView) findViewById(R.id.et_xiehuo);
        eton = (TextView) findViewById(R.id.et_on);
        etxiehuol = (TextView) findViewById(R.id.et_xiehuo_l);
        etonl = (TextView) findViewById(R.id.et_on_l);

        rlPhoto = (LinearLayout) findViewById(R.id.lyphotos);
        uploadRelative = (RelativeLayout) findViewById(R.id.id_image);
        uploadRelative.setOnClickListener(this);

        rlUpStatus = (RelativeLayout) findViewById(R.id.to_up_status);
        rlUpStatus.setOnClickListener(this);

        tvCapture = (LinearLayout) findViewById(R.id.capture);
        tvCapture.setOnClickListener(this);

        addr_photo = (RelativeLayout) findViewById(R.id.addr_photo);

        line_view = findViewById(R.id.line_view);

        tvShipper = (TextView) findViewById(R.id.tv_tuoyunfang);
        tvCarrier = (TextView) findViewById(R.id.tv_chengyunfang);
        tvFinisher = (TextView) findViewById(R.id.tv_finisher);
        tvRemark = (TextView) findViewById(R.id.tv_remark);

        tvBid = (TextView) findViewById(R.id.tv_task_bid);
        llBid = (LinearLayout) findViewById(R.id.ll_bid);
        llBid.setOnClickListener(this);

        tvShare = (RelativeLayout) findViewById(R.id.tv_share_task);
        tvShare.setOnClickListener(this);
    }

    /**
     * Paints the task into the views. The timeline branch is chosen in this order: late seconds
     * above 0 first, then status 1 or below, then 2 or 3, then 10, and otherwise the same grey
     * state as 1 or below.
     */
    private void setTopView()
    {
        etxiehuo.setText(task.getFromcityname());
        eton.setText(task.getTocityname());

        // An address may hold the literal text "null", which is treated like empty and leaves the
        // view's existing text in place.
        if (!TextUtils.isEmpty(task.getFromaddress()) && !"null".equals(task.getFromaddress()))
        {
            etxiehuol.setText(task.getFromaddress());
        }

        if (!TextUtils.isEmpty(task.getToaddress()) && !"null".equals(task.getToaddress()))
        {
            etonl.setText(task.getToaddress());
        }

        String time = task.getCreatetime();
        // Expects a timestamp laid out as yyyy-MM-dd HH:mm and turns it into "HH:mm MM/dd" from
        // the substrings 11-16, 5-7 and 8-10.
        timeorder.setText(time.substring(11, 16) + " " + time.substring(5, 7) + "/" + time.substring(8, 10));
        ettime.setText(task.getTransitTime());

        int statusIcon = R.drawable.task_tu;
        // A late task shows the completed timeline. The load time falls back to the finish time
        // when no truck-load time is recorded or it is the text "null".
        if (task.getLatertime() > 0)
        {
            statusIcon = R.drawable.task_wan;
            imageload.setImageResource(R.drawable.renw_zhuangt_blue_03);
            texttask.setTextColor(getResources().getColor(R.color.text_color_pressed));
            textload.setTextColor(getResources().getColor(R.color.text_color_pressed));
            String finishtime = task.getFinishtime();
            timetask.setText(finishtime.substring(11, 16) + " " + finishtime.substring(5, 7) + "/"
                    + finishtime.substring(8, 10));
            if (TextUtils.isEmpty(task.getTruckloadtime()) || "null".equals(task.getTruckloadtime()))
            {
                timeload.setText(finishtime.substring(11, 16) + " " + finishtime.substring(5, 7) + "/"
                        + finishtime.substring(8, 10));
            }
            else
            {
                String loadtime = task.getTruckloadtime();
                timeload.setText(loadtime.substring(11, 16) + " " + loadtime.substring(5, 7) + "/"
                        + loadtime.substring(8, 10));
            }
        }
        else if (task.getStatusCode() <= 1)
        {
            statusIcon = R.drawable.task_tu;
            imageload.setImageResource(R.drawable.renw_zhuangt_blue_01);
            textload.setTextColor(getResources().getColor(R.color.truck_item_grey));
            texttask.setTextColor(getResources().getColor(R.color.truck_item_grey));
        }
        else if (task.getStatusCode() == 2 || task.getStatusCode() == 3)
        {
            // Status 2 or 3 paints the same completed timeline as the late branch, but with its
            // own icon.
            statusIcon = R.drawable.task_da;
            imageload.setImageResource(R.drawable.renw_zhuangt_blue_03);
            texttask.setTextColor(getResources().getColor(R.color.text_color_pressed));
            textload.setTextColor(getResources().getColor(R.color.text_color_pressed));
            String finishtime = task.getFinishtime();
            timetask.setText(finishtime.substring(11, 16) + " " + finishtime.substring(5, 7) + "/"
                    + finishtime.substring(8, 10));
            if (TextUtils.isEmpty(task.getTruckloadtime()) || "null".equals(task.getTruckloadtime()))
            {
                timeload.setText(finishtime.substring(11, 16) + " " + finishtime.substring(5, 7) + "/"
                        + finishtime.substring(8, 10));
            }
            else
            {
                String loadtime = task.getTruckloadtime();
                timeload.setText(loadtime.substring(11, 16) + " " + loadtime.substring(5, 7) + "/"
                        + loadtime.substring(8, 10));
            }

        }
        else if (task.getStatusCode() == 10)
        {
            // Status 10 highlights only the load step and fills the load time only when one is
            // recorded.
            statusIcon = R.drawable.task_tu;
            imageload.setImageResource(R.drawable.renw_zhuangt_blue_02);
            textload.setTextColor(getResources().getColor(R.color.text_color_pressed));
            String loadtime = task.getTruckloadtime();
            if (!TextUtils.isEmpty(loadtime) && !"null".equals(loadtime))
            {
                timeload.setText(loadtime.substring(11, 16) + " " + loadtime.substring(5, 7) + "/"
                        + loadtime.substring(8, 10));
            }
        }
        else
        {
            statusIcon = R.drawable.task_tu;
            imageload.setImageResource(R.drawable.renw_zhuangt_blue_01);
            textload.setTextColor(getResources().getColor(R.color.truck_item_grey));
            texttask.setTextColor(getResources().getColor(R.color.truck_item_grey));
        }
        ivStatus.setImageResource(statusIcon);
        // The badge is hidden at zero and otherwise shows the count.
        if (task.getPhotos() > 0)
        {
            imagecount.setVisibility(View.VISIBLE);
            imagecount.setText("" + task.getPhotos());
        }
        else
        {
            imagecount.setVisibility(View.GONE);
        }
        // The photo row becomes clickable only once a task has been painted.
        rlPhoto.setOnClickListener(this);

        // The bid row is shown when an exchange id exists but is never hidden here, so once shown
        // it stays visible across repaints.
        if (!TextUtils.isEmpty(task.getExchange_id()))
        {
            tvBid.setText(task.getFromcityname() + "-" + task.getTocityname());
            llBid.setVisibility(View.VISIBLE);
        }

        tvFinisher.setText(task.getUpdateusername());

        // 任务信息
        if (!TextUtils.isEmpty(task.getRemark()))
        {
            // The remark only overwrites the view when it is non-empty.
            tvRemark.setText("" + task.getRemark());
        }
        tvCarrier.setText("" + task.getCarrier());
        tvShipper.setText("" + task.getShipper());
    }

    /**
     * 设置底部资料里边的内容
     * */
    private void setBottomView()
    {
        // Carrier and shipper come from task, not taskDetail, so taskDetail only decides whether
        // anything is written.
        if (taskDetail != null)
        {
            tvCarrier.setText("" + task.getCarrier());
            tvShipper.setText("" + task.getShipper());

            if (!TextUtils.isEmpty(taskDetail.getTeamorgname()) && !"null".equals(taskDetail.getTeamorgname()))
            {
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It does the same hand-off as the back key,
     * giving the listener the current task before finishing.
     */
    public void back(View v)
    {
        if (mTaskItemListener != null)
        {
            mTaskItemListener.update(task);
        }
        finish();
    }

    /**
     * Request code 2 routes the sender's result back to onActivityResult.
     */
    private void sendPicture(Intent data)
    {
        Intent intent = new Intent(this, PictureSendActivity.class);
        intent.putExtra("task_id", task.getId());
        startActivityForResult(intent, 2);
    }

    /**
     * Plain holder of string fields with paired getters and setters and no logic of its own.
     */
    class TaskDetail
    {
        private String carnum;// 车牌号
        private String phone;// 发货人手机号
        private String shipper;// 托运方
        private String carrier;// 承运方
        private String drivername;// 承运司机
        private String remark;// 任务备注
        private String exchange_id;
        private String teamorgcode;
        private String teamorgname;// 车队

        public String getTeamorgcode() {
			return teamorgcode;
		}

		public void setTeamorgcode(String teamorgcode) {
			this.teamorgcode = teamorgcode;
		}

		public String getTeamorgname() {
			return teamorgname;
		}

		public void setTeamorgname(String teamorgname) {
			this.teamorgname = teamorgname;
		}

		public TaskDetail()
        {
        }

        public String getExchange_id()
        {
            return exchange_id;
        }

        public void setExchange_id(String exchange_id)
        {
            this.exchange_id = exchange_id;
        }

        public String getCarnum()
        {
            return carnum;
        }

        public void setCarnum(String carnum)
        {
            this.carnum = carnum;
        }

        public String getPhone()
        {
            return phone;
        }

        public void setPhone(String phone)
        {
            this.phone = phone;
        }

        public String getShipper()
        {
            return shipper;
        }

        public void setShipper(String shipper)
        {
            this.shipper = shipper;
        }

        public String getCarrier()
        {
            return carrier;
        }

        public void setCarrier(String carrier)
        {
            this.carrier = carrier;
        }

        public String getDrivername()
        {
            return drivername;
        }

        public void setDrivername(String drivername)
        {
            this.drivername = drivername;
        }

        public String getRemark()
        {
            return remark;
        }

        public void setRemark(String remark)
        {
            this.remark = remark;
        }
    }

    // 防止重复点击照片
    private static boolean isPhotoClickable = true;

    /**
     * Closes the page tracking that onResume opened, under the same page name.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("TaskDetailActivity");
        MobclickAgent.onPause(this);
    }

}
