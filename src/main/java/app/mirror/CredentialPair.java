package app.mirror;

/** A package name and its display label (an app that can show another app's info). */
public final class CredentialPair {
    public final String name;
    public final String label;

    public CredentialPair(String name, String label) {
        this.name = name;
        this.label = label;
    }
}
