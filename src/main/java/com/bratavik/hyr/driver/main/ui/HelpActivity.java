/*
 * Shows the app's help page: the title bar's text becomes a back control that closes the screen,
 * its two image buttons are hidden, and a WebView loads a fixed FAQ address. onResume and onPause
 * report the page's start and end to MobclickAgent analytics.
 */
package com.bratavik.hyr.driver.main.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;
import com.umeng.analytics.MobclickAgent;

public class HelpActivity extends Activity {
    private TextView index;
    private ImageButton deviceIcon;

    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton optional;
    private ImageButton more;
    private WebView webView;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // getView must run before initView, because initView uses the titleTv, optional and more
        // fields that getView fills in; reversing the calls would hit null references.
        getView();
        initView();
        String locationCountry = getResources().getConfiguration().locale.getCountry();
        webView = (WebView) findViewById(R.id.help_info);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        WebViewClient wvc = new WebViewClient();
        wvc.shouldOverrideUrlLoading(webView, "http://help.example/faq.html");
        // With a WebViewClient set, links tapped on the page open inside this WebView instead of
        // being handed to an external browser.
        webView.setWebViewClient(wvc);
        webView.loadUrl("http://help.example/faq.html");
    }

    public void getView() {
        titleLayout = (RelativeLayout) findViewById(R.id.activity_help_title_layout);
        // The title view is looked up inside the title layout, and its tap listener in initView
        // finishes the activity, so it also works as the back button.
        titleTv = (TextView) titleLayout.findViewById(R.id.tv_back);
        titleTv.setText("使用帮助");
        optional = (ImageButton) titleLayout.findViewById(R.id.iv_optional);
        more = (ImageButton) titleLayout.findViewById(R.id.iv_more);
    }

    public void initView() {
        titleTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        optional.setVisibility(View.INVISIBLE);
        more.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("HelpActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("HelpActivity");
        MobclickAgent.onPause(this);
    }
}
