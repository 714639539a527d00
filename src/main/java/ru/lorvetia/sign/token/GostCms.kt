/*
 * Builds a detached CMS SignedData. The content is hashed and signed through the token session,
 * the signer certificate is embedded, and the result is DER-encoded.
 */
package ru.lorvetia.sign.token

import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.SignerInfoGeneratorBuilder
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session
import ru.rutoken.pkcs11wrapper.`object`.key.Pkcs11GostPrivateKeyObject

internal val GOSTR3411_2012_256_OID: ByteArray = RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256.encoded

/** Detached CMS SignedData, подпись ставится ключом на токене. */
internal fun signDetached(
    session: Pkcs11Session,
    data: ByteArray,
    key: Pkcs11GostPrivateKeyObject,
    certificate: X509CertificateHolder
): ByteArray {
    val signer = TokenContentSigner(session, key)
    val gen = CMSSignedDataGenerator()
    gen.addCertificate(certificate)
    // The signer info takes its digest calculators from the signer, so the message digest is also
    // computed through the token session.
    gen.addSignerInfoGenerator(
        SignerInfoGeneratorBuilder(signer.digestProvider).build(signer, certificate)
    )
    // false leaves the content out, so a verifier has to supply the original bytes.
    return gen.generate(CMSProcessableByteArray(data), false).getEncoded("DER")
}
