package com.mirotra.andfiles.helper.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Status words of the agent's adb-style service protocol. */
public final class AgentProtocol {
    private AgentProtocol() {
    }

    /** Accepts a service request: the four bytes "OKAY", with no length. */
    public static void writeOkay(OutputStream out) throws IOException {
        out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
    }
}
