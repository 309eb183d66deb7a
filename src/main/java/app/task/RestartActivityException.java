package app.task;

import java.io.IOException;

/** The agent answered an admin op without "ok":true: the port is right, the op was refused. */
public final class RestartActivityException extends IOException {
    public RestartActivityException(String message) {
        super(message);
    }
}
