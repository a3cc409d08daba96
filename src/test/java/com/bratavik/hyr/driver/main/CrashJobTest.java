/*
 * Checks the application's crash handling: an exception thrown on a worker thread must be written
 * as one file in the external "crash" directory and then handed on to the default handler that
 * existed before the application was created. The class setup installs a recording handler before
 * any application object is built, so the application finds it as the previous handler. The class
 * teardown puts the JVM's original handler back.
 */
package com.bratavik.hyr.driver.main;

import com.bratavik.hyr.driver.HyrApplication;
import com.bratavik.hyr.stub.StubApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// 未捕获的异常写进崩溃日志，再交给应用启动前的处理器
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApplication.class)
public class CrashJobTest {

    private static Thread.UncaughtExceptionHandler before;
    /**
     * Set by the recording handler, and compared by identity with the thrown exception.
     */
    private static Throwable passedOn;

    // 在应用(每个测试前创建)装上自己的处理器之前，先放一个记录用的处理器
    @BeforeClass
    public static void installPrevious() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // This must run in @BeforeClass because the application is created before each test and
        // chains to whatever default handler it finds at that moment.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn = e);
    }

    @AfterClass
    public static void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void crashIsLoggedAndPassedOn() throws Exception {
        RuntimeException boom = new IllegalStateException("运单同步失败 boom");
        Thread t = new Thread(() -> {
            throw boom;
        }, "sync-worker");
        t.start();
        // The uncaught-exception handler runs on the dying thread itself, so once join returns the
        // handling is finished and no polling is needed.
        t.join();
        assertSame(boom, passedOn);
        File dir = HyrApplication.hyrApplication.getExternalFilesDir("crash");
        File[] logs = dir.listFiles();
        // Exactly one log file is expected, so the crash directory must start empty for this test.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The log must hold the thread name, the exception class with its message, and a stack
        // frame from this test class.
        assertTrue(log, log.contains("thread sync-worker") && log.contains("IllegalStateException: 运单同步失败 boom")
                && log.contains("CrashJobTest"));
    }
}
