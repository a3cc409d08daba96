/*
 * Lets the user pick cities from two tabs: one shows a grid of provinces for each distinct area
 * code in the system database, the other shows the caller's most-used cities. Tapping a province
 * swaps the province grids for a grid of that province's cities. Both city grids read and write
 * one shared set of selected cities, and refreshUI recolours the province labels from that set. In
 * multi-select mode cities are checkboxes that add or remove themselves; otherwise a tap replaces
 * the whole set with one city. The OK buttons pass a copy of the set to the callback, while the
 * province with id "0" clears it and passes null.
 */
package com.bratavik.hyr.driver.widget.selector.city;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.entity.City;
import com.bratavik.hyr.driver.common.entity.Province;
import com.bratavik.hyr.driver.common.utils.DbHelper;
import com.bratavik.hyr.driver.common.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 城市选择器
 *
 *
 */
public class CitySelectorView extends LinearLayout implements View.OnClickListener  {
    
    private LinearLayout llProvinces;
    
    private LinearLayout llCities;
    
    private LinearLayout llMostUsed;
    
    private GridView gvCities;
    
    private GridView gvMostUsedCities;
    
    
    /**
     * Shared selection set. When the caller passes a non-empty set, that same set object is used,
     * so taps in the grids change the caller's set directly.
     */
    private Set<City> mSelectedCities = new HashSet<City>();
    
    /**
     * When the caller's list is non-null it is used in place of this empty list, and the most-used
     * grid reads it again each time its tab is opened.
     */
    private LinkedList<City> mMostUsedCities = new LinkedList<City>();
    
    /**
     * Only filled in the constructor, and read only when province labels are first created. Later
     * highlight changes are made by refreshUI through view tags.
     */
    private Set<Province> mSelectedProvinces = new HashSet<Province>();
    
    private Context mContext;
    
    /**
     * When true, city items are checkboxes that toggle their own membership. When false, they are
     * text items where a tap leaves only that city selected.
     */
    private boolean mMultiSelectMode;
    
    private SelectedCallBack mCallBack;
    
    private static final int CITY_GRID_ITEM_TEXT_SIZE = 15;
    
    private static final int PROVINCE_GRID_ITEM_TEXT_SIZE = 15;
    
    private static final int PROVINCE_GRID_COLUMN_NUMS = 6;
    
    /**
     * Height in dip. Province items use it as is; city items add 10, giving 35 dip.
     */
    private static final int GRID_ITEM_HEIGHT = 25;
    
    private ImageView ivMostUsedSelectedFlag;
    
    private ImageView ivProvinceSelectedFlag;
    
    private BaseAdapter mMostUsedAdapter;
    
    private FrameLayout flProvinceAndCities;
    
    /**
     * Set in initData. ProvinceAdapter, CityAdapter(int) and refreshUI all query it, so they only
     * work once initData has run.
     */
    private DbUtils mDbHelper;
    
