package app.rtc;

import java.io.IOException;

/** A request that fetches its answer from a URL (SignalRequest: a JSON POST). */
public interface Resolver {
    Object resolve(String url) throws IOException;
}
