package app.dradenex;

/** A discovery channel's mode; value is its name on the admin wire and in preferences. */
public enum DeviceSelection {
    ON("on"),
    OFF("off");

    public final String value;

    DeviceSelection(String value) {
        this.value = value;
    }
}
