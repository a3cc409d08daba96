/*
 * Shows the user's contacts as a paged pull-to-refresh list that can be filtered by city, company
 * type, cooperation status, favourite flag or an advanced search, and opens a chat or detail
 * screen for a tapped row. When the device is online, rows come from DataSync and each non-empty
 * page is also written to the local UserInfo table. When it is offline, getAdvancedBuilder turns
 * the same filters into a SQL where clause and getDataFromDatabase reads that table. Filter taps
 * and activity results share one sequence: reset page and mUserInfoList, then call
 * getDataFromNetOrSqlite, which either starts a pull-down refresh through reRefreshing or runs a
 * local query. contHandler is handed to the host activity in onAttach so the host can trigger
 * reloads, and every network list response also fetches the recommendation list shown through
 * headerView.
 */
package com.bratavik.hyr.driver.contact.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.network.http.toolbox.StringRequest;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Constants;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.net.DataSync;
import com.bratavik.hyr.driver.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.LogUtils;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.contact.adapter.ContactAdapter;
import com.bratavik.hyr.driver.contact.entity.UserInfo;
import com.bratavik.hyr.driver.main.entity.User;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.main.ui.OnGuideListener;
import com.bratavik.hyr.driver.task.entity.SelectInfo;
import com.bratavik.hyr.driver.task.ui.SelectActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人fragment
 */
