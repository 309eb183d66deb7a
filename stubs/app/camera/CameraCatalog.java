// Stand-in for the ADB library's BigInteger helper that app/pairing/ConnectionSetup calls (the
// library is served by no registry): the number as 32-bit words, least significant first.
package app.camera;

import java.math.BigInteger;

public final class CameraCatalog {
    private CameraCatalog() {
    }

    /** 64 words (2048 bits), as adbd's RSA public-key format holds the modulus and R^2. */
    public static int[] toLimbs(BigInteger value) {
        int[] limbs = new int[64];
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        for (int i = 0; i < limbs.length; i++) {
            limbs[i] = value.shiftRight(32 * i).and(mask).intValue();
        }
        return limbs;
    }
}
