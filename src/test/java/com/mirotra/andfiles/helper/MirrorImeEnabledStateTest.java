package com.mirotra.andfiles.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IME-managed sessions make the mirror input method the user's default and give the previous one
 * back: the shell is a script that records each command and keeps the default input method in a
 * file (`ime set` writes it, `settings get` reads it).
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorImeEnabledStateTest {
    private static final String MIRROR_IME = "com.mirotra.andfiles.helper/.MirrorInputMethodService";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File commands;
    private File defaultIme;
    private String savedDir;
    private String savedShell;

    @Before
    public void setUp() throws Exception {
        savedDir = MirrorCleanupWatchdogMain.heartbeatDir;
        savedShell = MirrorCleanupWatchdogMain.shell;
        commands = new File(tmp.getRoot(), "commands.txt");
        defaultIme = new File(tmp.getRoot(), "default.txt");
        Files.write(defaultIme.toPath(), "com.example/.Keys\n".getBytes(StandardCharsets.UTF_8));
        File shell = new File(tmp.getRoot(), "sh");
        Files.write(shell.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$2\" >> '" + commands + "'\n"
                + "case \"$2\" in\n"
                + "  *'get secure default_input_method'*) cat '" + defaultIme + "' ;;\n"
                // The first try to give the previous input method back fails, as a busy shell can.
                + "  \"ime set --user 0 'com.example/.Keys'\") [ -e '" + defaultIme + ".once' ] || { : > '" + defaultIme
                + ".once'; exit 1; }; echo com.example/.Keys > '" + defaultIme + "' ;;\n"
                + "  'ime set '*) eval \"set -- $2\"; for a; do last=$a; done; echo \"$last\" > '" + defaultIme + "' ;;\n"
                + "  *'get secure enabled_input_methods'*) echo 'com.example/.Keys' ;;\n"
                + "esac\n").getBytes(StandardCharsets.UTF_8));
        shell.setExecutable(true);
        MirrorCleanupWatchdogMain.heartbeatDir = tmp.newFolder("AndroMeldlock").getPath();
        MirrorCleanupWatchdogMain.shell = shell.getPath();
    }

    @After
    public void tearDown() {
        MirrorCleanupWatchdogMain.heartbeatDir = savedDir;
        MirrorCleanupWatchdogMain.shell = savedShell;
    }

    private MirrorServerMainTest.InProcessChild start(String token) throws Exception {
        MirrorServerMainTest.InProcessChild child = new MirrorServerMainTest.InProcessChild(new String[] {"240",
                "1000000", "0", "mirror-source", token, "none", "0", "false", "true", "false", "mirror", "60",
                "1000000", "local-pcm"});
        child.getInputStream().readNBytes(17);
        return child;
    }

    /** The default input method once the given number of sessions have selected the mirror one. */
    private String defaultIme(int selections) throws Exception {
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            if (commands.exists() && Files.readAllLines(commands.toPath()).stream()
                    .filter(("ime set --user 0 '" + MIRROR_IME + "'")::equals).count() >= selections) break;
        }
        return new String(Files.readAllBytes(defaultIme.toPath()), StandardCharsets.UTF_8).trim();
    }

    /**
     * The session enables and selects the mirror input method and keeps the previous default in the
     * user's state file; at stop the previous default comes back, also when the first try fails,
     * the mirror input method is disabled and the state file is gone.
     */
    @Test
    public void anImeManagedSessionRestoresTheUsersInputMethodAtStop() throws Exception {
        MirrorServerMainTest.InProcessChild session = start("ime-a");
        assertEquals(MIRROR_IME, defaultIme(1));
        File state = new File(tmp.getRoot(), "anddrive-mirror-ime-state-user-0.json");
        JSONObject held = new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
        assertEquals("[\"ime-a\"] [\"ime-a\"] com.example/.Keys", held.get("activeSessionTokens") + " "
                + held.get("enabledSessionTokens") + " " + held.get("originalInputMethodId"));
        assertTrue(Files.readAllLines(commands.toPath()).contains("ime enable --user 0 '" + MIRROR_IME + "'"));

        session.getOutputStream().write(11);
        session.getOutputStream().flush();
        assertTrue(session.waitFor(20, TimeUnit.SECONDS));
        assertEquals("com.example/.Keys", defaultIme(1));
        assertTrue(Files.readAllLines(commands.toPath()).contains("ime disable '" + MIRROR_IME + "'"));
        assertFalse(state.exists());
    }
}
