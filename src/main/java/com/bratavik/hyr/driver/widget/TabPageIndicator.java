/*
 * Draws one equal-width tab per ViewPager page inside a horizontal scroller, titles each tab from
 * the adapter's page titles, and keeps the selected title's colour in step with the pager.
 * setViewPager must be called after the pager has its adapter. It rebuilds all tabs and registers
 * this view as the pager's page listener, then passes each pager event on to the listener set
 * through setOnPageChangeListener. A tap on a tab switches the pager, and a tap on the tab already
 * shown is also reported to the reference listener. Each tab's dot view is collected so callers
 * can show or hide it through getImages.
 */
package com.bratavik.hyr.driver.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页的Tab指示器：每页一个Tab（标题取自适配器），每个Tab带一个默认隐藏的新消息小红点
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * 再次点击当前Tab时回调（用于刷新当前页）
     */
    public interface OnReferenceListener {
        void onReference(int position);
    }

    /**
     * Tab上的小红点（图见 item_tab）
     */
    public static class ImageV extends ImageView {
        public ImageV(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    private LinearLayout mTabLayout;
    /**
     * Holds each tab's dot at the same index as its page, and is refilled by every setViewPager
     * call.
     */
    private List<ImageV> mImages = new ArrayList<ImageV>();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnReferenceListener mReferenceListener;

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            // The check runs before setCurrentItem changes the page, so only a tap on the page
            // already shown counts as a refresh request.
            if (mViewPager.getCurrentItem() == index && mReferenceListener != null) {
                mReferenceListener.onReference(index);
            }
            mViewPager.setCurrentItem(index);
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to the scroller's width, so the weight-1 tabs share the full width
        // when they fit.
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // Replaces any page listener already on the pager, so callers that need pager events must
        // register through this view.
        view.setOnPageChangeListener(this);
        // Cleared first so that a second call does not append new tabs after the old ones.
        mTabLayout.removeAllViews();
        mImages.clear();
        PagerAdapter adapter = view.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = inflater.inflate(R.layout.item_tab, mTabLayout, false);
            ((TextView) tab.findViewById(R.id.tv_tab_title)).setText(adapter.getPageTitle(i));
            mImages.add((ImageV) tab.findViewById(R.id.iv_tab_dot));
            tab.setTag(i);
            tab.setOnClickListener(mTabClickListener);
            // A width of 0 with weight 1 gives each tab an equal share: with 4 pages, each tab
            // gets a quarter of the row.
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Colours the titles for the page already shown, since onPageSelected fires only on later
        // changes.
        setCurrentItem(view.getCurrentItem());
    }

    private void setCurrentItem(int item) {
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            TextView title = (TextView) mTabLayout.getChildAt(i).findViewById(R.id.tv_tab_title);
            // Every title is recoloured, so the previously selected one returns to the normal
            // colour.
            title.setTextColor(getResources().getColor(i == item ? R.color.text_color_pressed : R.color.text_color));
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setOnReferenceListener(OnReferenceListener listener) {
        mReferenceListener = listener;
    }

    public List<ImageV> getImages() {
        return mImages;
    }

    public LinearLayout getmTabLayout() {
        return mTabLayout;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
