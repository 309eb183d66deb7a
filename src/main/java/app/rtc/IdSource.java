package app.rtc;

/** Gives an id. */
public interface IdSource {
    int nextId();
}
