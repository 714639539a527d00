/*
 * Stand-in for the PKCS#11 wrapper library's token objects (see README.md). An object is known by
 * its handle; its attributes are read through a session when asked for.
 */
package ru.rutoken.pkcs11wrapper.`object`

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi

open class Pkcs11StorageObject(val handle: String) {
    fun getIdAttributeValue(session: Pkcs11Session) =
        Pkcs11ByteArrayAttribute(session.attribute(handle, RtPkcs11JnaLowLevelApi.CKA_ID))
}

class Pkcs11ByteArrayAttribute(val byteArrayValue: ByteArray)
