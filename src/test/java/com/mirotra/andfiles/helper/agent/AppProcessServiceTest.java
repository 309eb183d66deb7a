package com.mirotra.andfiles.helper.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app-process bridge through its entry point. Children run /system/bin/app_process,
 * which this machine lacks, so no child starts here: the request rules are checked, and that a
 * failed start gives its child slot back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProcessServiceTest {

    @Test
    public void onlyHelperMainClassesAreLaunched() throws Exception {
        assertRejected("{\"main\":\"com.example.Evil\"}", "DENIED main class");
        assertRejected("{\"main\":\"com.mirotra.andfilesx.Main\"}", "DENIED main class");
        assertRejected("{\"args\":[]}", "DENIED main class");
    }

    @Test
    public void malformedRequestsAreRefused() throws Exception {
        try {
            AppProcessService.handle("{\"main\":", null);
            fail("bad JSON accepted");
        } catch (AppProcessService.RejectedException e) {
            fail("bad JSON must not pass as a rule rejection: " + e.getMessage());
        } catch (IOException expected) {
        }
        String main = "\"main\":\"com.mirotra.andfiles.helper.StorageMain\"";
        assertRejected("{" + main + ",\"classpath\":\"\"}", "bad classpath");
        assertRejected("{" + main + ",\"classpath\":\"/x.apk\",\"stderr\":\"keep\"}", "bad stderr mode");
        assertRejected("{" + main + ",\"classpath\":\"/x.apk\",\"args\":[\"a\",1]}", "bad args");
        assertRejected("{" + main + ",\"classpath\":\"/x.apk\",\"args\":\"a\"}", "bad args");
    }

    @Test
    public void failedStartsDoNotUseUpTheSixteenChildSlots() throws Exception {
        String request = "{\"main\":\"com.mirotra.andfiles.helper.StorageMain\",\"classpath\":\"/x.apk\","
                + "\"args\":[\"stats\"]}";
        for (int i = 0; i < 17; i++) {
            try {
                AppProcessService.handle(request, null);
                fail("app_process started on a machine without it");
            } catch (AppProcessService.RejectedException e) {
                fail("start " + i + " rejected: " + e.getMessage());
            } catch (IOException expected) {
                // no /system/bin/app_process here
            }
        }
        assertTrue(AppProcessService.childrenSnapshot().isEmpty());
    }

    private static void assertRejected(String json, String reason) throws Exception {
        try {
            AppProcessService.handle(json, null);
            fail("accepted " + json);
        } catch (AppProcessService.RejectedException e) {
            assertEquals(reason, e.getMessage());
        }
    }
}
