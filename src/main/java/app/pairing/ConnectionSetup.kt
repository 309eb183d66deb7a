/*
 * Builds one of two connection objects from the AdbKey in owner, chosen by mode. With mode 0,
 * invoke packs the RSA public key into a fixed little-endian layout, Base64-encodes it and appends
 * a text suffix. With any other mode, it returns a TLSv1.3 SSLContext built from KeyManagerImpl
 * and TrustAllManager, so callers must cast the Any result according to the mode they passed.
 */
package app.pairing

import android.util.Base64
import app.camera.CameraCatalog
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import moe.shizuku.manager.adb.AdbKey

class ConnectionSetup(val mode: Int, val owner: AdbKey) : () -> Any {

    override fun invoke(): Any {
        if (mode == 0) {
            // Public key as length, n0inv, modulus limbs, R^2 limbs and exponent, Base64-encoded, then the key comment
            val rsaPublicKey: RSAPublicKey = owner.publicKey
            // The value 2^32 is the modulus for n0inv, so negate holds -(n^-1) mod 2^32, and toInt
            // keeps its low 32 bits; modInverse throws if the modulus is even.
            val bigIntegerValueOf = BigInteger.ZERO.setBit(32)
            val negate: BigInteger = rsaPublicKey.modulus
                .remainder(bigIntegerValueOf)
                .modInverse(bigIntegerValueOf)
                .negate()
            // With R = 2^2048, this gives R^2 mod n for the 2048-bit modulus, and the limbs of
            // that value are written after the modulus limbs.
            val bigIntegerModPow: BigInteger = BigInteger.ZERO.setBit(2048)
                .modPow(BigInteger.valueOf(2L), rsaPublicKey.modulus)
            // The buffer needs 524 bytes: 4 for the length, 4 for n0inv, 64*4 for the modulus,
            // 64*4 for R^2 and 4 for the exponent; writing more would throw
            // BufferOverflowException.
            val byteBufferOrder: ByteBuffer = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
            val iLimbs: Int = 64
            byteBufferOrder.putInt(64)
            byteBufferOrder.putInt(negate.toInt())
            val bigIntegerModulus: BigInteger = rsaPublicKey.modulus
            val limbs: IntArray = CameraCatalog.toLimbs(bigIntegerModulus)
            for (intLimb in 0 until iLimbs)
                byteBufferOrder.putInt(limbs[intLimb])
            val limbs2: IntArray = CameraCatalog.toLimbs(bigIntegerModPow)
            for (intRr in 0 until iLimbs)
                byteBufferOrder.putInt(limbs2[intRr])
            byteBufferOrder.putInt(rsaPublicKey.publicExponent.toInt())
            // Flag 2 is Base64.NO_WRAP, so no line breaks enter the encoded key.
            val bArrayEncode: ByteArray = Base64.encode(byteBufferOrder.array(), 2)
            val extra = " AndroMeld\u0000".toByteArray(Charsets.UTF_8)
            val bArr = ByteArray(extra.size + bArrayEncode.size)
            bArrayEncode.copyInto(bArr, 0)
            // The suffix follows the Base64 text with no gap, and its leading space separates the
            // two parts.
            extra.copyInto(bArr, bArrayEncode.size)
            return bArr
        }
        // Every non-zero mode takes this path.
        val sSLContext = SSLContext.getInstance("TLSv1.3")
        val keyManagers: Array<KeyManager> = arrayOf(KeyManagerImpl(owner))
        val trustManagers: Array<TrustManager> = arrayOf(TrustAllManager())
        sSLContext.init(keyManagers, trustManagers, SecureRandom())
        return sSLContext
    }
}
