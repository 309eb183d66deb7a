package agent.admin;

/** Where an RTC peer hands its local ICE candidates, and learns that the connection failed. */
public interface OutputListener {
    void onOutput(int sdpMLineIndex, String sdpMid, String candidate);

    void onDone();
}
