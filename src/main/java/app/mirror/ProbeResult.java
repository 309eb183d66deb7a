/*
 * Carries one yes-or-no answer from a state probe.
 */
package app.mirror;

public final class ProbeResult {
    public final boolean allowed;

    public ProbeResult(boolean allowed) {
        this.allowed = allowed;
    }
}
