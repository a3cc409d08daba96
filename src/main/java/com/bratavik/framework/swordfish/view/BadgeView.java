/*
 * Adds a hidden text badge over a target view by reparenting. The constructor puts a FrameLayout
 * in the target's place, puts the target back inside it so it fills the frame, and adds the badge
 * on top. The setters edit one shared layout-params object and reapply it.
 */
package com.bratavik.framework.swordfish.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 叠在目标 View 上的计数徽标: 目标在其父布局中被包进一个 FrameLayout, 徽标加在同一个 FrameLayout 里, 初始隐藏。
 */
public class BadgeView extends TextView {
    /** 位置 1 左上, 2 右上, 3 左下, 4 右下, 5 居中 */
    private static final int[] GRAVITY = {Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
            Gravity.LEFT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM, Gravity.CENTER};

    /**
     * Starts at GRAVITY[1], which is top right.
     */
    private final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, GRAVITY[1]);

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setVisibility(GONE);
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        FrameLayout frame = new FrameLayout(context);
        // The target must leave its parent before it can join the frame, because a view has only
        // one parent. Reusing its index and layout params puts the frame in the target's old slot.
        parent.removeViewAt(index);
        parent.addView(frame, index, target.getLayoutParams());
        frame.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, params);
    }

    public void setBadgePosition(int position) {
        // Positions 1 to 5 map to array indexes 0 to 4, and any other value throws
        // ArrayIndexOutOfBoundsException.
        params.gravity = GRAVITY[position - 1];
        setLayoutParams(params);
    }

    /** 与目标边缘的距离 (px) */
    public void setBadgeMargin(int margin) {
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
