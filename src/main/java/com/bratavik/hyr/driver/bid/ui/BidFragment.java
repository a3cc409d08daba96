/*
 * Shows a paged, filterable list of Exchange records in a pull-to-refresh list. Rows come from a
 * remote list call when the network is available and from the local user database otherwise.
 * Filter choices from label taps and from SelectActivity results are kept in the shared params
 * map, which feeds both the request parameters (getParams) and the SQL where clause (getBuilder).
 * Every refresh is started by putting the list into a pull mode and calling setRefreshing, which
 * reaches refreshBidList through BidListOnRefreshListener; that method picks the source and page
 * from the current mode. The first time the fragment becomes visible it loads from the database,
 * then posts a delayed message to bidHandler that starts a network refresh.
 */
package com.bratavik.hyr.driver.bid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.bid.adapter.BidListAdapter;
import com.bratavik.hyr.driver.bid.entity.Exchange;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.entity.DictModel;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.DictSyncHelper;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.main.ui.OnGuideListener;
import com.bratavik.hyr.driver.task.entity.SelectInfo;
import com.bratavik.hyr.driver.task.ui.SelectActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself as the click listener for every filter label, so onClick dispatches on the view
 * id.
 */
public class BidFragment extends Fragment implements OnClickListener {

    /**
     * Rows per page, used both as the network pageSize and as the database limit; for example page
     * 3 gives a database offset of (3 - 1) * 10 = 20.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Used as the value of both the search_inprogress filter and the mode request parameter.
     */
    private static final String SEARCH_MODE = "1";
    /**
     * Same value as Activity.RESULT_OK; onActivityResult ignores every other result code.
     */
    private static final int RESULT_OK = -1;
    /**
     * Request codes that tell onActivityResult which selection screen is returning.
     */
    private static final int REQUEST_SELECT_FROM_CITIES = 41;
    private static final int REQUEST_SELECT_TO_CITIES = 42;
    private static final int REQUEST_SELECT_LENGTH = 43;
    private static final int REQUEST_SELECT_CARRIAGETYPE = 44;
    
	/**
	 * Message codes for bidHandler; only MSG_BID_REFRESH triggers any work.
	 */
	public static final int MSG_BID_SWITCH_REFRESH = 0X22;
	public static final int MSG_BID_REFRESH = 0X21;
    private Context mContext;
    public PullToRefreshListView mListView;
    private LinearLayout llDefault;
    private View mRootView;
    private TextView tvSearchAll, tvSearchSendByMe, tvSearchParticipation, tvSearchFrom, tvSearchTo, tvSearchLength, tvSearchCarrType;
    private BidListAdapter mBidListAdapter;
    private List<Exchange> mExchangeList;
	private OnGuideListener mListener;
    
    /**
     * Shared filter and paging state: onClick and onActivityResult add or remove filter keys,
     * getParams adds paging keys, and getBuilder reads the same map to build the database clause.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * One-based page number; raised before a pull-up load and lowered again when that load yields
     * nothing or fails.
     */
    private int page = 1;
    /**
     * 0 until the fragment is first visible, 1 while that first database load runs, and -1 once it
     * has finished and queued the network refresh.
     */
    private int isInit = 0;
    /**
     * Lets onResume start a refresh only while the first visibility load has not yet taken over;
     * setUserVisibleHint clears it.
     */
    private boolean isRefresh = true;
    /**
     * True while a next-page load is pending; the loaders then append instead of replacing, and
     * undo the page increment on an empty or failed result.
     */
    private boolean isMore = false;
    /**
     * Set when a filter changes so that an offline pull-down still reloads page one from the
     * database instead of only showing the no-network tip.
     */
    private boolean isSelected = false;
    
    /**
     * Last selections, passed back into SelectActivity so its choices start pre-selected; null
     * means no filter of that kind.
     */
    private ArrayList<City> selectedFromCities;
    private ArrayList<City> selectedToCities;
    private List<SelectInfo> selectedLength;
    private List<SelectInfo> selectedCarrType;
    
