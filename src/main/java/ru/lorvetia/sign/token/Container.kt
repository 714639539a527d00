package ru.lorvetia.sign.token

import org.bouncycastle.cert.X509CertificateHolder
import ru.rutoken.pkcs11wrapper.`object`.key.Pkcs11Gost256PrivateKeyObject

/** Один ключевой контейнер на токене: закрытый ключ ГОСТ Р 34.10-2012 (256) и его сертификат. */
internal class Container(
    val id: ByteArray,
    val certificate: X509CertificateHolder,
    val key: Pkcs11Gost256PrivateKeyObject
)
