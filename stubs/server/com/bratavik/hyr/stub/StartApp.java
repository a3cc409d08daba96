// Start command: runs the app (Robolectric) against the stand-ins for the backend server (ApiServer) and the GPS server (GpsServer).
// Left out of the normal test run by the pom; run it with:  mvn test -Dtest=StartApp
package com.bratavik.hyr.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratavik.hyr.driver.common.utils.PrefUtils;
import com.bratavik.hyr.driver.main.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.bratavik.hyr.stub.StubApplication.settle;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        boolean synced = settle(() -> PrefUtils.getIntPreference(app, "hyr_driver", "key_sys_dict_sync", -1) == 1
                && PrefUtils.getIntPreference(app, "hyr_driver", "key_sys_city_sync", -1) == 1, 10000);
        System.out.println("backend " + StubApplication.api.url() + ", gps 127.0.0.1:" + StubApplication.gps.port()
                + ", dictionary and city sync " + (synced ? "done" : "NOT done"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(cls, next).setup().get();
        settle(() -> false, 2000);

        View root = screen.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        texts(root, text);
        System.out.println(cls.getSimpleName() + " shows:\n" + text);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // into the build dir: target/ unless -DbuildDir is given
        File png = new File(System.getProperty("buildDir", "target"), "start-" + cls.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (s != null && s.length() > 0) out.append("  ").append(s).append('\n');
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
