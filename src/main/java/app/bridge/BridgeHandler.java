package app.bridge;

import java.io.IOException;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import agent.admin.ConnectionHandler;
import agent.admin.Transport;
import agent.admin.ValueSource;
import app.sync.DeviceIdentity;

/**
 * Kind 20: the read timeout of a ConnectionHandler's connection, as a ValueSource (AgentAdmin
 * raises it while an APK is received and restores it afterwards). Kinds 25 (set description) and
 * 26 (create description): an SDP step of an RTC peer, completing its DeviceIdentity.
 */
public final class BridgeHandler implements ValueSource, SdpObserver {
    public final Object target;
    public final int kind;

    public BridgeHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public int currentValue() throws IOException {
        Transport connection = ((ConnectionHandler) target).connection;
        return connection.socket != null ? connection.socket.getSoTimeout() : connection.channel.readTimeout;
    }

    @Override
    public void applyValue(int value) throws IOException {
        ((ConnectionHandler) target).connection.setReadTimeout(value);
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        DeviceIdentity completion = (DeviceIdentity) target;
        completion.result = description;
        completion.latch.countDown();
    }

    @Override
    public void onSetSuccess() {
        ((DeviceIdentity) target).latch.countDown();
    }

    @Override
    public void onCreateFailure(String error) {
        onSetFailure(error);
    }

    @Override
    public void onSetFailure(String error) {
        DeviceIdentity completion = (DeviceIdentity) target;
        completion.error = error == null ? "unknown error" : error;
        completion.latch.countDown();
    }
}