	/**
	 * Hands bidHandler to MainActivity so the activity can post refresh messages; the unchecked
	 * cast means any other host activity fails here with a ClassCastException.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v("BidFragment", "onAttach");
		
		MainActivity mainActivity = (MainActivity) activity;
        mainActivity.setBidHandler(bidHandler);
		// Rethrows with a message naming the host activity, because setUserVisibleHint calls
		// mListener and needs the host to implement OnGuideListener.
		try {
			mListener = (OnGuideListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnGuideListener");
		}
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("BidFragment", "onCreateView");
        
        mContext = getActivity();
        // Inflated without a parent; the child views are looked up later in initView, which runs
        // from onActivityCreated.
        mRootView = View.inflate(getActivity(), R.layout.fragment_bid, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v("BidFragment", "onActivityCreated");
        
        // Must run after onCreateView, because it reads views from mRootView.
        initView();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.v("BidFragment", "onResume");
        
        MobclickAgent.onPageStart("BidFragment"); 
        // Starts a refresh only when the fragment is visible and the first refresh has not yet
        // been consumed; setRefreshing(true) calls the refresh listener, which lands in
        // refreshBidList.
        if (getUserVisibleHint() && isRefresh) {
            isRefresh = false;
            // The mode is set before setRefreshing so that refreshBidList treats the refresh as a
            // pull from the start and loads page one.
            mListView.setMode(Mode.PULL_FROM_START);
            mListView.setRefreshing(true);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BidFragment"); 
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs once, on the first time the fragment is shown: it asks the host to show its guide
        // layout, then loads page one from the database. Clearing isRefresh stops onResume from
        // starting a second refresh, because the database load itself queues the network refresh
        // when it finishes.
        if (isVisibleToUser && isInit == 0) {
			mListener.setGuideLayout(getClass().getName(), 2);
            isInit = 1;
            isRefresh = false;
            page = 1;
            // With an empty params map, getBuilder also stores search_inprogress, so the first
            // query shows only rows with remaining_seconds > 0.
            getDataFromDatabase(getBuilder());
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Resets every filter: all labels except this one go back to the normal colour, the stored
        // selections are dropped, and params is reduced to the in-progress filter before reloading
        // page one.
        case R.id.tv_bid_search_all:
            tvSearchAll.setTextColor(getResources().getColor(R.color.text_color_pressed));
            tvSearchSendByMe.setTextColor(getResources().getColor(R.color.text_color));
            tvSearchParticipation.setTextColor(getResources().getColor(R.color.text_color));
            tvSearchFrom.setTextColor(getResources().getColor(R.color.text_color));
            tvSearchTo.setTextColor(getResources().getColor(R.color.text_color));
            tvSearchLength.setTextColor(getResources().getColor(R.color.text_color));
            tvSearchCarrType.setTextColor(getResources().getColor(R.color.text_color));
            
            selectedFromCities = null;
            selectedToCities = null;
            selectedLength = null;
            selectedCarrType = null;
            // Marks a filter change so that an offline pull-down reloads from the database.
            isSelected = true;
            
            params.clear();
            params.put("search_inprogress", SEARCH_MODE);
            
            mListView.setMode(Mode.PULL_FROM_START);
            mListView.setRefreshing(true);
            
            break;
            
        // Keeps the city, length and carriage filters but swaps the in-progress filter for
        // search_type 2; the send-by-me label has no case here and falls through to default.
        case R.id.tv_bid_search_participation:
            tvSearchParticipation.setTextColor(getResources().getColor(R.color.text_color_pressed));
            tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
            tvSearchSendByMe.setTextColor(getResources().getColor(R.color.text_color));
            
            isSelected = true;
            params.remove("search_inprogress");
            params.put("search_type", "2");
            
            mListView.setMode(Mode.PULL_FROM_START);
            mListView.setRefreshing(true);
            
            break;
            
        // Opens the city picker with the current origin selection; the chosen list comes back to
        // onActivityResult under REQUEST_SELECT_FROM_CITIES.
        case R.id.tv_bid_search_from_city:
            Intent startIntent = new Intent(mContext, SelectActivity.class);
            startIntent.putExtra("type", 0);
            startIntent.putExtra("mode", true);
            startIntent.putParcelableArrayListExtra("select", selectedFromCities);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(startIntent, REQUEST_SELECT_FROM_CITIES);
            break;
            
        case R.id.tv_bid_search_to_city:
            Intent endIntent = new Intent(mContext, SelectActivity.class);
            endIntent.putExtra("type", 0);
            endIntent.putExtra("mode", true);
            endIntent.putParcelableArrayListExtra("select", selectedToCities);
            endIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(endIntent, REQUEST_SELECT_TO_CITIES);
            break;
            
        // Builds the length options from the dictionary: each SelectInfo gets its list index, the
        // dictionary id, the display value and 0.
        case R.id.tv_bid_search_truck_length:
            Intent lengthIntent = new Intent(mContext, SelectActivity.class);
            lengthIntent.putExtra("title", "选择车长");
            lengthIntent.putExtra("type", 1);
            lengthIntent.putExtra("mode", 1);
            lengthIntent.putParcelableArrayListExtra("select", (ArrayList<SelectInfo>)selectedLength);
            List<DictModel> lengthDict = DictSyncHelper.getDictByType("hyr_truck.length");
            ArrayList<SelectInfo> lengthSelects = new ArrayList<SelectInfo>();
            for (int i=0; i<lengthDict.size(); i++) {
                DictModel model = lengthDict.get(i);
                lengthSelects.add(new SelectInfo(i, model.getId(), model.getValue(), 0));
            }
            lengthIntent.putParcelableArrayListExtra("list", lengthSelects);
            lengthIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(lengthIntent, REQUEST_SELECT_LENGTH);
            break;
            
        // Built the same way as the length picker, from the carriage type dictionary, with an
        // extra column count of 2.
        case R.id.tv_bid_search_carriage_type:
            Intent carriageIntent = new Intent(mContext, SelectActivity.class);
            carriageIntent.putExtra("title", "选择箱型");
            carriageIntent.putExtra("type", 1);
            carriageIntent.putExtra("mode", 1);
            carriageIntent.putParcelableArrayListExtra("select", (ArrayList<SelectInfo>)selectedCarrType);
            List<DictModel> carriageDict = DictSyncHelper.getDictByType("hyr_truck.carriagetype");
            ArrayList<SelectInfo> carriageSelects = new ArrayList<SelectInfo>();
            for (int i=0; i<carriageDict.size(); i++) {
                DictModel model = carriageDict.get(i);
                carriageSelects.add(new SelectInfo(i, model.getId(), model.getValue(), 0));
            }
            carriageIntent.putExtra("column", 2);
            carriageIntent.putParcelableArrayListExtra("list", carriageSelects);
            carriageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(carriageIntent, REQUEST_SELECT_CARRIAGETYPE);
            break;
            
        default:
            break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks fall outside this branch, so filters and the list stay as they
        // were.
        if (resultCode == RESULT_OK) {
            StringBuilder sb;
            StringBuilder sbName;
            switch (requestCode) {
            case REQUEST_SELECT_FROM_CITIES:
                // A null or empty result clears this filter and removes its key, so it no longer
                // reaches the request or the where clause.
                selectedFromCities = (ArrayList<City>) data.getSerializableExtra("result");
                if (selectedFromCities != null && selectedFromCities.size() != 0) {
                    tvSearchFrom.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                    isSelected = true;
                    
                    // Joins the ids with commas and drops the trailing one: ids 3 and 7 give
                    // "3,7," and then "3,7". The size check above guarantees at least one
                    // character to cut.
                    sb = new StringBuilder();
                    for (City city : selectedFromCities) {
                        sb.append(city.getId()).append(",");
                    }
                    params.put("search_fromcity", sb.substring(0, sb.length() - 1));
                }
                else {
                    tvSearchFrom.setTextColor(getResources().getColor(R.color.text_color));
                    params.remove("search_fromcity");
                }
                // Reloads page one with the changed filter.
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
            case REQUEST_SELECT_TO_CITIES:
                selectedToCities = (ArrayList<City>) data.getSerializableExtra("result");
                if (selectedToCities != null && selectedToCities.size() != 0) {
                    tvSearchTo.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                    isSelected = true;
                    
                    sb = new StringBuilder();
                    for (City city : selectedToCities) {
                        sb.append(city.getId()).append(",");
                    }
                    params.put("search_tocity", sb.substring(0, sb.length() - 1));
                }
                else {
                    tvSearchTo.setTextColor(getResources().getColor(R.color.text_color));
                    params.remove("search_tocity");
                }
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
                
            // Stores two keys: search_length holds the ids sent to the server, and length holds
            // the joined names, which getBuilder uses for the database clause.
            case REQUEST_SELECT_LENGTH:
                selectedLength = (List<SelectInfo>) data.getSerializableExtra("result");
                if (selectedLength != null && selectedLength.size() != 0) {
                    tvSearchLength.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                    isSelected = true;
                    
                    sb = new StringBuilder();
                    sbName = new StringBuilder();
                    for (SelectInfo len : selectedLength) {
                        sb.append(len.getId()).append(",");
                        sbName.append(len.getName()).append(",");
                    }
                    // For example, names A and B give "A,B", which getBuilder turns into "and
                    // length in (A,B)".
                    params.put("search_length", sb.substring(0, sb.length() - 1));
                    params.put("length", sbName.substring(0, sbName.length() - 1));
                }
                else {
                    tvSearchLength.setTextColor(getResources().getColor(R.color.text_color));
                    params.remove("search_length");
                    params.remove("length");
                }
                mListView.setMode(Mode.PULL_FROM_START);
                mListView.setRefreshing(true);
                break;
                
            // Only search_carriagetype goes into params; getBuilder builds its carriage clause
            // from selectedCarrType itself, quoting each id.
            case REQUEST_SELECT_CARRIAGETYPE:
                selectedCarrType = (List<SelectInfo>) data.getSerializableExtra("result");
                if (selectedCarrType != null && selectedCarrType.size() != 0) {
                    tvSearchCarrType.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    tvSearchAll.setTextColor(getResources().getColor(R.color.text_color));
                    isSelected = true;
                    
                    sb = new StringBuilder();
                    for (SelectInfo carr : selectedCarrType) {
                        sb.append(carr.getId()).append(",");
                    }
                    params.put("search_carriagetype", sb.substring(0, sb.length() - 1));
                }
                else {
                    tvSearchCarrType.setTextColor(getResources().getColor(R.color.text_color));
                    params.remove("search_carriagetype");
                }
                // Here the shown entries are cleared before the refresh starts, unlike the other
                // cases.
                mExchangeList.clear();
                mListView.setRefreshing(true);
                break;
                
            default:
                break;
            }
        }
    }
    
    private void initView() {
        tvSearchAll = (TextView)mRootView.findViewById(R.id.tv_bid_search_all);
        tvSearchAll.setOnClickListener(this);
        tvSearchSendByMe = (TextView)mRootView.findViewById(R.id.tv_bid_search_send_by_me);
        tvSearchSendByMe.setOnClickListener(this);
        tvSearchParticipation = (TextView)mRootView.findViewById(R.id.tv_bid_search_participation);
        tvSearchParticipation.setOnClickListener(this);
        tvSearchFrom = (TextView)mRootView.findViewById(R.id.tv_bid_search_from_city);
        tvSearchFrom.setOnClickListener(this);
        tvSearchTo = (TextView)mRootView.findViewById(R.id.tv_bid_search_to_city);
        tvSearchTo.setOnClickListener(this);
        tvSearchLength = (TextView)mRootView.findViewById(R.id.tv_bid_search_truck_length);
        tvSearchLength.setOnClickListener(this);
        tvSearchCarrType = (TextView)mRootView.findViewById(R.id.tv_bid_search_carriage_type);
        tvSearchCarrType.setOnClickListener(this);
        llDefault = (LinearLayout)mRootView.findViewById(R.id.ll_default);
        // The empty-state view stays visible until a load puts at least one row in the list.
        llDefault.setVisibility(View.VISIBLE);
    
        mListView = (PullToRefreshListView)mRootView.findViewById(R.id.listview);
        // BOTH allows a pull-down (reload page one) and a pull-up (load the next page); the
        // loaders restore this mode after every refresh.
        mListView.setMode(Mode.BOTH);
        // The adapter receives this same list instance, and both loaders change it in place before
        // calling refresh on the adapter.
        mExchangeList = new LinkedList<Exchange>();
        mBidListAdapter = new BidListAdapter(mContext, mExchangeList);
        mListView.setAdapter(mBidListAdapter);
        mListView.setOnRefreshListener(new BidListOnRefreshListener());
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the detail screen for the tapped exchange, passing only its id.
                Exchange exchange = (Exchange) parent.getAdapter().getItem(position);
                Intent intent = new Intent(mContext, BidDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("bid_id", exchange.getId());
                startActivity(intent);

            }
        });
    }
    
    /**
     * Builds the SQL where expression from params. The leading "1 = 1 " lets every condition start
     * with "and". For example, search_inprogress plus search_fromcity "3,7" gives "1 = 1 and
     * remaining_seconds > 0 and fromcity in (3,7)".
     */
    private WhereBuilder getBuilder() {
        WhereBuilder builder = WhereBuilder.b();
        StringBuilder sb = new StringBuilder();
        sb.append("1 = 1 ");
        // An empty map means no filter was ever set, so the in-progress filter is applied and also
        // stored, which makes later network requests carry it too.
        if (params.isEmpty()) {
            params.put("search_inprogress", SEARCH_MODE);
            sb.append("and remaining_seconds > 0 ");
        }
        else {
            if (params.containsKey("search_type")) {
                sb.append("and type in (" + params.get("search_type") + ")");
            }
            if (params.containsKey("search_inprogress")) {
                sb.append("and remaining_seconds > 0 ");
            }
            if (params.containsKey("search_fromcity")) {
                sb.append("and fromcity in (" + params.get("search_fromcity") + ")");
            }
            if (params.containsKey("search_tocity")) {
                sb.append("and tocity in (" + params.get("search_tocity") + ")");
            }
            if (params.containsKey("length")) {
                sb.append("and length in (" + params.get("length") + ")");
            }
            // Each carriage id is quoted and followed by a comma, and deleteCharAt removes the
            // last comma: ids a and b give "and carriagetype in ('a','b')".
            if (selectedCarrType != null && selectedCarrType.size() > 0) {
                sb.append("and carriagetype in (");
                for (SelectInfo selectInfo : selectedCarrType) {
                    sb.append("'" + selectInfo.getId() + "'" + ",");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")");
            }
        }
        
        builder.expr(sb.toString());
        return builder;
    }
    
