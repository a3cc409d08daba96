// Stand-in for the outside SlidingMenu library (com.slidingmenu.lib): the menu layout lies over the
// activity's content and is shown or hidden; no sliding animation or touch gestures.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private View mMenu;
    private int mMode;
    private int mTouchModeAbove;
    private int mShadowWidth;
    private Drawable mShadow;
    private OnOpenListener mOpenListener;
    private OnCloseListener mCloseListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId);
    }

    /** The content strip left visible beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        setPadding(0, 0, getResources().getDimensionPixelSize(resId), 0);
    }

    public void setMenu(int layoutResId) {
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        mMenu.setVisibility(GONE);
        addView(mMenu);
    }

    /** Lays this view (holding the menu) over the activity's content view, so the activity finds the menu's views. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void showMenu() {
        mMenu.setVisibility(VISIBLE);
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
    }

    public void showContent() {
        mMenu.setVisibility(GONE);
        if (mCloseListener != null) {
            mCloseListener.onClose();
        }
    }
}
