/*
 * Robolectric tests of the crash handler that the application's start installs. A real throwable
 * shows a toast, writes one log holding version details and the stack trace, and kills the
 * process. A null throwable is passed to the handler that was the default before, with no toast or
 * kill.
 */
package com.valsatec.ledmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.storage.AppEnv;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashShowsToastWritesLogAndEndsProcess() throws Exception {
        TycApplication app = (TycApplication) RuntimeEnvironment.getApplication();
        // At this point the default handler is the one the application's onCreate registered.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Called directly on the test thread, so ShadowProcess records the kill instead of ending
        // the test JVM.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        assertEquals("很抱歉,程序出现异常,即将退出.", ShadowToast.getTextOfLatestToast());
        // Exactly one log is expected, so the crash folder has to start empty in this test.
        File[] logs = app.getExternalFilesDir(AppEnv.crashLogDir).listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("crash-[-\\d]+\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The log's versionName has no "v" prefix, unlike versionLabel.
        assertTrue(log.contains("versionName=1.2.0"));
        assertTrue(log.contains("versionCode=12"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void nullThrowableGoesToPreviousHandler() {
        Throwable[] seen = {new Throwable()};
        // Setting a recording handler and then running onCreate again makes it the previous
        // handler the crash handler hands over to. The array starts non-null, so null afterwards
        // proves the call happened.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> seen[0] = throwable);
        RuntimeEnvironment.getApplication().onCreate();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), null);

        assertEquals(null, seen[0]);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
