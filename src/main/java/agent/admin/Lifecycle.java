package agent.admin;

import java.io.IOException;

/** The agent's own lifecycle as agent:restart sees it: start a successor, then stop this one. */
public interface Lifecycle {
    void start() throws IOException;

    void stop();
}
