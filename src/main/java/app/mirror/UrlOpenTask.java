/*
 * Probes the helper session for a user, restores that user's input method from the extras map, and
 * when both succeed disables the mirror input method and resets the stored state.
 */
package app.mirror;

import com.mirotra.andfiles.helper.MirrorServerMain;

import java.io.IOException;
import java.util.HashMap;

import notification.SessionTokenKey;

import org.json.JSONException;

public final class UrlOpenTask implements ThrowingTask {
    public final MirrorServerMain mirrorServer;
    public final boolean enabled;
    public final int userId;
    public final HashMap extras;

    public UrlOpenTask(MirrorServerMain server, boolean enabled, int userId, HashMap extras) {
        this.mirrorServer = server;
        this.enabled = enabled;
        this.userId = userId;
        this.extras = extras;
    }

    @Override
    public final Object run() throws IOException, JSONException {
        MirrorServerMain server = mirrorServer;

        boolean hasSession = enabled;
        int userId = this.userId;
        ProbeResult probeResult = null;

        if (hasSession) {
            String sessionToken = ImeStateFiles.trimToNull(server.helperSession.token);
            // A missing session token counts as not allowed; with enabled false, no probe is made
            // and nothing is disabled.
            if (sessionToken != null) {
                probeResult = (ProbeResult) ImeStateFiles.withStateLock(
                    userId,
                    sessionToken,
                    new SessionTokenKey(sessionToken, 3)
                );
            } else {
                probeResult = new ProbeResult(false);
            }
        } else {
            server.getClass();
        }

        // Extras are keyed by boxed user id; an absent entry passes null as the package name.
        String packageName = (String) extras.get(Integer.valueOf(userId));

        server.getClass();
        boolean restored = MirrorServerMain.ensureInputMethod(userId, packageName);

        // Disabling happens only if the probe allowed it and the input method was restored; the
        // state reset runs after it.
        if (probeResult != null && probeResult.allowed && restored) {
            UrlForwarder urlForwarder = new UrlForwarder(server);

            MirrorUtils.disableMirrorInputMethod(userId, urlForwarder);
            ImeStateFiles.withStateLock(userId, null, new StateResetter(false, true));
        }
        return null;
    }
}