    public CitySelectorView(Context context) {
        // Single-select, with no preselection, no most-used list and no callback.
        this(context, false, null, null, null);
    }
    /**
     * @param context           上下文
     * @param multiSelectMode   是否多选模式
     * @param selectedCities    预先选择的城市
     * @param mostUsedCities    常用城市
     * @param callback          选择结果回调
     */
    public CitySelectorView(Context context,
            boolean multiSelectMode,
            Set<City> selectedCities,
            LinkedList<City> mostUsedCities,
            SelectedCallBack callback) {
        super(context);
        mContext = context;
        mMultiSelectMode = multiSelectMode;
        // A null list keeps the empty default, so the most-used adapter still has a list to count.
        if (mostUsedCities != null) {
            mMostUsedCities = mostUsedCities;
        }
        
        mCallBack = callback;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater = inflater.cloneInContext(context);
        // Attaching the inflated layout to this view lets the findViewById calls in setupViews
        // find its children. It must therefore run before setupViews.
        inflater.inflate(R.layout.city_selector, this, true);
        // The provinces of the preselected cities start highlighted. A null or empty selection
        // highlights the id-"0" entry instead and keeps the default empty set, not the caller's.
        if (selectedCities != null && selectedCities.size() > 0) {
            mSelectedCities = selectedCities;
            
            for (City city : selectedCities) {
                if (!mSelectedProvinces.contains(city.province)) {
                    mSelectedProvinces.add(city.province);
                }
            }
        } else {
            mSelectedProvinces.add(new Province("0", "0", "全国"));
        }
        // A database failure is only printed. The view is then left without province grids.
        try {
            setupViews();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Routes both tab titles and all three buttons to this view's onClick and attaches the
     * most-used adapter. It then calls initData last, once every view field it depends on has been
     * found.
     */
    private void setupViews() throws DbException {
        
        TextView tvProvinceSelectTitle = (TextView)findViewById(R.id.title_provices_or_cities);
        tvProvinceSelectTitle.setOnClickListener(this);
        ivProvinceSelectedFlag = (ImageView)findViewById(R.id.province_selected_tab_flag);
        
        TextView tvMostUsedSelectTitle = (TextView)findViewById(R.id.title_most_used_cities);
        tvMostUsedSelectTitle.setOnClickListener(this);
        ivMostUsedSelectedFlag = (ImageView)findViewById(R.id.most_used_selected_tab_flag);
        
        
        flProvinceAndCities = (FrameLayout)findViewById(R.id.layout_province_and_cities);
        llProvinces = (LinearLayout)findViewById(R.id.provinces);
        llCities = (LinearLayout)findViewById(R.id.layout_cities);
        gvCities = (GridView)findViewById(R.id.cities);
        
        llMostUsed = (LinearLayout)findViewById(R.id.layout_most_used);
        gvMostUsedCities = (GridView)findViewById(R.id.most_used_cities);
        // The adapter holds this list object itself, so items added to the list show up after the
        // notifyDataSetChanged call made when the tab is opened.
        mMostUsedAdapter = new CityAdapter(mMostUsedCities);
        gvMostUsedCities.setAdapter(mMostUsedAdapter);
        
        
        Button btnBack = (Button)findViewById(R.id.selector_back);
        btnBack.setOnClickListener(this);
        
        Button btnOk = (Button)findViewById(R.id.selector_ok);
        btnOk.setOnClickListener(this);
        
        Button btnMostUsedOk = (Button)findViewById(R.id.most_used_city_selector_ok);
        btnMostUsedOk.setOnClickListener(this);
        
        initData();
    }

    /**
     * Reads each distinct areacode from the Province table in ascending order. For each one it
     * adds a six-column GridView to llProvinces, backed by a ProvinceAdapter for that code. For
     * example, codes 1, 2 and 3 give three stacked grids in that order.
     */
    private void initData() throws DbException {
        mDbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
        
        int areacode;
        
        List<DbModel> dbModels = mDbHelper.findDbModelAll(
                Selector.from(Province.class).select("DISTINCT(areacode) as areacode").orderBy("areacode"));
        for (DbModel m : dbModels) {
            areacode = m.getInt("areacode");
            GridView gvProvince = new GridView(mContext);
            gvProvince.setNumColumns(PROVINCE_GRID_COLUMN_NUMS);
            gvProvince.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            gvProvince.setAdapter(new ProvinceAdapter(areacode));
            llProvinces.addView(gvProvince);
        }
    }

    /**
     * First resets every province label, found by its id tag, to the normal colour. Then it
     * highlights the "0" entry if no city is selected, or else each province owning a selected
     * city. This keeps highlights in step with selections made in a city grid.
     */
    private void refreshUI() {
        try {
            List<DbModel> provinceIds =
                    mDbHelper.findDbModelAll(Selector.from(Province.class).select("id"));
            TextView tvProvince;
            if (provinceIds != null) {
                for (DbModel m : provinceIds) {
                    tvProvince = (TextView)findViewWithTag(m.getString("id"));
                    if (tvProvince != null) {
                        tvProvince.setTextColor(mContext.getResources().getColor(R.color.text_color));
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (mSelectedCities.size() == 0) {
            TextView tvProvince;
            tvProvince = (TextView)findViewWithTag("0");
            if (tvProvince != null) {
                tvProvince.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
            }
        } else {
            // Several selected cities can share a province. Cities A and B in province "5" lead to
            // a single lookup of tag "5".
            Set<Province> provinceSet = new HashSet<Province>();
            TextView tvProvince;
            for (City city : mSelectedCities) {
                if (!provinceSet.contains(city.province)) {
                    provinceSet.add(city.province);
                    tvProvince = (TextView)findViewWithTag(city.province.getId());
                    if (tvProvince != null) {
                        tvProvince.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
                    }
                }
            }
        }
    }
    
    /**
     * Backs a city grid, either loaded from the database by province id or wrapping a given list.
     * getView ignores convertView and builds a new item on every call.
     */
    class CityAdapter extends BaseAdapter {
        /**
         * The text item last tapped in this grid in single-select mode. It is set back to the
         * normal colour when another item here is tapped.
         */
        private TextView tvSelected;
        
        private List<City> mCityList = new ArrayList<City>();
        
        /**
         * Loads the cities whose pid matches, ordered by xnum. On DbException the empty list is
         * kept, so the grid shows nothing.
         */
        public CityAdapter(int pid) {
            try {
                mCityList = mDbHelper.findAll(
                                Selector.from(City.class).where("pid", "=", pid).orderBy("xnum"));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        
        public CityAdapter(List<City> data) {
            mCityList = data;
        }
        
        @Override
        public int getCount() {
            return mCityList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final City city = mCityList.get(position);
            if (mMultiSelectMode) {
                CheckBox checkBox = new CheckBox(mContext);
                view = checkBox;
                checkBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                checkBox.setPadding(0, 5, 0, 5);
                checkBox.setButtonDrawable(android.R.color.transparent);
                checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.com_checkbox_wei, 0, 0, 0);
                checkBox.setCompoundDrawablePadding(DisplayUtil.dip2px(mContext, 10));
                checkBox.setTextSize(CITY_GRID_ITEM_TEXT_SIZE);
                checkBox.setTextColor(mContext.getResources().getColor(R.color.text_color));
                checkBox.setText(city.getName());
                // Names longer than four characters drop from 15 to 13 so they fit the column. For
                // example, a five-character name is shown at 13.
                if (city.getName().length() > 4) {
                    checkBox.setTextSize(CITY_GRID_ITEM_TEXT_SIZE - 2);
                }
                checkBox.setHeight(DisplayUtil.dip2px(mContext, GRID_ITEM_HEIGHT + 10));
                // The listener is attached before the preset check below. setChecked(true)
                // therefore runs it, which applies the checked drawable and colour; adding the
                // city again leaves the set unchanged.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            buttonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.com_checkbox, 0, 0, 0);
                            buttonView.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
                            // Add and remove depend on City equality. A new City equal to a
                            // preselected one therefore toggles that same entry.
                            mSelectedCities.add(city);
                        } else {
                            buttonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.com_checkbox_wei, 0, 0, 0);
                            buttonView.setTextColor(mContext.getResources().getColor(R.color.text_color));
                            mSelectedCities.remove(city);
                        }
                    }
                });
                // Each new checkbox starts unchecked, so its checked state is restored from the
                // set whenever the grid rebuilds it.
                if (mSelectedCities.contains(city)) {
                    checkBox.setChecked(true);
                }
            } else {
                TextView textView = new TextView(mContext);
                view = textView;
                textView.setPadding(0, 5, 0, 5);
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setHeight(DisplayUtil.dip2px(mContext, GRID_ITEM_HEIGHT + 10));
                textView.setTextSize(PROVINCE_GRID_ITEM_TEXT_SIZE);
                textView.setTextColor(mContext.getResources().getColor(R.color.text_color));
                textView.setText(city.getName());
                // A tap sets the previously tapped item back to the normal colour, highlights this
                // one and remembers it. It then leaves only this city in the set.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof TextView) {
                            if (tvSelected != null) {
                                tvSelected.setTextColor(mContext.getResources().getColor(R.color.text_color));
                            }
                            TextView tv = (TextView)v;
                            tv.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
                            tvSelected = tv;
                        }
                        // Clearing first means that after any tap the set holds just this city.
                        // For example, tapping B after A leaves {B}.
                        mSelectedCities.clear();
                        mSelectedCities.add(city);
                    }
                    
                });
                // performClick runs the listener above, so a preselected city is highlighted and
                // becomes tvSelected. It also shrinks the set to this one city.
                if (mSelectedCities.contains(city)) {
                    textView.performClick();
                }
            }
            return view;
        }
    }
    
    /**
     * Backs the province grid for one area code, with provinces ordered by xnum and an empty list
     * if the query fails.
     */
    class ProvinceAdapter extends BaseAdapter {
        private List<Province> mProvinceList = new ArrayList<Province>();
        
        public ProvinceAdapter(int areacode) {
            try {
                mProvinceList = mDbHelper.findAll(
                                Selector.from(Province.class).where("areacode", "=", areacode).orderBy("xnum"));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            final Province province = mProvinceList.get(position);
            view = new TextView(mContext);
            view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            view.setTextSize(PROVINCE_GRID_ITEM_TEXT_SIZE);
            view.setHeight(DisplayUtil.dip2px(mContext, GRID_ITEM_HEIGHT));
            // The starting colour comes from mSelectedProvinces. Labels that already exist are
            // recoloured by refreshUI instead.
            if (mSelectedProvinces.contains(province)) {
                view.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
            } else {
                view.setTextColor(mContext.getResources().getColor(R.color.text_color));
            }
            view.setText(province.getName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    // Clears the selection and passes null, not an empty list, to the callback if
                    // one is set.
                    if ("0".equals(province.getId())) {
                        // 无限制
                        mSelectedCities.clear();
                        if (mCallBack != null) {
                            mCallBack.callback(null);
                        }
                    } else {
                        // Any other province hides the province grids and shows a city grid for
                        // its id. Integer.valueOf throws NumberFormatException if that id is not
                        // numeric.
                        llProvinces.setVisibility(View.GONE);
                        llCities.setVisibility(View.VISIBLE);
                        gvCities.setAdapter(new CityAdapter(Integer.valueOf(province.getId())));
                    }
                }
            });
            // The id tag is how refreshUI finds this label again.
            view.setTag(province.getId());
            return view;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public Object getItem(int position) {
            return mProvinceList.get(position);
        }
        
        @Override
        public int getCount() {
            return mProvinceList.size();
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_provices_or_cities:
            ivMostUsedSelectedFlag.setVisibility(View.GONE);
            ivProvinceSelectedFlag.setVisibility(View.VISIBLE);
            llMostUsed.setVisibility(View.GONE);
            flProvinceAndCities.setVisibility(View.VISIBLE);
            // Selections may have changed while the most-used tab was open, so the province
            // highlights are recomputed.
            refreshUI();
            break;
        case R.id.title_most_used_cities:
            ivProvinceSelectedFlag.setVisibility(View.GONE);
            ivMostUsedSelectedFlag.setVisibility(View.VISIBLE);
            flProvinceAndCities.setVisibility(View.GONE);
            llMostUsed.setVisibility(View.VISIBLE);
            mMostUsedAdapter.notifyDataSetChanged();
            break;
        // Both OK buttons pass a new ArrayList built from the set, so later selections do not
        // change the list the callback received.
        case R.id.most_used_city_selector_ok:
        case R.id.selector_ok:
            if (mCallBack != null) {
                mCallBack.callback(new ArrayList<City>(mSelectedCities));
            }
            break;
        // Goes back from a city grid to the province grids, then recolours them to match the
        // selections just made.
        case R.id.selector_back:
            llProvinces.setVisibility(View.VISIBLE);
            llCities.setVisibility(View.GONE);
            refreshUI();
            break;
        }
    }
    
}
