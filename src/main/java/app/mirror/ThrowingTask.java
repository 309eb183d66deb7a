package app.mirror;

import java.io.IOException;

import org.json.JSONException;

/** A step run under a lock (ImeStateFiles.runExclusive); its result, or null. */
public interface ThrowingTask {
    Object run() throws IOException, JSONException;
}
