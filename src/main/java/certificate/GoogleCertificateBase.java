/*
 * Base for certificate objects whose hash is taken once from a 25-byte array, while equality
 * compares the full bytes each subclass returns from getBytes. equals checks the stored hash first
 * and only then fetches and compares byte arrays. Method n answers two request codes by writing
 * into the reply parcel: code 1 writes a CertificateProxy binder over the bytes and code 2 writes
 * the hash.
 */
package certificate;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.internal.play_billing.d_2;

import common.Checks;
import common.GoogleCertificate;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import parcel.Binders;

import wrapper.CertificateProxy;

public abstract class GoogleCertificateBase extends d_2 implements GoogleCertificate {
    public final int hash;

    public GoogleCertificateBase(byte[] array) {
        super("com.google.android.gms.common.internal.ICertData", 4);
        Checks.check(array.length == 25);
        // The hash is fixed here from the 25-byte array alone, so hashCode stays the same even if
        // getBytes returns more or different bytes.
        this.hash = Arrays.hashCode(array);
    }

    public static byte[] encodeLatin1(final String s) {
        try {
            // ISO-8859-1 is a charset every Java platform must support, so the catch only
            // satisfies the checked exception.
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException cause) {
            throw new AssertionError((Throwable)cause);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof GoogleCertificate)) {
            return false;
        }
        try {
            // lets the RemoteException handler below compile
            if (false) {
                throw (RemoteException) null;
            }
            final GoogleCertificate googleCertificate = (GoogleCertificate)obj;
            // The cheap hash test rejects most unequal certificates before any byte arrays are
            // fetched or compared.
            if (((GoogleCertificateBase)googleCertificate).hashCode() != this.hashCode()) {
                return false;
            }
            final byte[] b = new CertificateProxy(((GoogleCertificateBase)googleCertificate).getBytes()).bytes;
            return Arrays.equals(this.getBytes(), b);
        } catch (RemoteException ex) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", (Throwable)ex);
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final boolean n(int code, Parcel data, Parcel reply) {
        // Unknown codes return false without touching the reply; codes 1 and 2 write the
        // no-exception header before their payload and return true.
        if (code == 1) {
            final byte[] bytes = this.getBytes();
            final CertificateProxy certificateProxy = new CertificateProxy(bytes);
            reply.writeNoException();
            int value = Binders.descriptor;
            reply.writeStrongBinder(certificateProxy);
        }
        else {
            if (code != 2) {
                return false;
            }
            reply.writeNoException();
            reply.writeInt(this.hashCode());
        }
        return true;
    }

    public abstract byte[] getBytes();
}
