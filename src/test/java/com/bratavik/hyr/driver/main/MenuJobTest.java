/*
 * Covers the main screen's side menu and its "more" popup against the stub server: editing the
 * profile, the QR business card, sharing, feedback, help, logging out, and joining a fleet by
 * scanning a card. open signs in and builds a fresh MainActivity into the main field, which text
 * and more then read. called searches the server's recorded calls for one method with a given data
 * value. Results from child activities are handed back to main by hand through receiveResult.
 */
package com.bratavik.hyr.driver.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.driver.JobSupport;
import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.main.ui.HelpActivity;
import com.bratavik.hyr.driver.main.ui.MainActivity;
import com.bratavik.hyr.driver.main.ui.UserEditActivity;
import com.bratavik.hyr.driver.main.zxing.CaptureActivity;
import com.bratavik.hyr.driver.service.push.PushService;
import com.bratavik.hyr.stub.ApiServer;
import com.bratavik.hyr.stub.StubApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// 侧边栏与“更多”菜单里的事：改资料、名片、分享、反馈、帮助、退出登录、扫码加入车队
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class MenuJobTest {

    /**
     * Set by open or directly by a test. JUnit creates a new instance of this class for each test,
     * so the value never carries over between tests.
     */
    private MainActivity main;

    private void open() throws Exception {
        JobSupport.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean called(String method, String key, String value) {
        // Assumes every recorded call of the given method has the key in its data.
        for (ApiServer.Call c : StubApplication.api.calls()) {
            if (c.method().equals(method) && c.data().get(key).getAsString().equals(value)) return true;
        }
        return false;
    }

    @Test
    public void editedProfileShowsInSideMenu() throws Exception {
        open();
        assertEquals("张建国", text(R.id.tv_name));
        main.findViewById(R.id.iv_edit).performClick();
        IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        // The edit screen is started with request code 0.
        assertEquals(0, req.requestCode);
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, req.intent).setup().get();
        ((EditText) edit.findViewById(R.id.et_realname)).setText("李卫东");
        ((EditText) edit.findViewById(R.id.et_carnum)).setText("沪B54321");
        ((EditText) edit.findViewById(R.id.et_weight)).setText("15");
        edit.findViewById(R.id.btn_save).performClick();
        // The edit screen finishing marks the end of the save.
        assertTrue(StubApplication.settle(edit::isFinishing, 10000));
        // Forwards the edit screen's own result code and data as they are, without assuming
        // RESULT_OK.
        shadowOf(main).receiveResult(req.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("李卫东", text(R.id.tv_name));
        assertEquals("沪B54321", text(R.id.tv_company_name));
        // The plate view shows only the first two characters of the plate number: 沪B54321 becomes
        // 沪B, while the company-name view shows the full number.
        assertEquals("沪B", text(R.id.tv_plate));
        // The weight appears as the entered number followed by a space and the unit 吨, so 15
        // becomes "15 吨".
        assertEquals("15 吨", text(R.id.tv_weight));
    }

    @Test
    public void cardShareFeedbackAndHelp() throws Exception {
        open();
        // 名片：对话框里的二维码能扫出自己的 orgcode
        main.findViewById(R.id.layout_capture).performClick();
        ImageView card = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_capture_img);
        Bitmap bm = ((BitmapDrawable) card.getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        // A zero pixel (fully transparent) ORed with -1 becomes 0xFFFFFFFF, which is opaque white.
        // Every other pixel is ORed with 0 and stays as it is.
        for (int i = 0; i < px.length; i++) px[i] |= px[i] == 0 ? -1 : 0; // 透明处是对话框的白底
        // HybridBinarizer turns the luminance into black and white, and QRCodeReader reads the
        // text.
        String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
        // Only the ending is checked: the card's link must end with the signed-in driver's
        // orgcode.
        assertTrue(qr, qr.endsWith("?orgcode=DRV1001"));

        // 分享
        more(0);
        // Sharing asks for confirmation in a dialog before it opens the chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser carries the real ACTION_SEND intent inside EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));

        // 意见反馈
        more(1);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("地图上的城市太少");
        feedback.findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(StubApplication.settle(() -> !feedback.isShowing(), 10000));
        assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        // The stub server records each feedback it receives, and the first one must hold the typed
        // text.
        assertEquals("地图上的城市太少", StubApplication.api.feedbacks().get(0).get("contents").getAsString());

        // 使用帮助
        more(2);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Building the help activity checks that it starts up without an exception.
        Robolectric.buildActivity(HelpActivity.class, help).setup();
    }

    private void more(int item) {
        // Opens the popup again for each pick, then reads the most recent popup window.
        main.findViewById(R.id.main_more).performClick();
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        // The item index is passed as both the position and the id.
        menu.performItemClick(null, item, item);
    }

    @Test
    public void logoutTellsServerAndForgetsUser() throws Exception {
        JobSupport.signIn();
        HyrApplication app = HyrApplication.hyrApplication;
        // 推送服务在运行（设备上 MainActivity 的 startService 会立即创建它；个推 1 秒后才给 clientid）
        Robolectric.buildService(PushService.class).create();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until a push device is registered with the stub server, so the logout has a
        // registration to cancel.
        assertTrue(StubApplication.settle(() -> !StubApplication.api.pushDevices().isEmpty(), 10000));
        main.findViewById(R.id.btn_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(StubApplication.settle(main::isFinishing, 10000));
        // Exactly one logout reached the server, and it was for the signed-in phone.
        assertEquals(Arrays.asList(JobSupport.PHONE), StubApplication.api.loggedOutPhones());
        assertTrue(StubApplication.api.pushDevices().isEmpty());
        // Logging out also stops PushService.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The default "x" would come back only if the key were missing. An empty string shows the
        // saved user was overwritten, not removed.
        assertEquals("", PrefUtils.getStringPreference(app, "hyr_driver", "key_user_json", "x"));
        assertNull(app.getCurrentUser());
    }

    @Test
    public void logoutLeavesMainWhenServerRefusesPushCancel() throws Exception {
        open();
        // 服务端重启后不认这次登录，推送注销回非 0
        int port = StubApplication.api.port();
        StubApplication.api.stop();
        StubApplication.api = new ApiServer(port);
        StubApplication.api.start();
        main.findViewById(R.id.btn_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(StubApplication.settle(main::isFinishing, 10000));
        // Even when the server refuses, the main screen finishes and a toast asks the user to log
        // in.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCardJoinsFleet() throws Exception {
        open();
        main.findViewById(R.id.capture_id).performClick();
        IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        // Scanning is started with request code 93.
        assertEquals(93, req.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, req.intent).setup().get();
        // 相机拍到车队名片：二维码画进 640x480 的 NV21 画面（Y 平面）
        BitMatrix m = new QRCodeWriter().encode("http://driver-card.example/card/driver.html?orgcode=ORG1001",
                BarcodeFormat.QR_CODE, 360, 360);
        // An NV21 frame holds a 640*480 Y plane followed by a half-size interleaved chroma plane:
        // 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 360; y++)
            for (int x = 0; x < 360; x++)
                if (m.get(x, y)) frame[(y + 60) * 640 + x + 140] = 0;
        // Reads the activity's private camera field by reflection so the test can feed a preview
        // frame into it.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
        // The activity decodes the frame and finishes inside the callback, so no wait is needed
        // here.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        String joined = main.getString(R.string.carjointeam);
        assertTrue(StubApplication.settle(() -> joined.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The join request must carry the orgcode taken from the scanned link's query.
        assertTrue(called("hyr.mobile.truckJoinTeam", "follow_orgcode", "ORG1001"));
    }
}
