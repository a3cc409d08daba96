/*
 * Shows a list of strings in a 150dp-wide drop-down popup under an anchor view. Items are appended
 * to the ArrayAdapter behind the ListView, so they appear in the order added. Clicks go to the
 * listener set on the ListView, which must call dismiss itself if the menu should close.
 */
package com.bratavik.hyr.driver.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bratavik.hyr.driver.R;

/**
 * 下拉菜单
 */
public class PopMenu {

    private ArrayAdapter<String> mAdapter;
    private ListView mListView;
    private PopupWindow mPopupWindow;

    public PopMenu(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_menu, null);
        mListView = (ListView) view.findViewById(R.id.lv_pop_menu);
        mAdapter = new ArrayAdapter<String>(context, R.layout.item_pop_menu);
        mListView.setAdapter(mAdapter);
        // Converts 150dp to pixels by screen density: at density 2.0 the popup is 300 px wide,
        // while its height wraps the list.
        int width = (int) (150 * context.getResources().getDisplayMetrics().density);
        mPopupWindow = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 点击外部消失
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mPopupWindow.setOutsideTouchable(true);
        // Being focusable, the popup also receives key events, so the back key closes it.
        mPopupWindow.setFocusable(true);
    }

    public void addItem(String item) {
        mAdapter.add(item);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void showAsDropDown(View anchor) {
        mPopupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
