/*
 * Wraps TokenDigest as a Bouncy Castle DigestCalculator for GOST R 34.11-2012 256: bytes written
 * to the stream reach the token's digest.
 */
package ru.lorvetia.sign.token

import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.crypto.io.DigestOutputStream
import org.bouncycastle.operator.DigestCalculator

internal class TokenDigestCalculator(private val digest: TokenDigest) : DigestCalculator {
    private val stream = DigestOutputStream(digest)

    override fun getAlgorithmIdentifier() =
        AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256)

    override fun getOutputStream() = stream

    /**
     * Finishing also ends the token operation, so the next write starts a new hash.
     */
    override fun getDigest(): ByteArray {
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        return out
    }
}
