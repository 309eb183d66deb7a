package agent.admin;

/** A finished command: its captured output and exit status. */
public final class CommandResult {
    public final String output;
    public final int exitStatus;

    public CommandResult(String output, int exitStatus) {
        this.output = output;
        this.exitStatus = exitStatus;
    }
}
