package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.mirror.LoggingExceptionHandler;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndDriveHelperApplicationTest {
    @Test
    public void startsFromManifestAndInstallsCrashHandlerThatChains() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndDriveHelperApplication);
        assertNotNull(app.getBaseContext());
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof LoggingExceptionHandler);
        LoggingExceptionHandler handler = (LoggingExceptionHandler) installed;
        assertEquals("AndDriveHelperCrash", handler.tag);

        AtomicReference<Throwable> seen = new AtomicReference<>();
        LoggingExceptionHandler chained = new LoggingExceptionHandler(handler.tag, handler.prefix, (t, e) -> seen.set(e));
        RuntimeException crash = new RuntimeException("boom");
        chained.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, seen.get());
    }
}
