package app.mirror;

import com.mirotra.andfiles.helper.MirrorServerMain;

/** The mirror server as the helpers it starts reach it. */
public final class ControlHandler {
    public final MirrorServerMain server;

    public ControlHandler(MirrorServerMain server) {
        this.server = server;
    }
}
