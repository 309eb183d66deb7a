/*
 * Holds a label and a digest; the session checks 32-byte digests against proofs.
 */
package app.ble.peer;

public final class Candidate {
    public final String label;
    public final byte[] digest;

    public Candidate(String label, byte[] digest) {
        this.label = label;
        this.digest = digest;
    }
}
