/*
 * Implements several callback interfaces whose methods read the same two fields. writeToParcel,
 * nextId and writeTo each emit userId or a value derived from it. setEnabled toggles the file save
 * activity. accept bridges a data channel to a loopback port. run clears a mirror input method
 * left enabled or default, hands the default to another input method and re-checks the setting
 * after each step.
 */
package app.mirror;

/**
 * Callback whose behaviour is selected by {@code kind}; {@link #run()} reconciles a mirror
 * input method that was left enabled or default for {@code userId}.
 */
public final class ImeReconciler implements
        HangupTask, Switchable,
        ParcelWriter, Writable,
        app.rtc.IdSource, agent.admin.RequestFilter {

    /**
     * Selects behaviour in setEnabled, where kind 2 differs from the rest; the other switches
     * write the same value for every kind.
     */
    public final int kind;
    /**
     * Used as the Android user for shell commands, and in accept as the loopback port number.
     */
    public final int userId;

    public ImeReconciler(int userId, int switchKind) {
        this.kind = switchKind;
        this.userId = userId;
    }

    @Override
    public void writeToParcel(android.os.Parcel out) {
        int userId = this.userId;
        // Every kind writes the single int userId.
        switch (kind) {
            case 3:
                out.writeInt(userId);
                return;
            default:
                out.writeInt(userId);
                return;
        }
    }

    @Override
    public int nextId() {
        // Returns userId unchanged, so repeated calls give the same value.
        return userId;
    }

    @Override
    public void writeTo(java.io.DataOutputStream out) throws java.io.IOException {
        switch (kind) {
            case 8:
                // Every kind writes one byte, normalizeStatus(userId).
                out.writeByte(com.mirotra.andfiles.helper.MirrorDragOutSession.normalizeStatus(userId));
                return;
            default:
                out.writeByte(com.mirotra.andfiles.helper.MirrorDragOutSession.normalizeStatus(userId));
                return;
        }
    }

    @Override
    public Object run() throws java.io.IOException, org.json.JSONException {
            int userId = this.userId;
            // Nothing is touched while an active state is recorded for the user; run returns null
            // on every path.
            if (ImeStateFiles.hasActiveState(userId)) {
                return null;
            }
            String listed;
            try {
                // Reads enabled_input_methods; a null result or the literal text null becomes an
                // empty list, and any failure also yields an empty list, which can only make
                // orphanListed false.
                String out = com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.runShell(10_000,
                        "settings" + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.userArg(userId)
                        + " get secure enabled_input_methods 2>/dev/null | tr -d '\\r'");
                listed = out == null || "null".equalsIgnoreCase(out.trim()) ? ""
                        : out.trim();
            } catch (Throwable error) {
                listed = "";
            }
            boolean orphanListed = false;
            // Entries are colon separated; everything from the first ';' is dropped before
            // comparing, so "a/.B;7" compares as "a/.B".
            for (String ime : com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.splitColonList(listed)) {
                int computerSep = ime.indexOf(';');
                if (computerSep >= 0) {
                    ime = ime.substring(0, computerSep);
                }
                if ("com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(ime.trim())) {
                    orphanListed = true;
                    break;
                }
            }
            boolean orphanDefault = "com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.normalizeSetting(com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.getDefaultInputMethod(userId)));
            // When the mirror is neither enabled nor default there is nothing to reconcile.
            if (!orphanListed && !orphanDefault) {
                return null;
            }
            // Picks the first other input method to take over: from `ime list -s` output first,
            // then from the settings list.
            String handoff = null;
            try {
                String out = com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.runShell(10_000,
                        "ime list -s"
                        + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.userArg(userId)
                        + " 2>/dev/null | tr -d '\\r'");
                // A line qualifies only if non-empty, has '/' past its first character and is not
                // the mirror; a null shell result throws here and is logged by the catch, leaving
                // the fallback list to decide.
                for (String line : out.split("\\r?\\n")) {
                    String trimmed = line == null ? "" : line.trim();
                    if (!trimmed.isEmpty()
                            && trimmed.indexOf('/') > 0
                            && !"com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(trimmed)) {
                        handoff = trimmed;
                        break;
                    }
                }
            } catch (Throwable error) {
                com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.logError("Failed to list enabled input methods for user "
                        + userId + ": " + error.getMessage());
            }
            if (handoff == null) {
                for (String ime : com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.splitColonList(listed)) {
                    int computerSep = ime.indexOf(';');
                    if (computerSep >= 0) {
                        ime = ime.substring(0, computerSep);
                    }
                    ime = ime.trim();
                    if (!ime.isEmpty() && !"com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(ime)) {
                        handoff = ime;
                        break;
                    }
                }
            }
            // With no other input method available the mirror stays enabled and default, and only
            // a log line records it.
            if (handoff == null) {
                com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.logError(
                        "Orphaned mirror IME is the only enabled input method for user "
                                + userId + "; leaving it in place");
                return null;
            }
            boolean temporarilyEnabled = false;
            // When the mirror is default but not enabled, it is enabled first and the 300 ms wait
            // lets that settle, so the disable step below acts on an enabled entry;
            // temporarilyEnabled records this for rollback.
            if (!orphanListed) {
                com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.runCleanupCommand(10_000,
                        "ime enable"
                        + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.userArg(userId)
                        + " "
                        + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.shellQuote(
                                "com.mirotra.andfiles.helper/.MirrorInputMethodService"));
                temporarilyEnabled = true;
                android.os.SystemClock.sleep(300L);
            }
            boolean disabled =
                    com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.disableMirrorInputMethod(
                            userId);
            // A failed disable is retried once, and only when this run enabled the mirror itself;
            // both outcomes are logged and run returns without touching the default.
            if (!disabled) {
                if (temporarilyEnabled) {
                    if (com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain
                            .disableMirrorInputMethod(userId)) {
                        com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.logError(
                                "Rolled back the temporary enable for user " + userId
                                        + " after the first disable attempt failed");
                    } else {
                        com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.logError(
                                "LEFT MIRROR IME ENABLED for user " + userId
                                        + ": temporary enable could not be rolled back");
                    }
                }
                return null;
            }
            com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.logError(
                    "Reconciled orphaned mirror IME for user " + userId
                            + " (wasEnabled=" + orphanListed + " wasDefault=" + orphanDefault + ")");
            // After a 500 ms wait the default is read again; if it still names the mirror, two
            // fallbacks run in turn, `ime set` with the handoff and then a direct write of
            // default_input_method, each followed by a wait and a fresh read, and a final mirror
            // value is only logged.
            android.os.SystemClock.sleep(500L);
            String defaultAfterDisable =
                    com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.normalizeSetting(
                            com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.getDefaultInputMethod(
                                    userId));
            if ("com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(
                    defaultAfterDisable)) {
                com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.logError(
                        "Handing the dangling default input method to " + handoff
                                + " for user " + userId);
                com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.runCleanupCommand(10_000,
                        "ime set"
                        + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.userArg(userId)
                        + " "
                        + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.shellQuote(handoff));
                android.os.SystemClock.sleep(500L);
                defaultAfterDisable =
                        com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.normalizeSetting(
                                com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.getDefaultInputMethod(
                                        userId));
                if ("com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(
                        defaultAfterDisable)) {
                    com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.runCleanupCommand(10_000,
                            "settings"
                            + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.userArg(userId)
                            + " put secure default_input_method "
                            + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.shellQuote(handoff));
                    android.os.SystemClock.sleep(300L);
                    defaultAfterDisable =
                            com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.normalizeSetting(
                                    com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.getDefaultInputMethod(
                                            userId));
                    if ("com.mirotra.andfiles.helper/.MirrorInputMethodService".equals(
                            defaultAfterDisable)) {
                        com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.logError(
                                "Failed to hand off the dangling default input method for user "
                                        + userId);
                    }
                }
            }
            return null;
        }

    @Override
    public void setEnabled(boolean on) throws java.io.IOException, InterruptedException {
        switch (kind) {
            // Kind 2 only acts when switching off: it runs pm disable-user on the save activity,
            // discards output and uses `|| true` so the shell command does not report failure;
            // on=true does nothing.
            case 2:
                if (!on) {
                    com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.runCleanupCommand(10_000,
                            "pm disable-user"
                            + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.userArg(userId)
                            + " "
                            + com.mirotra.andfiles.helper.MirrorCleanupWatchdogMain.shellQuote(
                                    "com.mirotra.andfiles.helper/.AndroidFileSaveActivity")
                            + " >/dev/null 2>&1 || true");
                }
                return;
            case 5:
                // Every kind other than 2 delegates both directions to setFileSaveActivityEnabled.
                MirrorUtils.setFileSaveActivityEnabled(userId, on);
                return;
            case 6:
                MirrorUtils.setFileSaveActivityEnabled(userId, on);
                return;
            case 7:
                MirrorUtils.setFileSaveActivityEnabled(userId, on);
                return;
            default:
                MirrorUtils.setFileSaveActivityEnabled(userId, on);
                return;
        }
    }

    /**
     * Kind 11, RtcSelfTest's sidecar carrier: each data channel a panel opens is joined to the web
     * gateway on this machine's port {@code userId}, bytes pumped both ways until either side ends.
     */
    @Override
    public boolean accept(app.rtc.AgentLifecycle channel, agent.admin.Token server) {
        try {
            // If the loopback connection fails, accept returns false and no pump thread is
            // started.
            java.net.Socket socket = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), userId);
            pump(channel.input, socket.getOutputStream(), channel, socket, "rtc-selftest-up");
            pump(socket.getInputStream(), channel.output, channel, socket, "rtc-selftest-down");
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Starts a named daemon thread that copies from in to out; when the copy ends for any reason
     * it closes both the channel and the socket, so either direction ending stops the other too.
     */
    private static void pump(java.io.InputStream in, java.io.OutputStream out, app.rtc.AgentLifecycle channel,
            java.net.Socket socket, String name) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[16384];
            try {
                // Copies in 16 KiB reads until end of stream; an IOException ends the loop the
                // same way.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } catch (java.io.IOException ignored) {
                // Either side ended; both are closed below.
            }
            channel.close();
            com.mirotra.andfiles.helper.DeviceAgentMain.closeQuietly(socket);
        }, name);
        // Daemon threads do not keep the process alive after other work finishes.
        thread.setDaemon(true);
        thread.start();
    }
}
