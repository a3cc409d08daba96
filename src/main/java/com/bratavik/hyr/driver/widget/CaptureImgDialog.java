/*
 * Builds a title-less dialog that shows one bitmap and closes on an outside tap. Each create call
 * makes a new Dialog that the caller must show; the stored context should be an Activity, since
 * showing a dialog needs a window token.
 */
package com.bratavik.hyr.driver.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Window;
import android.widget.ImageView;

import com.bratavik.hyr.driver.R;

/**
 * 显示自己的二维码名片
 */
public class CaptureImgDialog {

    private Context mContext;

    public CaptureImgDialog(Context context) {
        mContext = context;
    }

    public Dialog create(Bitmap bitmap) {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_capture_img);
        ((ImageView) dialog.findViewById(R.id.iv_capture_img)).setImageBitmap(bitmap);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
