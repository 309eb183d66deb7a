package agent.admin;

import java.io.IOException;

/** An int setting that can be read and changed, e.g. a connection's read timeout. */
public interface ValueSource {
    int currentValue() throws IOException;

    void applyValue(int value) throws IOException;
}
