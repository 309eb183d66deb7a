package agent.admin;

/** Agent settings kept in agentDir: the TURN server URL handed to desktop clients. */
public abstract class Settings2 {
    public static final PersistedString turnUrl = new PersistedString("turn_url");
}
