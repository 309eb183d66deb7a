package com.mirotra.andfiles.helper.activation;

/**
 * Builds the activation shell script that is run through Shizuku.
 *
 * <p>The script grants {@code WRITE_SECURE_SETTINGS} to the helper, then
 * launches the on-device agent as a detached daemon and confirms it is running.</p>
 */
public final class ActivationCommandBuilder {
    public static final String PACKAGE_NAME = "com.mirotra.andfiles.helper";

    /** Stable marker: the script ran end to end and the agent is up. */
    public static final String SUCCESS_MARKER = "dravetix-activation success";
    /**
     * Stable prefix on a deliberate abort. Every abort carries a reason after
     * the marker.
     */
    public static final String FAILURE_MARKER = "dravetix-activation failed";

    private static final String AGENT_DIR = "/data/local/tmp/DraveTixAgent";
    private static final String AGENT_NICE_NAME =
            "com.mirotra.andfiles.helper:device_agent";
    private static final String AGENT_MAIN =
            "com.mirotra.andfiles.helper.DeviceAgentMain";
    /**
     * Each stale-exit or confirm attempt sleeps about one second, which gives roughly a 5 second
     * and a 10 second bound.
     */
    private static final int STALE_EXIT_ATTEMPTS = 5;
    private static final int AGENT_CONFIRM_ATTEMPTS = 10;

    private ActivationCommandBuilder() {
    }

    public static String build() {
        StringBuilder script = new StringBuilder()
                .append("export PATH=/system/bin:/system/xbin:/vendor/bin:/product/bin:$PATH;\n")
                .append("echo \"DraveTix activation script\";\n")
                .append("echo \"Grants WRITE_SECURE_SETTINGS to DraveTix so it can start the on-device agent\";\n")
                .append("echo \"and re-enable wireless debugging after a reboot. It launches nothing else.\";\n")
                .append("echo \"Questions: support@helpdesk.example\";\n")
                .append(failWithReason())
                // A normal app cannot grant this permission to itself.
                .append("GRANT_OUT=$(pm grant ")
                .append(PACKAGE_NAME)
                .append(" android.permission.WRITE_SECURE_SETTINGS 2>&1);\n")
                .append("if [ $? -ne 0 ]; then fail \"could not grant WRITE_SECURE_SETTINGS: $GRANT_OUT\"; fi;\n")
                .append("HELPER_APK=$(pm path ").append(PACKAGE_NAME).append(" | sed -n 's/^package://p' | head -n 1);\n")
                .append("if [ -z \"$HELPER_APK\" ]; then fail \"could not resolve helper apk path\"; fi;\n")
                .append(agentLaunchSnippet())
                .append(agentConfirmSnippet())
                .append("echo \"").append(SUCCESS_MARKER).append("\";\n");
        return script.toString();
    }

    private static String failWithReason() {
        // Defined first so every later step can abort with FAILURE_MARKER and exit status 1.
        return "fail() { echo \"" + FAILURE_MARKER + ": $1\"; exit 1; };\n";
    }

    /**
     * Terminates any agent instance that is still running and waits a bounded
     * time for it to exit, then launches a new agent detached from this shell.
     */
    private static String agentLaunchSnippet() {
        // SIGTERM goes to every stale agent. The loop then keeps only the pids that kill -0 still
        // reports alive. If they remain after STALE_EXIT_ATTEMPTS rounds, the script aborts rather
        // than starting a second agent with the same nice name.
        return "STALE=$(pidof " + AGENT_NICE_NAME + " 2>/dev/null || true);\n"
                + "for PID in $STALE; do kill -TERM \"$PID\" 2>/dev/null || true; done;\n"
                + "ATTEMPT=0;\n"
                + "while [ -n \"$STALE\" ]; do\n"
                + "  ALIVE=\"\";\n"
                + "  for PID in $STALE; do\n"
                + "    if kill -0 \"$PID\" 2>/dev/null; then ALIVE=\"$ALIVE $PID\"; fi;\n"
                + "  done;\n"
                + "  STALE=\"$ALIVE\";\n"
                + "  if [ -z \"$STALE\" ]; then break; fi;\n"
                + "  ATTEMPT=$((ATTEMPT + 1));\n"
                + "  if [ \"$ATTEMPT\" -ge " + STALE_EXIT_ATTEMPTS + " ]; then fail \"stale device agent did not exit\"; fi;\n"
                + "  sleep 1 2>/dev/null || true;\n"
                + "done;\n"
                + "mkdir -p " + AGENT_DIR + " 2>/dev/null || true;\n"
                + "chmod 700 " + AGENT_DIR + " 2>/dev/null || true;\n"
                // The agent's output goes to its own log file, keeping it off the
                // activation pipe.
                + "AGENT_LOG=" + AGENT_DIR + "/agent-stderr.log;\n"
                + "if command -v setsid >/dev/null 2>&1; then\n"
                // setsid gives the agent its own session so it is not hung up
                // together with this shell.
                + "  ( trap '' HUP; export CLASSPATH=\"$HELPER_APK\";\n"
                + "    exec setsid /system/bin/app_process / --nice-name=" + AGENT_NICE_NAME
                + " " + AGENT_MAIN + ";\n"
                + "  ) </dev/null >>\"$AGENT_LOG\" 2>&1 &\n"
                + "else\n"
                + "  echo \"warning: setsid unavailable, agent launched without session detach\";\n"
                + "  ( trap '' HUP; export CLASSPATH=\"$HELPER_APK\";\n"
                + "    exec /system/bin/app_process / --nice-name=" + AGENT_NICE_NAME
                + " " + AGENT_MAIN + ";\n"
                + "  ) </dev/null >>\"$AGENT_LOG\" 2>&1 &\n"
                + "fi;\n";
    }

    /**
     * The launch is asynchronous, so confirm the agent process exists with a
     * bounded poll before reporting success.
     */
    private static String agentConfirmSnippet() {
        // Polls pidof once a second for up to AGENT_CONFIRM_ATTEMPTS tries. This only shows that a
        // process with that name exists, not that it has started up fully.
        return "AGENT_UP=0;\n"
                + "ATTEMPT=0;\n"
                + "while [ \"$ATTEMPT\" -lt " + AGENT_CONFIRM_ATTEMPTS + " ]; do\n"
                + "  if [ -n \"$(pidof " + AGENT_NICE_NAME + " 2>/dev/null || true)\" ]; then\n"
                + "    AGENT_UP=1; break;\n"
                + "  fi;\n"
                + "  ATTEMPT=$((ATTEMPT + 1));\n"
                + "  sleep 1 2>/dev/null || true;\n"
                + "done;\n"
                + "if [ \"$AGENT_UP\" -ne 1 ]; then fail \"device agent did not come up\"; fi;\n";
    }
}
