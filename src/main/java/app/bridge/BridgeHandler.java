package app.bridge;

import java.io.IOException;

import agent.admin.ConnectionHandler;
import agent.admin.ValueSource;

/**
 * Kind 20: the read timeout of a ConnectionHandler's connection, as a ValueSource (AgentAdmin
 * raises it while an APK is received and restores it afterwards).
 */
public final class BridgeHandler implements ValueSource {
    public final Object target;
    public final int kind;

    public BridgeHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public int currentValue() throws IOException {
        return ((ConnectionHandler) target).connection.socket.getSoTimeout();
    }

    @Override
    public void applyValue(int value) throws IOException {
        ((ConnectionHandler) target).connection.setReadTimeout(value);
    }
}
