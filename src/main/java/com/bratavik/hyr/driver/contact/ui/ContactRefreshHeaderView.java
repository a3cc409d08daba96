/*
 * A RelativeLayout that inflates the recommend-reason header layout into itself and lets callers
 * replace that header's text.
 */
package com.bratavik.hyr.driver.contact.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;

public class ContactRefreshHeaderView extends RelativeLayout{
	
	private static final String TAG = "ContactRefreshHeaderView";
	private Context context;
	private TextView textView;
	
	public ContactRefreshHeaderView(Context context) {
		super(context);
		this.context = context;
		// Inflated with no parent, so the root's XML layout attributes are not applied; addView
		// then gives it this layout's default params.
		View view = LayoutInflater.from(this.context).inflate(R.layout.contact_recommend_refresh_headerview, null);
		addView(view);
		textView = (TextView) view.findViewById(R.id.tv_recommend_reason);
	}

	/**
	 * textView is looked up once in the constructor, so this only swaps its text.
	 */
	public void setTextView(String text) {
		this.textView.setText(text);
	}
}
