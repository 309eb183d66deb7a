package agent.admin;

/** One startup task of a StartupPool: its name, how long it may run (ms), and its body. */
public final class NamedTask {
    public final String name;
    public final long broker;
    public final Runnable action;

    public NamedTask(String name, long broker, Runnable action) {
        this.name = name;
        this.broker = broker;
        this.action = action;
    }
}
