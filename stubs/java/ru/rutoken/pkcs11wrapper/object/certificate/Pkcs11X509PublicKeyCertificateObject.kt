/*
 * Stand-in for the PKCS#11 wrapper library's X.509 certificate object (see README.md).
 */
package ru.rutoken.pkcs11wrapper.`object`.certificate

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session
import ru.rutoken.pkcs11wrapper.`object`.Pkcs11ByteArrayAttribute
import ru.rutoken.pkcs11wrapper.`object`.Pkcs11StorageObject
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi

/**
 * Handles here are strings, unlike the real library, whose object handles are numbers.
 */
class Pkcs11X509PublicKeyCertificateObject(handle: String) : Pkcs11StorageObject(handle) {
    fun getValueAttributeValue(session: Pkcs11Session) =
        Pkcs11ByteArrayAttribute(session.attribute(handle, RtPkcs11JnaLowLevelApi.CKA_VALUE))
}
