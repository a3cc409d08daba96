/*
 * Scans a QR code through the camera preview and returns its orgcode to the caller. The camera
 * lives from onResume to onPause, while the preview surface comes and goes through SurfaceHolder
 * callbacks. The preview starts from whichever of onResume or surfaceCreated finds the other
 * already done. Frames arrive on the main thread, where Camera.open ran, and the first successful
 * decode detaches the callback and finishes with RESULT_OK.
 */
package com.bratavik.hyr.driver.main.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.utils.ToastUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/**
 * 扫描司机名片二维码，返回其中的orgcode（extra "result"）
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Null while paused or when opening failed.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * One reader for all frames, reset after each attempt.
     */
    private MultiFormatReader mReader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.sv_capture)).getHolder().addCallback(this);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // open throws RuntimeException if the camera is busy or not permitted, and returns
            // null when there is no back-facing camera; both cases end at the null check.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (mCamera == null) {
            ToastUtils.show(this, "无法打开相机");
            finish();
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // Rotates only the on-screen preview for portrait; the frame bytes passed to
        // onPreviewFrame keep the sensor orientation.
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewCallback(this);
        if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Clearing the callback before release keeps frames from reaching onPreviewFrame with
            // a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    // 每一帧预览画面(NV21)都尝试解码
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        Result result;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            // Runs on success and failure alike, so no reader state carries into the next frame; a
            // frame without a readable code just returns.
            mReader.reset();
        }
        // Stops further frames so only one result is set.
        camera.setPreviewCallback(null);
        // 名片二维码为 .../card/driver.html?orgcode=xxx
        String text = result.getText();
        int index = text.indexOf("orgcode=");
        if (index >= 0) {
            // 8 is the length of "orgcode=": text ending "?orgcode=A1&x=2" yields A1, and text
            // without the marker is returned whole.
            text = text.substring(index + 8).split("&")[0];
        }
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }
}
