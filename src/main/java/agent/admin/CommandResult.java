package agent.admin;

/** A finished command: its captured output ({@code input}) and exit status ({@code position}). */
public final class CommandResult {
    public final String input;
    public final int position;

    public CommandResult(String input, int position) {
        this.input = input;
        this.position = position;
    }
}
