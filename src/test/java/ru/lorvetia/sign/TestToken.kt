/*
 * Software tokens for the tests, laid out as the stand-in token reads them (README.md), with keys
 * and certificates made by BouncyCastle, and the check of a detached CMS signature.
 */
package ru.lorvetia.sign

import java.io.File
import java.math.BigInteger
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.util.Selector
import org.junit.Assert.assertTrue

object TestToken {
    private val provider = BouncyCastleProvider()
    val from = Date(1_767_225_600_000) // 2026-01-01
    val to = Date(1_798_675_200_000) // 2026-12-31

    /** A token with a key and a certificate under each of [ids], named by token.dir. */
    fun insert(vararg ids: String): File {
        val folder = Files.createTempDirectory("token").toFile()
        File(folder, "token.properties").writeText("label=Test token\nserial=0042\n")
        ids.forEachIndexed { index, id -> pair(folder, id, "Иванов", BigInteger.valueOf(0x1a2b + index.toLong())) }
        System.setProperty("token.dir", folder.path)
        return folder
    }

    /** Writes a GOST R 34.10-2012 256 key as <id>.key and its certificate as <id>.crt. */
    fun pair(folder: File, id: String, surname: String, serial: BigInteger) {
        val generator = KeyPairGenerator.getInstance("ECGOST3410-2012", provider)
        generator.initialize(ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"))
        val keys = generator.generateKeyPair()
        val name = X500Name("SURNAME=$surname,GIVENNAME=Иван,CN=$surname Иван")
        val certificate = JcaX509v3CertificateBuilder(name, serial, from, to, name, keys.public)
            .build(JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256").setProvider(provider).build(keys.private))
        File(folder, "$id.crt").writeBytes(certificate.encoded)
        File(folder, "$id.key").writeBytes(keys.private.encoded)
    }

    /** Checks that [signature] is a detached CMS signature of [data] by the certificate it carries. */
    fun assertSigns(signature: String, data: ByteArray) {
        val cms = CMSSignedData(CMSProcessableByteArray(data), Base64.getDecoder().decode(signature))
        val signer = cms.signerInfos.signers.single()
        @Suppress("UNCHECKED_CAST")
        val certificate = cms.certificates.getMatches(signer.sid as Selector<X509CertificateHolder>).single()
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate)))
    }
}
