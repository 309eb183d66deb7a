package app.dradenex;

/** A task producing a string result. */
public interface StringTask {
    /**
     * Runs the task and returns its result, a JSON frame for file operations.
     */
    String run();
}
