/*
 * Certificate whose hash uses only the first 25 bytes, zero-padded if shorter, while equality
 * compares the whole held array.
 */
package certificate;

import java.util.Arrays;

public final class ByteArrayCertificate extends GoogleCertificateBase
{
    public final byte[] bytes;
    
    public ByteArrayCertificate(final byte[] array) {
        super(Arrays.copyOfRange(array, 0, 25));
        this.bytes = array;
    }
    
    @Override
    public final byte[] getBytes() {
        return this.bytes;
    }
}
