/*
 * Checks that TextUtils appends text to a file on external storage and reads it back. External
 * storage is first marked as mounted through Robolectric.
 */
package com.bratavik.framework.swordfish.util;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextUtilsTest {

    @Test
    public void writeAppendsToTheTxtFileItReads() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TextUtils text = new TextUtils();
        text.writeSDText("run", "a", RuntimeEnvironment.getApplication());
        text.writeSDText("run", "b", RuntimeEnvironment.getApplication());
        // Each write appends a comma line and then the text line to run.txt. writeSDText takes the
        // name without .txt, and readSDText takes it with .txt.
        assertEquals(",\na\n,\nb\n", text.readSDText(RuntimeEnvironment.getApplication(), "run.txt"));
    }
}
