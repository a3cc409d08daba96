/*
 * Runs the photo workflow for task T1001 end to end under Robolectric, with the test playing the
 * camera and passing each activity result back by hand. It opens the task list and detail screens
 * through helpers from TaskListJobTest and TaskDetailJobTest, then writes a JPEG where the capture
 * intent points. It sends the photo through PictureSendActivity and checks the upload the stub
 * server recorded. It then opens the downloaded image in ImagePagerActivity, uploads a second
 * photo, and checks the count on the detail screen and on the list row. The photo file and the
 * server's recorded calls carry over from step to step, so the steps must run in this order.
 */
package com.bratavik.hyr.driver.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.Constants;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.task.ui.ImagePagerActivity;
import com.bratavik.hyr.driver.task.ui.PictureSendActivity;
import com.bratavik.hyr.driver.task.ui.TaskDetailActivity;
import com.bratavik.hyr.stub.StubApplication;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import static com.bratavik.hyr.driver.task.TaskDetailJobTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class TaskPhotoJobTest {

    @Test
    public void takenPhotoIsSentAndViewed() throws Exception {
        MainActivity main = TaskListJobTest.openTasks();
        TaskDetailActivity detail = TaskDetailJobTest.openDetail(main, "T1001");

        // 拍照：相机把照片写到 EXTRA_OUTPUT 指定的文件
        detail.findViewById(R.id.capture).performClick();
        // Robolectric does not launch a camera; this takes the intent the detail screen tried to
        // start, so the test can stand in for the camera.
        Intent capture = shadowOf(detail).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture must target the file named after the task id inside the app's picture
        // directory.
        File file = new File(Constants.PATH_HYR_PICTURE + "T1001.jpg");
        assertEquals(Uri.fromFile(file), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The test writes the photo itself, so it creates the picture directory first in case it
        // does not exist yet.
        file.getParentFile().mkdirs();
        // The 64×48 size is checked again after the download, where the width must still be 64.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data, as with a camera that wrote to EXTRA_OUTPUT; after this the
        // detail screen is expected to start the send screen.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);

        // 发送照片（附说明）
        Intent send = shadowOf(detail).getNextStartedActivity();
        // Robolectric does not run the started activity, so the test builds it from the same
        // intent.
        PictureSendActivity sender = Robolectric.buildActivity(PictureSendActivity.class, send).setup().get();
        ((EditText) sender.findViewById(R.id.et_picture_info)).setText("装车照片");
        sender.findViewById(R.id.btn_send).performClick();
        // The sender is expected to finish once the upload reply arrives; this waits up to 10000
        // ms for that.
        assertTrue(StubApplication.settle(sender::isFinishing, 10000));
        JsonObject upload = TaskListJobTest.calls("taskUploadImageWithWatermark").get(0);
        assertEquals("T1001", upload.get("task_id").getAsString());
        assertEquals("装车照片", upload.get("info").getAsString());
        // The uploaded image must be exactly the file's bytes, Base64-encoded.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Base64.getDecoder().decode(upload.get("image").getAsString()));
        // The sender's result goes back to the detail screen by hand, because the two activities
        // were built separately.
        shadowOf(detail).receiveResult(send, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
        assertEquals("1", text(detail, R.id.image_count));
        assertEquals(detail.getString(R.string.pic_upload_suc), ShadowToast.getTextOfLatestToast());

        // 查看照片：服务器上的图片地址，下载后显示
        detail.findViewById(R.id.lyphotos).performClick();
        // The viewer starts only after the image list has been fetched, so this waits for an
        // intent to appear.
        assertTrue(StubApplication.settle(() -> shadowOf(detail).peekNextStartedActivity() != null, 10000));
        Intent view = shadowOf(detail).getNextStartedActivity();
        String[] images = view.getStringArrayExtra("images");
        assertEquals(1, images.length);
        // The image path is a loopback URL on the stub server's own port.
        assertTrue(images[0].startsWith("http://127.0.0.1:" + StubApplication.api.port() + "/img/"));
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, view).setup().get();
        ImageView image = (ImageView) pager.findViewById(R.id.iv_image);
        assertTrue(StubApplication.settle(() -> image.getDrawable() instanceof BitmapDrawable, 10000));
        // Width 64 shows that the viewer decoded the very photo that was uploaded.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("装车照片", ((TextView) pager.findViewById(R.id.tv_image_desc)).getText().toString());
        assertEquals("1/1", ((TextView) pager.findViewById(R.id.tv_image_index)).getText().toString());

        // 第二张照片：照片目录已在
        detail.findViewById(R.id.capture).performClick();
        capture = shadowOf(detail).getNextStartedActivity();
        // The second capture reuses the same file name, so the first JPEG is still there and
        // serves as the second photo.
        assertEquals(Uri.fromFile(file), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        send = shadowOf(detail).getNextStartedActivity();
        PictureSendActivity sender2 = Robolectric.buildActivity(PictureSendActivity.class, send).setup().get();
        sender2.findViewById(R.id.btn_send).performClick();
        assertTrue(StubApplication.settle(sender2::isFinishing, 10000));
        // Recorded calls build up over the whole test, so the second upload brings the total to 2.
        assertEquals(2, TaskListJobTest.calls("taskUploadImageWithWatermark").size());
        shadowOf(detail).receiveResult(send, shadowOf(sender2).getResultCode(), shadowOf(sender2).getResultIntent());
        assertEquals("2", text(detail, R.id.image_count));

        // 返回列表：该行的照片数也变成 2
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("2", ((TextView) TaskListJobTest.row(main, "T1001").findViewById(R.id.image_count)).getText().toString());
    }
}
