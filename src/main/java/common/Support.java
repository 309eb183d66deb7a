package common;

/**
 * The mirror server's session kinds (1 mirror, 2 camera, 3 call, as in its SESSION_KIND and its
 * target argument) and the byte that carries a kind in the mirror handshake.
 */
public final class Support {
    private Support() {
    }

    /** The handshake byte of a session kind: its zero-based position, e.g. mirror (1) is 0. */
    public static int codeOf(int kind) {
        return kind - 1;
    }

    /** "mirror", "camera", "call", or "unknown" for any other value. */
    public static String nameOf(int kind) {
        switch (kind) {
            case 1:
                return "mirror";
            case 2:
                return "camera";
            case 3:
                return "call";
            default:
                return "unknown";
        }
    }
}
