package app.mirror;

/** Turns a component on or off (the Android file-save activity for a user). */
public interface Switchable {
    void setEnabled(boolean on) throws Exception;
}
