/*
 * Shows the driver's tasks in a pull-to-refresh list, filtered by origin cities, destination
 * cities and status chosen in SelectActivity. When the network is available, each pull requests
 * one page from the server through DataSync and stores the received tasks in the user database.
 * Offline, pages are read from that database with a WHERE clause built from the same filters. The
 * shared state is page, isMore, isSelected, the params map and the tasks list that backs the
 * adapter; the result handlers append or replace based on isMore and step page back when a
 * load-more yields nothing. The first time the fragment becomes visible it loads page 1 from the
 * database, then one second later starts a programmatic pull-down that fetches from the network.
 */
package com.bratavik.hyr.driver.task.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.Response.Listener;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.main.ui.OnGuideListener;
import com.bratavik.hyr.driver.task.adapter.TaskListAdapter;
import com.bratavik.hyr.driver.task.entity.SelectInfo;
import com.bratavik.hyr.driver.task.entity.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskFragment extends Fragment implements OnClickListener {

    /**
     * Used both as the server's pageSize and as the database LIMIT, and to compute the database
     * OFFSET.
     */
    private static final int PAGE_SIZE = 10;

    private Activity mActivity;
    private OnGuideListener mListener;

    private View mRootView;
    private TextView tvTaskAll;
    private RelativeLayout rlTaskFrom;
    private TextView tvTaskFrom;
    private RelativeLayout rlTaskTo;
    private TextView tvTaskTo;
    private RelativeLayout rlTaskStatus;
    private TextView tvTaskStatus;

    private TaskListAdapter mAdapter;
    public PullToRefreshListView mListView;
    private LinearLayout llDefault;

    /**
     * One-based page number: reset to 1 on pull-down, incremented on pull-up, and decremented
     * again when a load-more brings nothing back or fails.
     */
    private int page = 1;
    /**
     * 0 means never shown, 1 means the first database load is pending, and -1 means the delayed
     * network refresh after that load has already been scheduled.
     */
    private int isInit = 0;
    /**
     * True while a pull-up load is in flight, so the result handlers append to tasks instead of
     * replacing them.
     */
    private boolean isMore = false;
    /**
     * onResume refreshes only while this is still true; the first visibility or the first refresh
     * from onResume clears it.
     */
    private boolean isRefresh = true;
    /**
     * Set whenever the filters change; offline, a pull-down reloads from the database only when
     * this is set, and that reload clears it.
     */
    private boolean isSelected = false;

    /**
     * Handed to the adapter in initView, so it is always changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<Task> tasks = new ArrayList<Task>();
    /**
     * Last chosen statuses, passed back to the status picker as its preselection.
     */
    private List<SelectInfo> infoList = null;
    private List<City> cityList = null;

    /**
     * Holds the filter keys fromcity, tocity and status as comma-separated ids, plus pageNo and
     * pageSize written by getParams; the same map feeds both the network request and getBuilder.
     */
    private Map<String, String> params = new HashMap<String, String>();

    // 当前点击的任务id
    private String taskId = null;
    private int taskIndex = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v("TaskFragment", "onAttach");
        mActivity = activity;
        ((MainActivity)activity).setTaskHandler(taskHandler);
        try {
            mListener = (OnGuideListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGuideListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("TaskFragment", "onCreateView");
        mRootView = View.inflate(mActivity, R.layout.fragment_task, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v("TaskFragment", "onActivityCreated");
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("TaskFragment", "onResume");
        MobclickAgent.onPageStart("TaskFragment");
        // setRefreshing(true) in PULL_FROM_START mode fires onPullDownToRefresh, so this runs
        // refreshTaskList as a page-1 reload.
        if (getUserVisibleHint() && isRefresh) {
            isRefresh = false;
            mListView.setMode(Mode.PULL_FROM_START);
            mListView.setRefreshing(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first visibility loads data, from the database for speed; clearing isRefresh
        // keeps onResume from starting a second refresh, and onPostExecute then schedules the
        // network refresh.
        if (isVisibleToUser && isInit == 0) {
            isInit = 1;
            isRefresh = false;
            page = 1;
            getDataFromDatabase(getBuilder());
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
        // Drops every filter and highlights only the "all" label; isSelected is set so that an
        // offline pull-down still re-queries the database with the now empty filter.
        case R.id.tv_task_all:
            infoList = null;
            cityList = null;
            isMore = false;
            isSelected = true;
            params.clear();
            tvTaskAll.setTextColor(getResources().getColor(R.color.text_color_pressed));
            tvTaskFrom.setTextColor(getResources().getColor(R.color.text_color));
            tvTaskTo.setTextColor(getResources().getColor(R.color.text_color));
            tvTaskStatus.setTextColor(getResources().getColor(R.color.text_color));
            mListView.setMode(Mode.PULL_FROM_START);
            mListView.setRefreshing(true);
            break;
        // Request codes 1, 2 and 3 are matched in onActivityResult to the fromcity, tocity and
        // status filters.
        case R.id.layout_task_from:
            cityList = null;
            intent.setClass(mActivity, SelectActivity.class);
            intent.putExtra("type", 0);
            intent.putParcelableArrayListExtra("select", null);
            intent.putExtra("mode", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
            break;
        case R.id.layout_task_to:
            cityList = null;
            intent.setClass(mActivity, SelectActivity.class);
            intent.putExtra("type", 0);
            intent.putParcelableArrayListExtra("select", null);
            intent.putExtra("mode", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 2);
            break;
        case R.id.layout_task_status:
            intent.setClass(mActivity, SelectActivity.class);
            intent.putExtra("title", "选择任务状态");
            intent.putExtra("type", 1);
            // The cast holds because getStatusList returns an ArrayList.
            intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>)getStatusList());
            intent.putParcelableArrayListExtra("select", (ArrayList<? extends Parcelable>)infoList);
            intent.putExtra("mode", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 3);
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker leaves the current filters and list as
        // they are.
        switch (resultCode) {
        case Activity.RESULT_OK:
            switch (requestCode) {
            case 1:
                cityList = (ArrayList<City>)data.getSerializableExtra("result");
                // A null or empty result removes that filter. Otherwise the ids are joined with a
                // comma each and the trailing comma is removed: cities with ids 5 and 9 give
                // "5,9," and then "5,9". The list is known to be non-empty here, so deleteCharAt
                // has a character to remove.
                if (cityList == null || cityList.size() == 0) {
                    params.remove("fromcity");
                    tvTaskFrom.setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    isSelected = true;
                    StringBuilder sb = new StringBuilder();
                    for (City city : cityList) {
                        sb.append(city.getId() + ",");
                    }
                    params.put("fromcity", sb.deleteCharAt(sb.length() - 1).toString());
                    tvTaskAll.setTextColor(getResources().getColor(R.color.text_color));
                    tvTaskFrom.setTextColor(getResources().getColor(R.color.text_color_pressed));
                }
                // Each filter change ends in a programmatic pull-down, which reloads page 1 with
                // the new params.
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            case 2:
                cityList = (ArrayList<City>)data.getSerializableExtra("result");
                if (cityList == null || cityList.size() == 0) {
                    params.remove("tocity");
                    tvTaskTo.setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    isSelected = true;
                    StringBuilder sb = new StringBuilder();
                    for (City city : cityList) {
                        sb.append(city.getId() + ",");
                    }
                    params.put("tocity", sb.deleteCharAt(sb.length() - 1).toString());
                    tvTaskAll.setTextColor(getResources().getColor(R.color.text_color));
                    tvTaskTo.setTextColor(getResources().getColor(R.color.text_color_pressed));
                }
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            case 3:
                // Same pattern as the city cases; the ids come from the SelectInfo entries built
                // by getStatusList.
                infoList = (ArrayList<SelectInfo>)data.getSerializableExtra("result");
                if (infoList == null || infoList.size() == 0) {
                    params.remove("status");
                    tvTaskStatus.setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    isSelected = true;
                    StringBuilder sb = new StringBuilder();
                    for (SelectInfo info : infoList) {
                        sb.append(info.getId() + ",");
                    }
                    params.put("status", sb.deleteCharAt(sb.length() - 1).toString());
                    tvTaskAll.setTextColor(getResources().getColor(R.color.text_color));
                    tvTaskStatus.setTextColor(getResources().getColor(R.color.text_color_pressed));
                }
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("TaskFragment");
    }

    private void initView() {
        tvTaskAll = (TextView)mRootView.findViewById(R.id.tv_task_all);
        tvTaskAll.setOnClickListener(this);
        rlTaskFrom = (RelativeLayout)mRootView.findViewById(R.id.layout_task_from);
        rlTaskFrom.setOnClickListener(this);
        tvTaskFrom = (TextView)mRootView.findViewById(R.id.tv_task_from);
        rlTaskTo = (RelativeLayout)mRootView.findViewById(R.id.layout_task_to);
        rlTaskTo.setOnClickListener(this);
        tvTaskTo = (TextView)mRootView.findViewById(R.id.tv_task_to);
        rlTaskStatus = (RelativeLayout)mRootView.findViewById(R.id.layout_task_status);
        rlTaskStatus.setOnClickListener(this);
        tvTaskStatus = (TextView)mRootView.findViewById(R.id.tv_task_status);

        llDefault = (LinearLayout)mRootView.findViewById(R.id.ll_default);
        llDefault.setVisibility(View.VISIBLE);

        mAdapter = new TaskListAdapter(mActivity);
        mAdapter.setFragment(this);
        mAdapter.setData(tasks);
        mListView = (PullToRefreshListView)mRootView.findViewById(R.id.listview);
        mListView.setMode(Mode.BOTH);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new TaskListOnRefreshListener());

    }

    /**
     * 获取查询条件
     */
    private WhereBuilder getBuilder() {
        // The leading "1 = 1" lets every optional condition start with "and". With fromcity "5,9"
        // and status "1" the expression carries fromcity in (5,9) and status_code in (1). pageNo
        // and pageSize in params are not read here.
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder sb = new StringBuilder("1 = 1 ");
        if (params.containsKey("fromcity")) {
            sb.append("and fromcity in (" + params.get("fromcity") + ")");
        }
        if (params.containsKey("tocity")) {
            sb.append("and tocity in (" + params.get("tocity") + ")");
        }
        if (params.containsKey("status")) {
            sb.append("and status_code in (" + params.get("status") + ")");
        }
        builder.expr(sb.toString());
        return builder;
    }

    private Map<String, String> getParams() {
        // Writes into the shared params map itself, so the page keys persist between requests; for
        // page 3 they become pageNo "3" and pageSize "10".
        params.put("pageNo", "" + page);
        params.put("pageSize", "" + PAGE_SIZE);

        return params;
    }

    /**
     * Both pull directions call the same method, which tells them apart by the list's current
     * mode.
     */
    class TaskListOnRefreshListener implements OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshTaskList();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshTaskList();
        }

    }

    /**
     * Opens PictureSendActivity for the task recorded by setTaskId with request code 7, which
     * onActivityResult does not match, so that result has no effect here.
     */
    public void sendPicture(Intent data) {
        Intent intent = new Intent(mActivity, PictureSendActivity.class);
        intent.putExtra("task_id", taskId);
        startActivityForResult(intent, 7);
    }

    /**
     * Records which task the next sendPicture call acts on.
     */
    public void setTaskId(String id, int index) {
        taskId = id;
        taskIndex = index;
    }

    private void getDataFromDatabase(final WhereBuilder builder) {
        // Computed on the calling thread before the background work starts, so later changes to
        // page do not affect this query; page 3 gives offset 20, which reads rows 21 to 30.
        final int offset = (page - 1) * PAGE_SIZE;
        new AsyncTask<Void, Void, List<Task>>() {

            @Override
            protected List<Task> doInBackground(Void... params) {
                List<Task> list = null;
                Selector selector = Selector.from(Task.class).where(builder).limit(PAGE_SIZE).offset(offset).orderBy("createtime", true);
                try {
                    // On DbException list stays null, and onPostExecute then takes the failure
                    // branch.
                    list = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findAll(selector);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Task> result) {
                // A result is rejected when it is null or when a load-more came back empty. An
                // accepted pull-down replaces tasks, while an accepted load-more appends and
                // clears isMore. A rejected result clears isMore and decrements page, so a pull-up
                // from page 2 that finds no rows leaves page at 2 again.
                if (result != null && !(isMore && result.isEmpty())) {
                    if (!isMore) {
                        tasks.clear();
                    } else {
                        isMore = false;
                    }
                    tasks.addAll(result);
                    if (tasks.size() == 0) {
                        llDefault.setVisibility(View.VISIBLE);
                    } else {
                        llDefault.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    isMore = false;
                    page--;
                }
                mListView.onRefreshComplete();
                // A programmatic refresh sets PULL_FROM_START, so both directions are re-enabled
                // once the load ends.
                mListView.setMode(Mode.BOTH);
                // Only the first database load reaches this; moving isInit to -1 keeps later loads
                // from scheduling the delayed network pull-down again.
                if (isInit == 1) {
                    isInit = -1;
                    taskHandler.sendMessageDelayed(taskHandler.obtainMessage(MSG_TASK_REFRESH), 1000);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }

    private void getDataFromNetwork(final Map<String, String> params) {
        Listener<String> listener = new Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v("TaskFragment", response);
                // Ends the refresh indicator before parsing, so it stops even when the body turns
                // out to be invalid.
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // A code of 0 means success, and data.result holds the task array. The literal
                    // "[]" leaves taskList null, so an empty page goes to the else branch below.
                    if (code == 0) {
                        String json = jsonObject.getJSONObject("data").getString("result");
                        List<Task> taskList = null;
                        if (!"[]".equals(json)) {
                            taskList = new Gson().fromJson(json, new TypeToken<List<Task>>() {
                            }.getType());
                        }

                        // A pull-down always clears the list. A load-more clears isMore only when
                        // tasks arrived; otherwise the else branch clears it and steps page back.
                        if (!isMore) {
                            tasks.clear();
                        } else if (taskList != null) {
                            isMore = false;
                        }

                        if (taskList != null) {
                            tasks.addAll(taskList);
                            mAdapter.notifyDataSetChanged();
                            if (tasks.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            } else {
                                llDefault.setVisibility(View.GONE);
                            }

                            // Caches the page in the user database so that offline queries through
                            // getBuilder can find these tasks; a failure here is caught by the
                            // handler below.
                            DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdateAll(taskList);
                        } else {
                            mAdapter.notifyDataSetChanged();

                            if (tasks.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            } else {
                                llDefault.setVisibility(View.GONE);
                            }
                            if (isMore) {
                                isMore = false;
                                page--;
                            }
                        }
                    } else {
                        // A non-zero code shows the server's message and undoes any load-more
                        // step.
                        ToastUtils.show(mActivity, jsonObject.getString("message"));
                        if (isMore) {
                            isMore = false;
                            page--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or database error also undoes the load-more step, so the next
                    // pull-up asks for the same page again.
                    if (isMore) {
                        isMore = false;
                        page--;
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            // Transport failure: ends the refresh, undoes a pending load-more and shows a network
            // error toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                error.printStackTrace();
                if (isMore) {
                    isMore = false;
                    page--;
                }
                ToastUtils.show(mActivity, R.string.error_net_failed);
            }
        };

        // params is the shared map, already carrying pageNo and pageSize from getParams.
        new DataSync(mActivity).taskList(params, listener, errorListener);
    }

    public void refreshTaskList() {
        // Online, a pull-down resets page to 1, and a pull-up moves from page 2 to 3 and sets
        // isMore so the result is appended; both then query the server.
        if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {// 联网
            if (Mode.PULL_FROM_START.equals(mListView.getCurrentMode())) { // 下拉刷新
                page = 1;
            } else if (Mode.PULL_FROM_END.equals(mListView.getCurrentMode())) { // 上拉加载更多
                page++;
                isMore = true;
            }

            getDataFromNetwork(getParams());
        } else { // 无网络
            if (Mode.PULL_FROM_START.equals(mListView.getCurrentMode())) { // 下拉刷新
                // Offline, a pull-down queries the database only if the filters changed since the
                // last offline query; otherwise the list is kept and the refresh is simply ended
                // with a no-network toast.
                if (isSelected) { // 进行过筛选查询
                    page = 1;
                    isSelected = false;

                    getDataFromDatabase(getBuilder());
                } else { // 没有筛选或者筛选了但是未进行查询
                    refreshComplete();
                    ToastUtils.show(mActivity, R.string.tip_no_net);
                }
            } else if (Mode.PULL_FROM_END.equals(mListView.getCurrentMode())) { // 上拉加载更多
                // Offline pull-ups always page through the local database using the current
                // filters.
                page++;
                isMore = true;

                getDataFromDatabase(getBuilder());
            }
        }
    }

    /**
     * Posts onRefreshComplete to the handler of the calling thread's looper, so it runs only after
     * the pull callback that called refreshTaskList has returned.
     */
    private void refreshComplete() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
            }
        });
    }

    /**
     * Created when the fragment is constructed and shared with MainActivity in onAttach;
     * MSG_TASK_REFRESH starts a programmatic pull-down that ends in refreshTaskList.
     */
    public Handler taskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_TASK_REFRESH:
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            default:
                break;
            }
        }
    };

    /** 状态列表 */
    private List<SelectInfo> getStatusList() {
        // Builds a fresh list of the three fixed statuses on each call; the picker shows them as
        // its options, and the getId values of the chosen entries go into the status filter.
        List<SelectInfo> list = new ArrayList<SelectInfo>();

        list.add(new SelectInfo(0, "1", "在途", 0));
        list.add(new SelectInfo(1, "2", "司机完成", 0));
        list.add(new SelectInfo(2, "3", "手工结束", 0));

        return list;
    }

    private static final int RESULT_OK = -1;
    /**
     * Handled by taskHandler, and sent by getDataFromDatabase one second after the first database
     * load finishes.
     */
    public static final int MSG_TASK_REFRESH = 22;
    public static final int MSG_TASK_SWITCH_REFRESH = 23;
}
