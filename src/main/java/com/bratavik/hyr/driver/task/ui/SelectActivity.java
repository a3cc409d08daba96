/*
 * Shows one of three pickers in a full-width window pinned to the top, chosen by the "type" extra:
 * 0 for cities, 1 for a grid of items, 2 for a date and time. Any other type closes the activity
 * at once. Each picker sends its choice back under the "result" key with RESULT_OK and then
 * finishes. In grid mode, the status field of each SelectInfo in the list is the state that the
 * adapter and the search button share. The adapter writes 1 or 0 there, and the button collects
 * every item whose status is 1.
 */
package com.bratavik.hyr.driver.task.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.task.entity.SelectInfo;
import com.bratavik.hyr.driver.widget.selector.city.CitySelectorView;
import com.bratavik.hyr.driver.widget.selector.city.SelectedCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * <b>功能描述：</b>时间、城市、列表项选择<br />
 * 
 */
public class SelectActivity extends Activity {
    /* 描述 */
    private String title;
    /* 可选数据 */
    private List<SelectInfo> list;
    /* 已选的数据 */
    private List<SelectInfo> selectedList;
    /* 最终选择的列表 */
    private List<SelectInfo> result = new ArrayList<SelectInfo>();

    /* 日期选择器 */
    private DatePicker dpDate;
    /* 时间选择器 */
    private TimePicker tpTime;
    /**
     * Cities already chosen, read from the "select" extra in city mode; it may be null, and then
     * the selector starts with nothing chosen.
     */
    private List<City> selectedCity;
    /* 选择模式（0 单选，其余多选） */
    private int mode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_search);
        // 宽度铺满并置顶显示
        getWindow().setBackgroundDrawable(null);
        // The window attributes are a copy, so the width and gravity only take effect once passed
        // back through setAttributes.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP;
        getWindow().setAttributes(lp);
        // The default of -1 sends a missing "type" extra to the default case, which finishes the
        // activity.
        initSelector(getIntent().getIntExtra("type", -1));
    }

    /**
     * Each case reads only its own extras and makes one of the three hidden layout sections
     * visible.
     */
    private void initSelector(int type) {
        switch (type) {
        case 0:
            selectedCity = (ArrayList<City>) getIntent().getSerializableExtra("select");
            // The "mode" flag defaults to true and is handed to the city selector unchanged.
            initCityView(selectedCity, getIntent().getBooleanExtra("mode", true));
            break;
        case 1:
            title = getIntent().getStringExtra("title");
            list = (ArrayList<SelectInfo>) getIntent().getSerializableExtra("list");
            selectedList = (ArrayList<SelectInfo>) getIntent().getSerializableExtra("select");
            // Only 0 means single choice; any other value, including the default 1, gives multiple
            // choice.
            mode = getIntent().getIntExtra("mode", 1);
            initGridView(title, mode);
            break;
        case 2:
            initDateView();
            break;
        default:
            finish();
            break;
        }
    }

    private void initCityView(List<City> selectedCity, boolean mode) {
        LinearLayout selector = (LinearLayout) findViewById(R.id.layout_city_selector);
        selector.setVisibility(View.VISIBLE);
        LinkedList<City> cities = new LinkedList<City>();
        // Copying into a fresh list means a null or empty extra still gives the selector an empty,
        // non-null collection.
        if (selectedCity != null && selectedCity.size() > 0) {
            cities.addAll(selectedCity);
        }
        // The selector gets a set and a list built from the same cities; its callback returns the
        // picked cities as "result" and closes the activity.
        selector.addView(new CitySelectorView(this, mode, new HashSet<City>(cities), cities, new SelectedCallBack() {
            @Override
            public void callback(List<City> cities) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("result", (Serializable) cities);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }));
    }

    private void initGridView(String title, int mode) {
        // Turns the int mode into the adapter's multi-select flag, so mode 0 becomes false.
        GridAdapter mAdapter = new GridAdapter(this, mode != 0);

        /** 列表初始化 **/
        if (list == null || list.size() == 0) {
            finish();
        } else {
            // 选中
            initSelectStatus();
            mAdapter.setData(list);
        }

        LinearLayout llItemSelector = (LinearLayout) findViewById(R.id.layout_item_selector);
        llItemSelector.setVisibility(View.VISIBLE);

        TextView tvTitle = (TextView) findViewById(R.id.tv_description);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        GridView mGridView = (GridView) findViewById(R.id.gv);
        // The "column" extra sets the number of grid columns and defaults to 3.
        mGridView.setNumColumns(getIntent().getIntExtra("column", 3));
        mGridView.setAdapter(mAdapter);

        TextView tvSearch = (TextView) findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Clearing first means the result holds only items whose status is 1 at the time
                // of this tap.
                result.clear();
                // The adapter was given this same list object, so the statuses it changed are read
                // here directly.
                for (SelectInfo si : list) {
                    if (si.getStatus() == 1) {
                        result.add(si);
                    }
                }
                bundle.putSerializable("result", (Serializable) result);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void initDateView() {
        LinearLayout dateSelector = (LinearLayout) findViewById(R.id.layout_date_selector);
        dateSelector.setVisibility(View.VISIBLE);
        dpDate = (DatePicker) findViewById(R.id.dp_date);
        tpTime = (TimePicker) findViewById(R.id.tp_time);
        TextView tvConfirm = (TextView) findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String date = dpDate.getYear() + "-";
                // DatePicker months are zero-based, so 1 is added to get the calendar month.
                date += (dpDate.getMonth() + 1 + "-");
                date += dpDate.getDayOfMonth() + " ";
                String time = tpTime.getCurrentHour() + ":";
                // Hour and minute are not zero-padded; hour 9 and minute 5 give "9:5".
                time += tpTime.getCurrentMinute();
                Intent intent = new Intent();
                intent.putExtra("result", date + time);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * 初始化选中的状态
     */
    private void initSelectStatus() {
        // Each preselected item's index must be a valid position in list; the status is set on the
        // list's own object, not on the copy in selectedList.
        if (selectedList != null && selectedList.size() > 0) {
            for (SelectInfo selectInfo : selectedList) {
                list.get(selectInfo.getIndex()).setStatus(1);
            }
        }
    }

    /**
     * GridView的适配器
     * 
     * 
     */
    class GridAdapter extends BaseAdapter {
        /** 视图容器 */
        private LayoutInflater mInflater = null;
        /** 数据源 */
        private List<SelectInfo> mList = null;
        /** 列表项视图 **/
        private class ViewHolder {
            CheckBox cbItem;
        }

        /** 是否多选 **/
        private boolean isMultiMode = true;
        /** 最后单选的索引 **/
        private int lastSelectedIndex = -1;

        /**
         * Keeps the default multi-select mode.
         */
        public GridAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mList = new ArrayList<SelectInfo>();
        }

        public GridAdapter(Context context, boolean isMultiMode) {
            this.mInflater = LayoutInflater.from(context);
            mList = new ArrayList<SelectInfo>();
            this.isMultiMode = isMultiMode;
        }

        public int getCount() {
            // A null list is treated as empty.
            return mList == null ? 0 : mList.size();
        }

        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        /**
         * 设置数据
         * 
         * @param list
         */
        public void setData(List<SelectInfo> list) {
            // Stores the caller's list itself rather than a copy, so status changes made here are
            // seen by the activity.
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int index = position;
            final SelectInfo si = mList.get(position);
            final ViewHolder holder = new ViewHolder();
            // A new row is inflated on every call, so the checkbox state is always rebuilt from
            // the item's status.
            convertView = mInflater.inflate(R.layout.item_grid_task_search, null);
            holder.cbItem = (CheckBox) convertView.findViewById(R.id.cb_item);
            convertView.setTag(holder);
            // 注意页面刷新问题
            if (si.getStatus() == 1) {
                // 已选中状态
                holder.cbItem.setChecked(true);
                holder.cbItem.setTextColor(getResources().getColor(R.color.text_color_pressed));
            } else {
                holder.cbItem.setChecked(false);
                holder.cbItem.setTextColor(getResources().getColor(R.color.text_color));
            }
            holder.cbItem.setText(si.getName());
            // The listener is attached after setChecked, so setting the initial state above does
            // not trigger it.
            holder.cbItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Multi mode updates only the tapped item and its color, with no redraw.
                    if (isMultiMode) {
                        if (isChecked) {
                            buttonView.setTextColor(getResources().getColor(R.color.text_color_pressed));
                            mList.get(index).setStatus(1);
                        } else {
                            buttonView.setTextColor(getResources().getColor(R.color.text_color));
                            mList.get(index).setStatus(0);
                        }
                    } else {
                        // Single mode clears the last pick and the first preselected item, then
                        // marks this one. For example, with item 2 preselected, tapping 5 sets 2
                        // to 0 and 5 to 1, and lastSelectedIndex becomes 5. Tapping 1 next clears
                        // 5 and 2 and marks 1.
                        if (isChecked) {
                            if (lastSelectedIndex > -1) {
                                mList.get(lastSelectedIndex).setStatus(0);
                            }
                            // This runs on every check, so the preselected item can never stay
                            // selected alongside a new pick.
                            if (selectedList != null && selectedList.size() > 0) {
                                mList.get(selectedList.get(0).getIndex())
                                        .setStatus(0);
                            }
                            mList.get(index).setStatus(1);
                            lastSelectedIndex = index;
                        } else {
                            buttonView.setTextColor(getResources().getColor(R.color.text_color));
                            mList.get(index).setStatus(0);
                        }
                        // The redraw rebuilds every row from its status, which unchecks the old
                        // pick and sets the colors that single mode does not set directly.
                        notifyDataSetChanged();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * 返回事件监听
     * 
     * @param v
     */
    public void back(View v) {
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 友盟活动时长统计
        MobclickAgent.onPageStart("SelectActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 友盟活动时长统计
        MobclickAgent.onPageEnd("SelectActivity");
        // Ends the page timing begun in onResume.
        MobclickAgent.onPause(this);
    }

}