    /**
     * Adds the paging keys to the shared map and returns that same map, so these keys stay in
     * params afterwards and getBuilder no longer sees it as empty.
     */
    private Map<String, String> getParams() {
        params.put("mode", SEARCH_MODE);
        params.put("pageNo", page + "");
        params.put("pageSize", PAGE_SIZE + "");
        return params;
    }
    
    private void getDataFromDatabase(final WhereBuilder builder) {
        // Turns the page number into a row offset: page 1 gives 0 and page 2 gives 10.
        final int offset = (page - 1) * PAGE_SIZE;
        
        AsyncTask<Void, Void, List<Exchange>> dbTask = new AsyncTask<Void, Void, List<Exchange>>() {

            @Override
            protected List<Exchange> doInBackground(Void... params) {
                List<Exchange> result = null;
                // Runs off the main thread with the same filters as the network path, ordered by
                // createtime and then seconds.
                Selector selector = Selector.from(Exchange.class).where(builder).limit(PAGE_SIZE).offset(offset).orderBy("createtime,seconds");
                try {
                    // A DbException leaves result null, which onPostExecute treats like an empty
                    // next page.
                    result = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findAll(selector);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Exchange> result) {
                // Accepts the rows unless the query failed or a next page came back empty. A
                // first-page load replaces the list, even with zero rows, so that the empty view
                // can appear; a next-page load appends.
                if (result != null && !(isMore && result.isEmpty())) {
                    if (!isMore) {
                        mExchangeList.clear();
                    }
                    else {
                        isMore = false;
                    }
                    mExchangeList.addAll(result);
                    if (mExchangeList.size() == 0) {
                        llDefault.setVisibility(View.VISIBLE);
                    }
                    else {
                        llDefault.setVisibility(View.GONE);
                    }
                    mBidListAdapter.refresh(mExchangeList);
                    
                }
                else {
                    // Undoes the page++ from refreshBidList, so the next pull-up asks for the same
                    // page again.
                    isMore = false;
                    page--;
                }
                // Always ends the refresh indicator and restores BOTH, on success and on failure
                // alike.
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                
                // Only after the first visible load: setting -1 stops this from repeating, and the
                // message makes bidHandler start a network pull-down refresh one second (1000 ms)
                // later.
                if (isInit == 1) {
                    isInit = -1;
                    bidHandler.sendMessageDelayed(bidHandler.obtainMessage(MSG_BID_REFRESH), 1000);
                }
                
                super.onPostExecute(result);
            }

        };
        dbTask.execute();
    }
    
    private void getDataFromNetwork(final Map<String, String> params) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("BidFragment", response);
                // The indicator is stopped before parsing, so the server-error and exception paths
                // below do not leave it spinning.
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Code 0 means success, with the rows as a JSON array string under
                    // data.result.
                    if (code == 0) {
                        String result = jsonObject.getJSONObject("data").getString("result");
                        List<Exchange> list = null;
                        // Keeps the pending next-page flag before it is cleared below, so an empty
                        // next page can still undo its page increment.
                        boolean more = isMore;
                        // A literal "[]" skips Gson and leaves list null, which takes the no-rows
                        // branch.
                        if (!"[]".equals(result)) {
                            list = new Gson().fromJson(result, new TypeToken<List<Exchange>>() {}.getType());
                        }
                        
                        // As in the database path, a first-page response replaces the list and a
                        // next-page response appends.
                        if (!isMore) {
                            mExchangeList.clear();
                        }
                        else {
                            isMore = false;
                        }
                        if (list != null) {
                            mExchangeList.addAll(list);
                            mBidListAdapter.refresh(mExchangeList);
                            if (mExchangeList.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            }
                            else {
                                llDefault.setVisibility(View.GONE);
                            }
                            // Fetched rows are saved or updated in the user database, so that
                            // later offline loads can show them.
                            DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdateAll(list);
                        }
                        else {
                            mBidListAdapter.refresh(mExchangeList);
                            if (mExchangeList.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            }
                            else {
                                llDefault.setVisibility(View.GONE);
                            }
                            // An empty next page undoes its page increment; an empty first page
                            // only shows the empty view.
                            if (more) {
                                page--;
                            }
                        }
                    }
                    else {
                        // Non-zero code: shows the server message and, for a next-page load, rolls
                        // the page back.
                        ToastUtils.show(mContext, jsonObject.getString("message"));
                        if (isMore) {
                            isMore = false;
                            page--;
                        }
                    }
                } catch (Exception e) {
                    mBidListAdapter.refresh(mExchangeList);
                    if (isMore) {
                        isMore = false;
                        page--;
                    }
                    e.printStackTrace();
                }
            }
        };
        
        // Transport failures keep the current rows, show the network error text and roll back a
        // pending next page.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mListView.onRefreshComplete();
                mListView.setMode(Mode.BOTH);
                mBidListAdapter.refresh(mExchangeList);
                ToastUtils.show(mContext, R.string.error_net_failed);
                if (isMore) {
                    isMore = false;
                    page--;
                }
                error.printStackTrace();
            }
        };
        // Sends the request with the shared params map; the listeners above run when it completes
        // or fails.
        new DataSync(mContext).bidList(params, listener, errorListener);
    }
    
    /**
     * Ends the indicator by posting to the calling thread's queue, so it is dismissed after the
     * current refresh callback returns rather than during it.
     */
    private void refreshComplete() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
            }
        });
    }
    
    /**
     * Called from both pull directions. Online: a pull-down loads page one and a pull-up loads
     * page + 1 from the network. Offline: a pull-down reloads page one from the database only
     * after a filter change, and otherwise just ends the indicator with a tip; a pull-up loads the
     * next database page.
     */
    public void refreshBidList() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
            if (Mode.PULL_FROM_START.equals(mListView.getCurrentMode())) {
                page = 1;
            }
            else if (Mode.PULL_FROM_END.equals(mListView.getCurrentMode())) {
                // isMore tells the network callbacks to append, and to decrement page again if
                // nothing arrives.
                page++;
                isMore = true;
            }
            getDataFromNetwork(getParams());
        }
        else {
            if (Mode.PULL_FROM_START.equals(mListView.getCurrentMode())) {
                if (isSelected) {
                    page = 1;
                    // Cleared so that a second offline pull-down with the same filters shows the
                    // no-network tip instead of querying again.
                    isSelected = false;
                    getDataFromDatabase(getBuilder());
                }
                else {
                    refreshComplete();
                    ToastUtils.show(mContext, R.string.tip_no_net);
                }
            }
            else if (Mode.PULL_FROM_END.equals(mListView.getCurrentMode())) {
                page++;
                isMore = true;
                getDataFromDatabase(getBuilder());
            }
        }
    }
    
    /**
     * Both directions call the same method, which reads the direction from the list's current
     * mode.
     */
    class BidListOnRefreshListener implements OnRefreshListener2<ListView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshBidList();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            refreshBidList();
        }
        
    }
    
    /**
     * Given to MainActivity in onAttach and also used by the first database load; MSG_BID_REFRESH
     * starts a pull-down refresh, and MSG_BID_SWITCH_REFRESH is accepted without any action.
     */
    public Handler bidHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
    		case MSG_BID_REFRESH:
    			// The mode is set before setRefreshing so that refreshBidList sees a pull from the
    			// start and resets to page one.
    			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    			mListView.setRefreshing(true);
    			break;
    		case MSG_BID_SWITCH_REFRESH:
    			break;
            }
        }
    };
}
