/*
 * Full-screen pager over image URLs passed in the intent, with a "position/total" label and a
 * per-image description. The adapter inflates one page per URL, and each page starts its own
 * background thread that downloads the bytes, decodes them scaled to the screen width, and sets
 * the bitmap on the UI thread. Page changes update the two labels.
 */
package com.bratavik.hyr.driver.task.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.widget.gallery.HackyViewPager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 任务照片浏览：左右滑动，显示照片说明和位置（1/3）
 */
public class ImagePagerActivity extends Activity {

    private String[] mImages;
    private String[] mDescriptions;
    private TextView mTvDesc;
    private TextView mTvIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        // Both extras must be present, because their lengths are read directly; the descriptions
        // array may be shorter than the images array.
        mImages = getIntent().getStringArrayExtra("images");
        mDescriptions = getIntent().getStringArrayExtra("descriptions");
        mTvDesc = (TextView) findViewById(R.id.tv_image_desc);
        mTvIndex = (TextView) findViewById(R.id.tv_image_index);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        HackyViewPager pager = (HackyViewPager) findViewById(R.id.vp_image_pager);
        pager.setAdapter(new ImageAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        // Called by hand because the first page gets no selection callback.
        showPosition(0);
    }

    private void showPosition(int position) {
        // For example position 0 with three images shows "1/3".
        mTvIndex.setText((position + 1) + "/" + mImages.length);
        // With three images and two descriptions, the third page shows an empty description.
        mTvDesc.setText(position < mDescriptions.length ? mDescriptions[position] : "");
    }

    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.item_image_pager, container,
                    false);
            // Nothing here keeps the bitmap, so a page re-created after destroyItem downloads its
            // image again.
            loadImage(mImages[position], (ImageView) view.findViewById(R.id.iv_image), view.findViewById(R.id.pb_image));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    // 后台线程下载图片，按屏幕宽度缩小后显示
    private void loadImage(final String url, final ImageView imageView, final View progress) {
        // Read on the UI thread before the worker starts, so the thread only uses the captured
        // value.
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    // The whole body is buffered so the same bytes can be decoded twice, first for
                    // size and then for pixels.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        InputStream in = conn.getInputStream();
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        in.close();
                    } finally {
                        conn.disconnect();
                    }
                    byte[] data = out.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This pass only fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inJustDecodeBounds = false;
                    // For example a 3000-pixel-wide image on a 1080-pixel screen gives 3000/1080 =
                    // 2, so it decodes at 1500 pixels. A narrower image gives 0, which is raised
                    // to 1.
                    options.inSampleSize = Math.max(1, options.outWidth / screenWidth);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                // View changes must happen on the UI thread, not on this worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        imageView.setImageBitmap(result);
                    }
                });
            }
        }.start();
    }
}
