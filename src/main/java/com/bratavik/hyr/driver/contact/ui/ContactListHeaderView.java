/*
 * Header view that inflates contact_list_header_view into itself; it has only the Context
 * constructor, so it must be created in code, not declared in a layout XML.
 */
package com.bratavik.hyr.driver.contact.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.bratavik.hyr.driver.R;

/**
 * 人脉列表头部：有推荐人脉时显示，点击进入推荐列表
 */
public class ContactListHeaderView extends RelativeLayout {

    public ContactListHeaderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.contact_list_header_view, this);
    }
}
