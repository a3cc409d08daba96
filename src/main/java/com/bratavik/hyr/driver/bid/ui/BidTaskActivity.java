/*
 * Shows a paged, pull-to-refresh list of the tasks for the bid whose id arrives in the launching
 * Intent, and opens a task's detail screen when a row is tapped. onCreate builds the views and
 * fetches page 1. Pulling down reloads page 1, and pulling up asks for the page after the last one
 * loaded. Every fetch goes through getBidTask, whose success handler parses the tasks, replaces or
 * extends mTaskList, stores them in the user database and refreshes the adapter. The page field
 * carries the last loaded page number between these callbacks.
 */
package com.bratavik.hyr.driver.bid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.RequestUtils;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.task.adapter.TaskListAdapter;
import com.bratavik.hyr.driver.task.entity.Task;
import com.bratavik.hyr.driver.task.ui.TaskDetailActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BidTaskActivity extends Activity
{
    /**
     * Sets the number of rows asked for per request, and onPullUpToRefresh uses it to tell whether
     * a further page can exist.
     */
    private static final int PAGE_SIZE = 5;
    
    private List<Task> mTaskList = new LinkedList<Task>();
    
    private PullToRefreshListView mListView;
    
    private TextView tvBack;
    
    private TaskListAdapter mAdapter;
    
    private Context mContext;
    
    /**
     * Holds the number of the last page whose response came back with code 0; pull-up asks for
     * page + 1.
     */
    private int page = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_task);
        mContext = this;
        setupViews();
        getBidTask(1);
    }
    
    private void setupViews()
    {
        tvBack = (TextView) findViewById(R.id.tv_bid_task_back);
        tvBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        // BOTH turns on pull-down (reload) and pull-up (next page), which BidTaskListener handles.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mAdapter = new TaskListAdapter(this);
        // The adapter is given mTaskList, and the response handler edits that list before calling
        // notifyDataSetChanged.
        mAdapter.setData(mTaskList);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new BidTaskListener());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(BidTaskActivity.this, TaskDetailActivity.class);
                intent.putExtra("taskid", mTaskList.get(position - 1).getId());// 列表头部占一个位置，所以position需要减1
                startActivity(intent);
            }
        });
    }
    
    private void getBidTask(final int pageNo)
    {
        // The bid id is read again from the Intent on every request, so each page is fetched for
        // the same bid.
        String bidId = getIntent().getStringExtra("bid_id");
        Response.Listener<String> listener = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Ends the refresh indicator before parsing, so it stops even if the JSON turns
                // out to be malformed.
                mListView.onRefreshComplete();
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0)
                    {
                        // Expects a body of the form {"code":0,"data":{"result":"[...]"}}, with
                        // result being a JSON array of Task objects that Gson maps by field name.
                        String result = jsonObject.getJSONObject("data").getString("result");
                        List<Task> tasks =
                                new Gson().fromJson(result, new TypeToken<List<Task>>()
                                {
                                }.getType());
                        if (tasks != null && tasks.size() > 0)
                        {
                            // Page 1 replaces the list, which is how pull-down discards old rows.
                            // Later pages append to it.
                            if (pageNo == 1)
                            {
                                mTaskList.clear();
                            }
                            mTaskList.addAll(tasks);
                            // Saves or updates the received tasks in the user database, whether
                            // they came from a reload or from an appended page.
                            DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdateAll(tasks);
                        }
                        mAdapter.notifyDataSetChanged();
                        // This runs even when the page came back empty, so an empty page still
                        // moves page forward.
                        page = pageNo;
                    }
                    else
                    {
                        // For a non-zero code the list and page stay as they were, and the
                        // server's message text is shown.
                        ToastUtils.show(mContext, jsonObject.getString("message"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                mListView.onRefreshComplete();
                // Sets the pull mode back to BOTH after a failed request.
                mListView.setMode(PullToRefreshBase.Mode.BOTH);
                ToastUtils.show(mContext, R.string.error_net_failed);
                error.printStackTrace();
            }
        };
        
        Map<String, String> params = new HashMap<String, String>();
        // The server receives the bid id as exchange_id, together with the 1-based page number and
        // the page size.
        params.put("exchange_id", bidId);
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", String.valueOf(PAGE_SIZE));
        RequestUtils.createRequest(this, Urls.getMopHostUrl(), Urls.METHOD_BID_TASK, false,
                params, true, listener, errListener);
        
    }
    
    class BidTaskListener implements PullToRefreshBase.OnRefreshListener2<ListView>
    {
        
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
        {
            refreshComplete();
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext))
            {
                getBidTask(1);
            }
            else
            {
                ToastUtils.show(mContext, R.string.network_invalid);
                refreshComplete();
            }
            
        }
        
        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
        {
            // A list size that is not a multiple of PAGE_SIZE means the last page was short, so no
            // request is made. With 12 rows, 12 % 5 = 2 and the pull simply ends. With 10 rows,
            // page + 1 is requested.
            if (mTaskList != null && mTaskList.size() % PAGE_SIZE != 0)
            {
                refreshComplete();
            }
            else if (NetWorkDetectionUtils.checkNetworkAvailable(mContext))
            {
                if (page != 0)
                {
                    getBidTask(page + 1);
                }
                
            }
            else
            {
                ToastUtils.show(mContext, R.string.network_invalid);
                refreshComplete();
            }
        }
    }
    
    /**
     * Posts onRefreshComplete through a Handler on the current thread's looper, so it runs after
     * the refresh listener callback has returned rather than inside it.
     */
    private void refreshComplete()
    {
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                mListView.onRefreshComplete();
            }
        });
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The page name given to onPageStart must match the one given to onPageEnd in onPause for
        // the page time to be paired.
        MobclickAgent.onPageStart("BidTaskActivity"); // 统计页面
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("BidTaskActivity");
        MobclickAgent.onPause(this);
    }
}
