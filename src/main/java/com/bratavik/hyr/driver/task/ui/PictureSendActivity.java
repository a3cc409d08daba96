/*
 * Lets the driver send the photo taken for a task with an optional note. The file path comes from
 * the task id. onCreate shows a downsampled preview, and the send button reads the whole file,
 * Base64-encodes it, and posts it with the task id and note. On success it returns RESULT_OK with
 * a boolean "result" extra.
 */
package com.bratavik.hyr.driver.task.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bratavik.framework.swordfish.network.http.Response;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Constants;
import com.bratavik.hyr.driver.common.Urls;
import com.bratavik.hyr.driver.common.utils.RequestUtils;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.bratavik.hyr.driver.widget.ProDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传任务照片（刚拍的 PATH_HYR_PICTURE + task_id + ".jpg"），可附说明
 */
public class PictureSendActivity extends Activity implements View.OnClickListener {

    private Context mContext;
    private String mTaskId;
    private String mPath;
    private EditText mEtInfo;
    private ProDialog mProDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_send);
        mContext = this;
        mTaskId = getIntent().getStringExtra("task_id");
        // For example task id "42" gives PATH_HYR_PICTURE + "42.jpg".
        mPath = Constants.PATH_HYR_PICTURE + mTaskId + ".jpg";
        mProDialog = new ProDialog(mContext, "正在上传照片...");
        mEtInfo = (EditText) findViewById(R.id.et_picture_info);
        // 预览图缩小到约800像素宽
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the dimensions; if the file is missing or unreadable, outWidth is -1 and the
        // final decode yields an empty preview.
        BitmapFactory.decodeFile(mPath, options);
        options.inJustDecodeBounds = false;
        // For example a 3264-pixel-wide photo gives 3264/800 = 4, so the preview decodes at 816
        // pixels.
        options.inSampleSize = Math.max(1, options.outWidth / 800);
        ((ImageView) findViewById(R.id.iv_picture)).setImageBitmap(BitmapFactory.decodeFile(mPath, options));
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        try {
            // The file is read again on every send. NO_WRAP keeps the Base64 text on one line
            // inside the form field.
            params.put("image", Base64.encodeToString(readFile(mPath), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(mContext, "照片不存在");
            return;
        }
        params.put("task_id", mTaskId);
        // The note is optional and is sent as an empty string when left blank.
        params.put("info", mEtInfo.getText().toString().trim());
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mProDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 0) {
                        ToastUtils.show(mContext, "上传成功");
                        // The caller receives both RESULT_OK and a "result" extra set to true.
                        setResult(RESULT_OK, new Intent().putExtra("result", true));
                        finish();
                    } else {
                        ToastUtils.show(mContext, json.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(mContext, R.string.pic_upload_failed);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProDialog.dismiss();
                ToastUtils.show(mContext, R.string.error_net_failed);
                error.printStackTrace();
            }
        };
        mProDialog.show();
        RequestUtils.createRequest(mContext, Urls.getMopHostUrl(), Urls.METHOD_TASK_IMAGE_UPLOAD, false, params, true,
                listener, errorListener);
    }

    /**
     * Loads the entire file into memory in 8 KB chunks and returns the bytes; read errors
     * propagate to the caller.
     */
    private static byte[] readFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
