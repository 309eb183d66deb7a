package app.dradenex;

/**
 * A result with a kind, a payload and a flag. The admin server answers with the reply JSON as
 * payload (flag = stop the agent once the reply is written); a media attach answers with the
 * window session as payload, or none with flag = busy.
 */
public final class Outcome {
    public static final Outcome REJECTED = new Outcome(0, null, false);
    public static final Outcome BUSY = new Outcome(0, null, true);

    public final int kind;
    public final Object payload;
    public final boolean flag;

    public Outcome(int kind, Object payload, boolean flag) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
    }

    /** A plain reply line (any reply that does not stop the agent). */
    public static Outcome error(String json) {
        return new Outcome(0, json, false);
    }
}
