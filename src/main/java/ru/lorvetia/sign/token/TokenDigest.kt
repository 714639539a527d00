/*
 * Adapts a PKCS#11 session's digest operation to the Bouncy Castle Digest interface, so GOST R
 * 34.11-2012 256-bit hashes are computed on the token. The first non-empty update starts the
 * session operation, and doFinal ends it and clears the flag, so one hash must run from update to
 * doFinal on the session before another begins.
 */
package ru.lorvetia.sign.token

import org.bouncycastle.crypto.Digest
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism
import ru.rutoken.pkcs11wrapper.mechanism.parameter.Pkcs11ByteArrayMechanismParams
import ru.rutoken.pkcs11wrapper.rutoken.constant.RtPkcs11MechanismType

internal class TokenDigest(private val session: Pkcs11Session) : Digest {
    private var started = false
    private val mechanism = Pkcs11Mechanism.make(
        RtPkcs11MechanismType.CKM_GOSTR3411_12_256,
        Pkcs11ByteArrayMechanismParams(GOSTR3411_2012_256_OID),
    )

    override fun getAlgorithmName() = "PKCS11-GOSTR3411-2012-256"
    override fun getDigestSize() = 32

    override fun update(input: Byte) = update(byteArrayOf(input), 0, 1)

    override fun update(input: ByteArray, inOff: Int, len: Int) {
        // Zero-length input returns early so it never starts an operation.
        if (len <= 0) return
        if (!started) {
            session.digestManager.digestInit(mechanism)
            started = true
        }
        session.digestManager.digestUpdate(input.copyOfRange(inOff, inOff + len))
    }

    override fun doFinal(out: ByteArray, outOff: Int): Int {
        val digest = session.digestManager.digestFinal()!!
        digest.copyInto(out, outOff)
        started = false
        return digest.size
    }

    override fun reset() {
        // Ends a started operation by finishing into a throwaway 32-byte buffer; when nothing was
        // started it does nothing.
        if (started) doFinal(ByteArray(digestSize), 0)
    }
}
