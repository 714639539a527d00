/*
 * Adapts token-side hashing and signing to BouncyCastle's operator interfaces for CMS generation.
 * Bytes that CMS writes to the signer's stream go into a TokenDigest bound to the session.
 * getSignature finishes that hash and sends it to the token for signing, so the stream must be
 * fully written before getSignature is called.
 */
package ru.lorvetia.sign.token

import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.crypto.io.DigestOutputStream
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.DigestCalculatorProvider
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11MechanismType
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism
import ru.rutoken.pkcs11wrapper.`object`.key.Pkcs11GostPrivateKeyObject

/**
 * ContentSigner для CMS: хэш считается через TokenDigest в сессии токена, затем подписывается
 * на токене механизмом CKM_GOSTR3410 (ГОСТ Р 34.10-2012, 256 бит).
 */
internal class TokenContentSigner(private val session: Pkcs11Session, private val key: Pkcs11GostPrivateKeyObject) : ContentSigner {
    private val digest = TokenDigest(session)
    private val stream = DigestOutputStream(digest)

    /**
     * Each calculator gets a new TokenDigest, so hashing the content never feeds the digest that
     * getSignature finishes.
     */
    val digestProvider = DigestCalculatorProvider { TokenDigestCalculator(TokenDigest(session)) }

    override fun getAlgorithmIdentifier(): AlgorithmIdentifier =
        AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_256)

    override fun getOutputStream(): DigestOutputStream = stream

    override fun getSignature(): ByteArray {
        val hash = ByteArray(digest.digestSize)
        digest.doFinal(hash, 0)
        // CKM_GOSTR3410 signs a value that is already hashed, so the hash is finished here first.
        return session.signManager.signAtOnce(hash, Pkcs11Mechanism.make(Pkcs11MechanismType.CKM_GOSTR3410), key)
    }
}