public class ContactFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ContactFragment.class.getSimpleName();
    /**
     * Handled by contHandler, which reloads through getDataFromNetOrSqlite and so goes to the
     * network or the local table depending on connectivity.
     */
    public static final int MSG_CONTACT_REFRESH = 21;// 主界面联系人刷新
    /**
     * Used both as the pageSize request parameter and as the local query limit, where the offset
     * is page * PAGE_SIZE.
     */
    private static final int PAGE_SIZE = 10;//分页加载的条数
    public static final int MSG_CONTACT_SWITCH_REFRESH = 22;// 主界面联系人刷新

    /**
     * getDataFromDatabase queues this one second after a local load when the network is up.
     * contHandler answers with reRefreshing, so cached rows appear first and a network refresh
     * follows.
     */
    public static final int MSG_CONTACT_REFRESH_NET = 23;// 主界面联系人从网络获取数据

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The contact detail
     * screen is started with the literal 0 instead, and onActivityResult treats 0 as the detail
     * return.
     */
    private static final int REQUEST_CODE_CITY = 10;// 城市选择
    private static final int REQUEST_CODE_COMPANY_TYPE = 11;// 企业类型选择
    private static final int REQUEST_CODE_FAVORITE = 12;// 我的收藏
    private static final int REQUEST_CODE_STATUS = 13;// 选择合作状态
    private static final int REQUEST_CODE_SEARCH = 14;// 搜索
    private static final int REQUEST_CODE_DETAIL = 15;// 联系人详情
    /**
     * onActivityResult has no branch for this code. A RESULT_OK from chat still counts as a
     * non-zero request code and clears advance.
     */
    private static final int REQUEST_CODE_CHAT=16;//进入聊天页面
    private OnGuideListener mListener;
    /**
     * Paging index. 0 means the first local page (offset 0). A network pull-down sets it to 1, a
     * pull-up adds 1, and an empty or failed network page rolls it back only when it is above 1.
     */
    private int page = 0;

    private ContactAdapter mContactAdapter;
    /**
     * The same instance is handed to ContactAdapter, so it is only changed in place with clear and
     * addAll, followed by notifyDataSetChanged. Replacing the reference would leave the adapter
     * showing the old list.
     */
    private List<UserInfo> mUserInfoList;
    /**
     * Fetched in setUserVisibleHint before any load. Every database read and write in the fragment
     * goes through it.
     */
    private DbUtils mDbUtils;
    /**
     * Rebuilt by each getAdvancedBuilder call. The background query in getDataFromDatabase reads
     * this field rather than its own argument, so it always uses the latest built clause.
     */
    private WhereBuilder builder;

    /**
     * 选中的行
     */
    private int mCheckedPosition = -1;
    /**
     * Stays true until the first non-empty network page. That page deletes every stored UserInfo
     * row before saving, so the first sync replaces the local cache instead of merging into it.
     */
    private boolean mFirstEnter = true;

    private boolean noresume = false;

    /**
     * Filled from each recommendation response and forwarded to ContactRecommendActivity. Both
     * stay empty strings until a response carrying them arrives.
     */
    private String reason = "", reasonCode = "";
    /**
     * Replaced by a new list on every recommendation response. Before the first response it is
     * null, and the intent built on a header click then carries a list whose single element is
     * null.
     */
    private List<UserInfo> mRecommendUserInfoList;
    /**
     * Last selections returned by SelectActivity. They are sent back as the "select" extra so that
     * screen opens with the current choices, and they are emptied by the "all" tab and by an
     * advanced-search return.
     */
    private ArrayList<City> cityList;
    private ArrayList<SelectInfo> complist, statusList;
    private ArrayList<SelectInfo> favouriteList;

    /**
     * Also decides which map drives both the network parameters and the local where clause:
     * comparams when false, adparams when true.
     */
    private boolean advance = false; // 刷新数据是否来自高级搜索，标志位（true,来自搜索） 未使用高级搜索为false.
    /**
     * Advanced-search fields returned by SearchActivity. pageNo and pageSize are added during
     * refreshes and removed again before the map is sent back to the search screen.
     */
    private HashMap<String, String> adparams;
    /**
     * Rebuilt as a new map by every getRecommendParams call.
     */
    private Map<String, String> params;
    /**
     * Cleared the first time the fragment becomes visible, so that initial local load runs only
     * once. onResume loads only while it is still true.
     */
    private boolean mIsInit = true;
    /**
     * Written by the background query: true only when the page 0 query returned null. It gates the
     * no-network toast.
     */
    private boolean isfirst;
    /**
     * Filters for the normal list. search_org_city, company_type and status hold comma-separated
     * ids and is_favourite holds one id. getParams adds paging and search_type to this same map,
     * which is sent to the network and also turned into SQL.
     */
    private Map<String, String> comparams = new HashMap<String, String>();
    private StringRequest mStringRequest;
    private View mRootView;
    private Activity mActivity;

    /**
     * Filter tabs routed to onClick. The TextViews below show the active filter by switching to
     * text_color_pressed, and every other state uses text_color.
     */
    private LinearLayout mLlSelectAll;

    private LinearLayout mLlSelectMyContact;

    private LinearLayout mLlSelectCity;

    private LinearLayout mLlSelectType;

    private LinearLayout mLlSelectStatus;

    private LinearLayout mLlSelectFavourite;
    private TextView mTvAll;

    private TextView mTvMyContact;

    private TextView mTvCity;

    private TextView mTvType;

    private TextView mTvStatus;

    private TextView mTvFavourite;

    private TextView mTvSearch;
    /**
     * Posts UI work for refreshComplete and reRefreshing. The delayed start in reRefreshing also
     * runs through it.
     */
    private Handler mHandler = new Handler();

    /**
     * 用于展示信息的联系人列表。
     */
    public PullToRefreshListView mPullToRefreshListView;

    /**
     * Empty-state view. Its visibility is updated only after a load that returned rows, using the
     * size of the whole list.
     */
    private LinearLayout llDefault;

    /**
     * Both casts are inside the try, so a host that is not a MainActivity also ends in the
     * rethrown exception with the OnGuideListener message. Handing contHandler to the host lets it
     * send MSG_CONTACT_REFRESH to this fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnGuideListener) activity;
            ((MainActivity) activity).setContactHandler(contHandler);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGuideListener");
        }
    }

    /**
     * Caches the activity for later callbacks. The layout is inflated without a parent, and the
     * container attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = getActivity();
        mRootView = View.inflate(getActivity(), R.layout.fragment_contact, null);

        return mRootView;
    }

    /**
     * Fetches mDbUtils on every call so it is set before the load below. The first call with
     * isVisibleToUser true resets page to 0 and runs a local query with the current filters, which
     * later queues a network refresh if a connection exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        mDbUtils = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER);
        if (isVisibleToUser && mIsInit) {
            mIsInit = false;
            page = 0;
            getDataFromDatabase(getAdvancedBuilder());
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        // Runs only when the fragment reports itself visible while mIsInit is still true, meaning
        // setUserVisibleHint(true) never ran. It shows cached rows and then forces a pull-down
        // refresh. setRefreshing(true) in PULL_FROM_START mode ends up in onPullDownToRefresh.
        if (getUserVisibleHint() && !advance && mIsInit) {
            getDataFromDatabase(getAdvancedBuilder());
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mPullToRefreshListView.setRefreshing(true);
        }

        super.onResume();
        // Analytics page tracking, paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("ContactFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ContactFragment");
    }

    /**
     * View lookup happens here rather than in onCreateView, so it depends on mRootView already
     * being inflated there.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        llDefault = (LinearLayout) mRootView.findViewById(R.id.ll_default);
        // 初始化UI
        mPullToRefreshListView = (PullToRefreshListView) mRootView.findViewById(R.id.listview);
        // 选择条件
        mLlSelectAll = (LinearLayout) mRootView.findViewById(R.id.ll_select_all);
        mLlSelectMyContact = (LinearLayout) mRootView.findViewById(R.id.ll_select_my_contact);
        mLlSelectCity = (LinearLayout) mRootView.findViewById(R.id.ll_select_city);
        mLlSelectType = (LinearLayout) mRootView.findViewById(R.id.ll_select_type);
        mLlSelectStatus = (LinearLayout) mRootView.findViewById(R.id.ll_select_status);
        mLlSelectFavourite = (LinearLayout) mRootView.findViewById(R.id.ll_select_favourite);
        mTvAll = (TextView) mRootView.findViewById(R.id.tv_all);
        mTvMyContact = (TextView) mRootView.findViewById(R.id.tv_my_contact);
        mTvCity = (TextView) mRootView.findViewById(R.id.tv_city);
        mTvType = (TextView) mRootView.findViewById(R.id.tv_type);
        mTvStatus = (TextView) mRootView.findViewById(R.id.tv_status);
        mTvFavourite = (TextView) mRootView.findViewById(R.id.tv_favourite);
        mTvSearch = (TextView) mRootView.findViewById(R.id.tv_search_ad);
        
        mTvSearch.setOnClickListener(this);
        mLlSelectAll.setOnClickListener(this);
        mLlSelectMyContact.setOnClickListener(this);
        mLlSelectCity.setOnClickListener(this);
        mLlSelectType.setOnClickListener(this);
        mLlSelectStatus.setOnClickListener(this);
        mLlSelectFavourite.setOnClickListener(this);
        
        // Hidden until a recommendation response reports a non-zero total. A tap opens
        // ContactRecommendActivity with the current city and type filters, or empty strings when
        // those filters are unset.
        headerView = new ContactListHeaderView(mActivity);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recommendation list is wrapped as the single element of another list. The
                // receiver therefore finds the actual list at index 0 of "recommendContactList".
                ArrayList list = new ArrayList();
                list.add(mRecommendUserInfoList);
                Intent intent = new Intent(mActivity, ContactRecommendActivity.class);
                if (comparams.containsKey("search_org_city")) {
                    intent.putExtra("city", comparams.get("search_org_city"));
                } else {
                    intent.putExtra("city", "");
                }
                if (comparams.containsKey("company_type")) {
                    intent.putExtra("type", comparams.get("company_type"));
                } else {
                    intent.putExtra("type", "");
                }
                intent.putExtra("reason", reason);
                intent.putExtra("reasonCode", reasonCode);
                intent.putParcelableArrayListExtra("recommendContactList", list);

                startActivity(intent);
            }
        });
        headerView.setVisibility(View.GONE);
        mPullToRefreshListView.getRefreshableView().addHeaderView(headerView);

        // BOTH allows pull-down (first network page) and pull-up (next page). The filter paths
        // switch to PULL_FROM_START so that a forced refresh is a pull-down, and a successful
        // response restores BOTH.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mUserInfoList = new LinkedList<UserInfo>();
        mContactAdapter = new ContactAdapter(mActivity, mUserInfoList);
        mPullToRefreshListView.setAdapter(mContactAdapter);
        mPullToRefreshListView.setOnRefreshListener(new ContactListOnRefreshListener());
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts the header rows in front of the data, headerView among them.
                // Subtracting 2 turns it into an index into mUserInfoList, and the result is kept
                // for onActivityResult to find the row again.
                mCheckedPosition = position - 2;
                if (mCheckedPosition < mUserInfoList.size()) {
                    final UserInfo userInfo = mUserInfoList.get(mCheckedPosition);

                    // Cooperated contacts go straight to chat. Every other status opens the detail
                    // screen.
                    if (Constants.RELATION_STATUS_COOPERATED.equals(userInfo.getStatus())) {
                        try {
                            // Clears the unread count in the stored row with the same orgcode and
                            // then in the in-memory row. The badge disappears immediately and
                            // stays cleared after a later local reload. A DbException is only
                            // logged, and chat still opens.
                            List<UserInfo> ui = mDbUtils.findAll(Selector.from(UserInfo.class)
                                    .where("orgcode", "=",
                                            mUserInfoList.get(position - 2).getOrgcode()));
                            if (ui != null && ui.size() > 0) {
                                if (ui.get(0) != null) {
                                    ui.get(0).setUnreadmsgnum("0");
                                    mDbUtils.saveOrUpdate(ui.get(0));
                                }
                            }

                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        mUserInfoList.get(position - 2).setUnreadmsgnum("0");
                        mContactAdapter.notifyDataSetChanged();
                        Intent intent = new Intent(mActivity, ChatActivity.class);
                        intent.putExtra("orgcode", userInfo.getOrgcode());
                        intent.putExtra("source", "101");
                        startActivityForResult(intent, REQUEST_CODE_CHAT);
                     
                    } else {
                        // Request code 0 makes onActivityResult treat the return as a detail
                        // result, copy the returned UserInfo into the row at mCheckedPosition and
                        // leave advance unchanged.
                        Intent intent = new Intent(mActivity, ContactDetailActivity.class);
                        intent.putExtra("orgcode",
                                mUserInfoList.get(mCheckedPosition).getOrgcode());
                        intent.putExtra("source", "101");
                        startActivityForResult(intent, 0);
                    }
                }

            }
        });
    }

    /**
     * The "all" and "my contact" tabs edit comparams and reload directly. City, type, favourite
     * and status open SelectActivity, and their choices arrive in onActivityResult. The advanced
     * search opens SearchActivity.
     */
    @Override
    public void onClick(View v) {
        // Drops every filter, leaves advanced mode and empties the selection lists in place, so
        // the next SelectActivity opens with nothing preselected.
        if (v.getId() == R.id.ll_select_all) {
            advance = false;
            comparams.clear();
            mTvAll.setTextColor(getResources().getColor(R.color.text_color_pressed));
            mTvMyContact.setTextColor(getResources().getColor(R.color.text_color));
            mTvCity.setTextColor(getResources().getColor(R.color.text_color));
            mTvType.setTextColor(getResources().getColor(R.color.text_color));
            mTvStatus.setTextColor(getResources().getColor(R.color.text_color));
            mTvFavourite.setTextColor(getResources().getColor(R.color.text_color));
            mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
            if (mStringRequest != null) {
                mStringRequest.cancel();
            }

            if (complist != null && complist.size() > 0)
                complist.clear();
            if (favouriteList != null && favouriteList.size() > 0)
                favouriteList.clear();
            if (statusList != null && statusList.size() > 0)
                statusList.clear();
            if (cityList != null && cityList.size() > 0)
                cityList.clear();
            // Reset sequence shared by every filter change: page 0, empty list, pull-down-only
            // mode, then a network refresh or a local query. PULL_FROM_START makes the forced
            // refresh call onPullDownToRefresh, which loads page 1.
            page = 0;
            mUserInfoList.clear();
            mContactAdapter.notifyDataSetChanged();
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            getDataFromNetOrSqlite();
        } else if (v.getId() == R.id.ll_select_my_contact) {
            advance = false;
            comparams.clear();
            // In getAdvancedBuilder, search_type "1" adds the clause requiring the favourite flag
            // or a status of 1, 2 or 3. getParams also puts the same value on every network
            // request.
            comparams.put("search_type", "1");
            mTvCity.setTextColor(getResources().getColor(R.color.text_color));
            mTvType.setTextColor(getResources().getColor(R.color.text_color));
            mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
            mTvFavourite.setTextColor(getResources().getColor(R.color.text_color));
            page = 0;
            mUserInfoList.clear();
            mContactAdapter.notifyDataSetChanged();
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            if (mStringRequest != null) {
                mStringRequest.cancel();
            }
            getDataFromNetOrSqlite();

        } else if (v.getId() == R.id.ll_select_city) {
            // Opens the city picker with the current cityList preselected. The chosen cities come
            // back under "result" with REQUEST_CODE_CITY.
            noresume = true;
            Intent intent = new Intent(mActivity, SelectActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("mode", true);
            intent.putParcelableArrayListExtra("select", cityList);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_CITY);
        } else if (v.getId() == R.id.ll_select_type) {
            noresume = true;
            // The type picker receives the full company type list and the current complist
            // selection, and returns its choice with REQUEST_CODE_COMPANY_TYPE.
            Intent intent = new Intent(mActivity, SelectActivity.class);
            intent.putExtra("title", "选择类型");
            intent.putExtra("type", 1);
            intent.putParcelableArrayListExtra("list",
                    (ArrayList<SelectInfo>) CompanyTypeHelper.getCompanyTypeList());
            intent.putParcelableArrayListExtra("select", complist);
            intent.putExtra("mode", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_COMPANY_TYPE);
        } else if (v.getId() == R.id.ll_select_favourite) {
            noresume = true;
            // onActivityResult reads only the first returned item for this filter and stores that
            // item's id as is_favourite.
            Intent intent = new Intent(mActivity, SelectActivity.class);
            intent.putExtra("title", "收藏");
            intent.putExtra("type", 1);
            intent.putParcelableArrayListExtra("list",
                    (ArrayList<SelectInfo>) getFavouriteTypeList());
            intent.putParcelableArrayListExtra("select", favouriteList);
            intent.putExtra("mode", 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_FAVORITE);
        } else if (v.getId() == R.id.ll_select_status) {
            noresume = true;
            Intent intent = new Intent(mActivity, SelectActivity.class);
            intent.putExtra("title", "选择合作状态");
            intent.putExtra("type", 1);
            intent.putParcelableArrayListExtra("list", (ArrayList<SelectInfo>) getStatusList());
            intent.putParcelableArrayListExtra("select", statusList);
            intent.putExtra("mode", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQUEST_CODE_STATUS);
        } else if (v.getId() == R.id.tv_search_ad) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Paging keys added by earlier refreshes are removed before adparams is sent back to
            // the search screen. On the first search adparams is still null, and the bundle then
            // carries null.
            if (adparams != null && adparams.containsKey("pageNo")) {
                adparams.remove("pageNo");
            }
            if (adparams != null && adparams.containsKey("pageSize")) {
                adparams.remove("pageSize");
            }
            bundle.putSerializable("adparams", adparams);
            intent.setClass(mActivity, SearchActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_SEARCH);
        }

        // A separate if rather than another else-if. It builds the same ContactRecommendActivity
        // intent as the headerView click.
        if (v.getId() == R.id.change_group) {

            ArrayList list = new ArrayList();
            list.add(mRecommendUserInfoList);
            Intent intent = new Intent(mActivity, ContactRecommendActivity.class);
            if (comparams.containsKey("search_org_city")) {
                intent.putExtra("city", comparams.get("search_org_city"));
            } else {
                intent.putExtra("city", "");
            }
            if (comparams.containsKey("company_type")) {
                intent.putExtra("type", comparams.get("company_type"));
            } else {
                intent.putExtra("type", "");
            }
            intent.putExtra("reason", reason);
            intent.putExtra("reasonCode", reasonCode);
            intent.putParcelableArrayListExtra("recommendContactList", list);

            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK branches on the request code. resultCode 90 is the advanced-search return, and
        // any other result code changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode != 0) { // 详情页返回不改变高级搜索
                advance = false;
            }

            if (requestCode == 0) {// 详情页面返回的数据
                // The orgcode comparison makes sure the row at mCheckedPosition is still the
                // contact that was opened before the returned data is copied into it.
                UserInfo userInfo = (UserInfo) data.getSerializableExtra("userinfo");
                if (mCheckedPosition != -1
                        && userInfo.getOrgcode().equals(
                                mUserInfoList.get(mCheckedPosition).getOrgcode())) {
                    mUserInfoList.get(mCheckedPosition).setUserInfo(userInfo);
                    mContactAdapter.notifyDataSetChanged();
                }
            } else if (requestCode == REQUEST_CODE_CITY) {// 城市条件选择返回值
                // Joins the chosen city ids with commas and drops the trailing comma. For example,
                // ids 3 and 7 give "3,7," and then "3,7", which becomes " city in (3,7)" in the
                // local query.
                StringBuilder sb = new StringBuilder();
                cityList = (ArrayList<City>) data.getSerializableExtra("result");
                if (cityList == null || cityList.size() == 0) {

                } else {
                    for (City city : cityList) {
                        sb.append(city.getId() + ",");
                    }
                }
                if (sb.length() != 0) {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvCity.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    comparams.put("search_org_city", sb.deleteCharAt(sb.length() - 1)
                            .toString());
                    page = 0;
                    mUserInfoList.clear();
                    mContactAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if (mStringRequest != null) {
                        mStringRequest.cancel();
                    }
                    getDataFromNetOrSqlite();
                } else {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvCity.setTextColor(getResources().getColor(R.color.text_color));
                    if (comparams.containsKey("search_org_city")) {
                        comparams.remove("search_org_city");
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }
                }

            } else if (requestCode == REQUEST_CODE_COMPANY_TYPE) {// 企业类型筛选返回值
                // Same join as for cities. getAdvancedBuilder later quotes each id, so "a,b"
                // becomes company_type in ('a','b').
                complist = (ArrayList<SelectInfo>) data.getSerializableExtra("result");

                StringBuilder sb = new StringBuilder();

                if (complist == null || complist.size() == 0) {

                } else {
                    for (SelectInfo info : complist) {
                        sb.append(info.getId() + ",");
                    }
                }
                if (sb.length() != 0) {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvType.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    comparams.put("company_type", sb.deleteCharAt(sb.length() - 1)
                            .toString());
                    page = 0;
                    mUserInfoList.clear();
                    mContactAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if (mStringRequest != null) {
                        mStringRequest.cancel();
                    }
                    getDataFromNetOrSqlite();

                } else {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvType.setTextColor(getResources().getColor(R.color.text_color));
                    if (comparams.containsKey("company_type")) {
                        comparams.remove("company_type");
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }
                }

            } else if (requestCode == REQUEST_CODE_FAVORITE) {// 收藏筛选

                favouriteList = (ArrayList<SelectInfo>) data.getSerializableExtra("result");

                // A null, empty or null-first result clears the favourite filter, reloading only
                // when one was set. Otherwise the first item's id becomes the single is_favourite
                // value.
                if (favouriteList == null || favouriteList.size() == 0 || favouriteList.get(0) == null) {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvFavourite.setTextColor(getResources().getColor(R.color.text_color));
                    if (comparams.containsKey("is_favourite")) {
                        comparams.remove("is_favourite");
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }

                } else {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvFavourite.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    comparams.put("is_favourite", favouriteList.get(0).getId());
                    page = 0;
                    mUserInfoList.clear();
                    mContactAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if (mStringRequest != null) {
                        mStringRequest.cancel();
                    }
                    getDataFromNetOrSqlite();
                }

            }

            else if (requestCode == REQUEST_CODE_STATUS) {

                statusList = (ArrayList<SelectInfo>) data.getSerializableExtra("result");

                // An empty result removes the status filter. A selection is joined into
                // comma-separated ids the same way as cities, for example ids 1 and 3 give "1,3".
                if (statusList == null || statusList.size() == 0 || statusList.get(0) == null) {
                    mTvStatus.setTextColor(getResources().getColor(R.color.text_color));
                    if (comparams.containsKey("status")) {
                        comparams.remove("status");
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }
                } else {
                    mTvAll.setTextColor(getResources().getColor(R.color.text_color));
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                    mTvStatus.setTextColor(getResources().getColor(R.color.text_color_pressed));
                    StringBuilder sb = new StringBuilder();
                    if (statusList == null || statusList.size() == 0) {

                    } else {
                        for (SelectInfo info : statusList) {
                            sb.append(info.getId() + ",");
                        }
                    }
                    if (sb.length() != 0) {
                        comparams.put("status",
                                sb.deleteCharAt(sb.length() - 1).toString());
                        page = 0;
                        mUserInfoList.clear();
                        mContactAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (mStringRequest != null) {
                            mStringRequest.cancel();
                        }
                        getDataFromNetOrSqlite();
                    }

                }

            }
        } else if (resultCode == 90) {// 高级搜索返回时清空所有条件
            // The advanced search replaces every tab filter. advance is set to true, so later
            // loads read adparams, and comparams keeps only search_type.
            if (complist != null && complist.size() > 0)
                complist.clear();
            if (favouriteList != null && favouriteList.size() > 0)
                favouriteList.clear();
            if (statusList != null && statusList.size() > 0)
                statusList.clear();
            if (cityList != null && cityList.size() > 0)
                cityList.clear();
            mTvAll.setTextColor(getResources().getColor(R.color.text_color));
            mTvMyContact.setTextColor(getResources().getColor(R.color.text_color));
            mTvCity.setTextColor(getResources().getColor(R.color.text_color));
            mTvType.setTextColor(getResources().getColor(R.color.text_color));
            mTvStatus.setTextColor(getResources().getColor(R.color.text_color));
            mTvFavourite.setTextColor(getResources().getColor(R.color.text_color));
            mTvSearch.setTextColor(getResources().getColor(R.color.text_color_pressed));
            advance = true;
            comparams.clear();
            comparams.put("search_type", "1");
            adparams = (HashMap<String, String>) data.getSerializableExtra("adparams");

            if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
                StringBuilder strb = new StringBuilder();
                // Concatenates all returned values to test whether any field was filled. For
                // example, {search_orgname:"", status:""} gives "", so the search tab goes back to
                // the normal colour, though advance stays true.
                Iterator iter = adparams.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    strb.append(entry.getValue());
                }
                if ("".equals(strb.toString())) {
                    mTvSearch.setTextColor(getResources().getColor(R.color.text_color));
                }

                mUserInfoList.clear();
                mContactAdapter.notifyDataSetChanged();
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                // page is not reset here because onPullDownToRefresh sets it to 1 before
                // requesting.
                reRefreshing();
            } else {
                // Offline, the where clause is built from adparams because advance is already
                // true, and reading starts at the first local page.
                page = 0;
                mUserInfoList.clear();
                getDataFromDatabase(getAdvancedBuilder());
            }
        }
    }

    /**
     * Posts params to DataSync.relationList. On success, data.result is parsed as a list of
     * UserInfo, stored locally and shown. Page 1 replaces the list and later pages append to it.
     */
    private void getDataFromNetwork(Map<String, String> params) {
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.v("ContactFragment:first", response);
                // The recommendation request fires on every successful HTTP response, before the
                // body is checked, so it also runs when code is non-zero.
                getRecommendFromNetwork(getRecommendParams());
                mPullToRefreshListView.onRefreshComplete();
                // Closes the refresh indicator and restores two-way pulling, undoing
                // PULL_FROM_START from the filter paths.
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String result = jsonObject.getJSONObject("data").getString("result");
                        List<UserInfo> list = new Gson().fromJson(result,
                                new TypeToken<List<UserInfo>>() {
                                }.getType());
                        if (list == null || list.size() == 0) {
                            // For example, a pull-up from page 2 to 3 that returns nothing puts
                            // page back to 2, so the next pull-up asks for page 3 again. An empty
                            // page 1 leaves the existing rows in place.
                            if (page > 1) { // 加载更多没有数据，下次仍取这一页
                                page--;
                            }
                        } else {
                            if (mFirstEnter) {
                                mFirstEnter = false;
                                // 首次进入，先清空数据库所有数据
                                try {
                                    mDbUtils.deleteAll(UserInfo.class);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                            // Every non-empty page is written to the local table, so offline
                            // paging can show it later.
                            mDbUtils.saveOrUpdateAll(list);
                            if (page == 1) {// 清空老数据
                                mUserInfoList.clear();
                            }
                            mUserInfoList.addAll(list);
                            if (mUserInfoList.size() == 0) {
                                llDefault.setVisibility(View.VISIBLE);
                            } else {
                                llDefault.setVisibility(View.GONE);
                            }
                            mContactAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-zero code only shows the server's message. page is not rolled back
                        // in this case.
                        ToastUtils.show(mActivity, jsonObject.getString("message"));
                    }
                } catch (DbException e1) {
                    e1.printStackTrace();

                } catch (JSONException e2) {
                    e2.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        // A transport failure closes the refresh and rolls back a pull-up page, so the same page
        // is requested again next time.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                mPullToRefreshListView.onRefreshComplete();
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                ToastUtils.show(mActivity, R.string.tip_no_net);
                if (page > 1) { // 加载更多失败，下次仍取这一页
                    page--;
                }
            }

        };

        new DataSync(mActivity).relationList(params, listener, errorListener);
    }

    /**
     * Writes paging and search_type into comparams itself, so they stay in the map afterwards. The
     * search_type entry then keeps adding its clause to local queries even after the "all" tab
     * cleared the map.
     */
    private Map<String, String> getParams() {
        comparams.put("pageNo", String.valueOf(page));
        comparams.put("pageSize", String.valueOf(PAGE_SIZE));
        comparams.put("search_type", "1");
        return comparams;

    }

    /**
     * Appends each active filter followed by " and ", then cuts the string just before the last
     * "and". For example, city "3,7" plus status "1" gives " city in (3,7) and  status in (1)".
     * With no filters the expression is the empty string.
     */
    private WhereBuilder getAdvancedBuilder() {
        builder = WhereBuilder.b();
        String str = "";
        StringBuilder sb = new StringBuilder();
        if (!advance) {
            if (comparams.containsKey("search_org_city")) {
            
                sb.append(" city in (" + comparams.get("search_org_city") + ") and ");
            }
            if (comparams.containsKey("company_type")) {

                // Each company type is quoted because the values are compared as text. Ids for
                // city, status and favourite are inserted unquoted.
                String[] st = comparams.get("company_type").split(",");
                sb.append(" company_type in (");
                for (int i = 0; i < st.length; i++) {
                    if (i == st.length - 1) {
                        sb.append("'" + st[i] + "'");
                        break;
                    }
                    sb.append("'" + st[i] + "',");
                }
                sb.append(") and ");
            }
            if (comparams.containsKey("status")) {
                sb.append(" status in (" + comparams.get("status") + ") and ");
            }
            if (comparams.containsKey("is_favourite")) {
                sb.append(" is_favourite in("
                        + comparams.get("is_favourite") + ") and ");
            }
            if (comparams.containsKey("search_type")
                    && "1".equals(comparams.get("search_type"))) {
                // Fixed clause for search_type "1": favourite contacts or contacts with status 1,
                // 2 or 3.
                sb.append(" ( is_favourite in (1) or ( status in (3) or status in (2) or status in (1) ) ) and ");
            }

        } else {

            // 用户输入的文字需转义单引号后再拼入SQL
            if (adparams.containsKey("search_orgname")
                    && !"".equals(adparams.get("search_orgname"))) {
                sb.append(" orgname like '%"
                        + String.valueOf(adparams.get("search_orgname")).replace("'", "''") + "%' and ");
            }
            if (adparams.containsKey("company_type")
                    && !"".equals(adparams.get("company_type"))) {
                String[] st = adparams.get("company_type").split(",");
                sb.append(" company_type in (");
                for (int i = 0; i < st.length; i++) {
                    if (i == st.length - 1) {
                        sb.append("'" + st[i] + "'");
                        break;
                    }
                    sb.append("'" + st[i] + "',");
                }
                sb.append(") and ");
            }
            if (adparams.containsKey("search_org_city")
                    && !"".equals(adparams.get("search_org_city"))) {
                sb.append(" city in (" + adparams.get("search_org_city") + ") and ");
            }
            if (adparams.containsKey("status")
                    && !"".equals(adparams.get("status"))) {
                sb.append(" status in (" + adparams.get("status") + ") and ");
            }
            if (adparams.containsKey("search_phone")
                    && !"".equals(adparams.get("search_phone"))) {
                sb.append(" phone like '%"
                        + String.valueOf(adparams.get("search_phone")).replace("'", "''") + "%' and ");
            }

        }
        // Trimming runs only when at least one clause was added, so str stays empty otherwise.
        if (!"".equals(sb.toString())) {
            str = sb.substring(0, sb.lastIndexOf("and") - 1);
        }
        builder.expr(str);
        return builder;

    }

    private void getDataFromDatabase(final WhereBuilder builer) {
        // The offset is captured on the calling thread before the task starts. For example, page 0
        // reads rows 0 to 9 and page 2 reads rows 20 to 29.
        final int offset = page * PAGE_SIZE;
        new AsyncTask<Void, Void, List<UserInfo>>() {

            @Override
            protected List<UserInfo> doInBackground(Void... params) {

                Selector selector;

                // The where builder is applied unless its text is exactly one space. Rows are
                // ordered by activetime and limited to PAGE_SIZE.
                if (builder != null && !" ".equals(builder.toString())) {
                    selector = Selector.from(UserInfo.class).where(builder).limit(PAGE_SIZE)
                            .offset(offset).orderBy("activetime", true);
                } else {
                    selector = Selector.from(UserInfo.class).limit(PAGE_SIZE).offset(offset)
                            .orderBy("activetime", true);
                }
                List<UserInfo> list = null;
                try {
                    list = mDbUtils.findAll(selector);
                    // isfirst is reset on each successful query and set only when page 0 came back
                    // null.
                    isfirst = false;
                    if (list == null && page == 0) {
                        isfirst = true;

                    }
                    LogUtils.e("getDataFromDatabase" + list);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                return list;
            };

            @Override
            protected void onPostExecute(List<UserInfo> result) {
                // Rows are appended and never cleared here, so callers empty mUserInfoList first
                // when starting over. The empty-state view is updated only when rows were found.
                if (result != null && result.size() > 0) {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

                    mUserInfoList.addAll(result);
                    if (mUserInfoList.size() == 0) {
                        llDefault.setVisibility(View.VISIBLE);
                    } else {
                        llDefault.setVisibility(View.GONE);
                    }
                } else {
                    if (!isfirst) {
                    }

                }
                mContactAdapter.notifyDataSetChanged();
                mPullToRefreshListView.onRefreshComplete();

                // Online, every local load is followed one second later by a network refresh
                // through contHandler, so cached rows show first and are then replaced by page 1
                // from the server.
                if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
                    contHandler.sendMessageDelayed(
                            contHandler.obtainMessage(MSG_CONTACT_REFRESH_NET), 1000);
                }
                // The no-network toast appears only when offline and the first local page returned
                // null.
                if (!NetWorkDetectionUtils.checkNetworkAvailable(mActivity) && isfirst) {
                    ToastUtils.show(mActivity, R.string.tip_no_net);
                }

                super.onPostExecute(result);
            };

        }.execute();
    }

    /**
     * 主界面联系人刷新Handler
     */
    private Handler contHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MSG_CONTACT_REFRESH reloads through the network or local path.
            // MSG_CONTACT_REFRESH_NET always forces a network pull-down refresh.
            switch (msg.what) {
                case MSG_CONTACT_REFRESH: {
                    getDataFromNetOrSqlite();

                }

                    break;
                case MSG_CONTACT_REFRESH_NET: {
                    reRefreshing();
                }
                    break;
                default:
                    break;
            }
        }
    };
    private ContactListHeaderView headerView;

    /**
     * 下拉刷新上拉加载监听器
     */
    class ContactListOnRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

        /**
         * Network pages start at 1, while local reads start at 0. The advanced map carries its own
         * paging keys, and the normal path gets them from getParams.
         */
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
                page = 1;
                if (advance) {
                    adparams.put("pageNo", String.valueOf(page));
                    adparams.put("pageSize", String.valueOf(PAGE_SIZE));
                    getDataFromNetwork(adparams);
                } else {
                    getDataFromNetwork(getParams());
                }
            } else {
                // Offline, the refresh indicator is closed through the handler and no local query
                // is run for a pull-down.
                refreshComplete();
                ToastUtils.show(mActivity, R.string.tip_no_net);
            }

        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {

                // Online, the next page is requested only after a network page has set page to at
                // least 1. While page is still 0 from the local load, nothing is requested.
                if (page != 0) {
                    page++;
                    if (advance) {
                        adparams.put("pageNo", String.valueOf(page));
                        adparams.put("pageSize", String.valueOf(PAGE_SIZE));
                        getDataFromNetwork(adparams);
                    } else {
                        getDataFromNetwork(getParams());
                    }
                }

            } else {
                // Offline, the pull-up reads the next local page. For example, page 0 becomes 1,
                // which is offset 10, and the rows are appended.
                page++;
                getDataFromDatabase(getAdvancedBuilder());

            }

        }
    }

    /**
     * The response's data field is itself a JSON string holding data, total, reason and
     * reasonCode. A non-zero total shows headerView, and nothing here hides it again.
     */
    private void getRecommendFromNetwork(Map<String, String> params) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("ContactRecommend", response);
                // A new list is created before parsing, so a failed parse leaves an empty list
                // instead of the previous recommendations.
                mRecommendUserInfoList = new ArrayList<UserInfo>();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String data = jsonObject.getString("data");
                        if (!"".equals(data)) {
                            JSONObject dataObject = new JSONObject(data);
                            String result = dataObject.getString("data");
                            // total is read before reason and reasonCode, so a missing total skips
                            // updating both. The exception is caught and logged below.
                            int total = dataObject.getInt("total");
                            reason = dataObject.getString("reason");
                            reasonCode = dataObject.getString("reasonCode");
                            if (total != 0) {
                                headerView.setVisibility(View.VISIBLE);
                                List<UserInfo> list = new Gson().fromJson(result,
                                        new TypeToken<List<UserInfo>>() {
                                        }.getType());
                                if (list == null || list.size() == 0) {
                                } else {
                                    mRecommendUserInfoList.addAll(list);
                                }
                            }
                        }
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(mActivity, R.string.tip_no_net);
                error.printStackTrace();
            }

        };
        new DataSync(mActivity).getContactRecommend(params, listener, errorListener);
    }

    /**
     * Sends the current user's orgcode and the current page with fixed enterprise type and city
     * values of "0". Without a current user the map is empty.
     */
    private Map<String, String> getRecommendParams() {
        User user = HyrApplication.hyrApplication.getCurrentUser();
        params = new HashMap<String, String>();
        if (user != null) {
            params.put("org_code", user.getOrgcode());
            params.put("pageNo", page + "");
            params.put("pageSize", "10");
            params.put("type_of_enterprise", "0");
            params.put("city_id", "0");
        }
        return params;
    }

    /**
     * Online, the load happens through a forced pull-down refresh. Offline, it reads the local
     * table at the current page.
     */
    private void getDataFromNetOrSqlite() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
            reRefreshing();
        } else {
            getDataFromDatabase(getAdvancedBuilder());
        }
    }

    private void refreshComplete() {
        // Posted rather than called directly, so the indicator closes after the current refresh
        // callback returns.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // 刷新完成
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    /**
     * Closes any running refresh first, then 100 ms later puts the list into the refreshing state.
     * The new refresh starts after the previous one has ended and ends up in onPullDownToRefresh.
     */
    private void reRefreshing() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mPullToRefreshListView.onRefreshComplete();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mPullToRefreshListView.setRefreshing(true);
                    }
                }, 100);

            }
        });
    }

    /**
     * Online, it requests the current page with comparams even in advanced mode, and page is left
     * unchanged. Offline, it restarts from the first local page.
     */
    public void refreshContactList() {
        if (NetWorkDetectionUtils.checkNetworkAvailable(mActivity)) {
            getDataFromNetwork(getParams());
        } else {
            page = 0;
            mUserInfoList.clear();
            getDataFromDatabase(getAdvancedBuilder());
        }
    }

    /**
     * Options shown by the favourite picker. Its first entry means no filter.
     */
    private List<SelectInfo> getFavouriteTypeList() {
        List<SelectInfo> list = new ArrayList<SelectInfo>();
        list.add(new SelectInfo(0, "", "全部", 0));
        list.add(new SelectInfo(1, "0", "未收藏", 0));
        list.add(new SelectInfo(2, "1", "已收藏", 0));
        return list;
    }

    /**
     * Options shown by the cooperation status picker. Its first entry means no filter.
     */
    private List<SelectInfo> getStatusList() {
        List<SelectInfo> list = new ArrayList<SelectInfo>();
        list.add(new SelectInfo(0, "", "全部", 0));
        list.add(new SelectInfo(1, "0", "未合作", 0));
        list.add(new SelectInfo(2, "1", "申请中", 0));
        list.add(new SelectInfo(3, "2", "待我同意", 0));
        list.add(new SelectInfo(4, "3", "已合作", 0));
        return list;
    }
}
