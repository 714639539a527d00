/*
 * Stand-in for the PKCS#11 wrapper library's high-level API (see README.md): module, slot, token,
 * session and the session's managers. Each call goes to the low-level API, which works the
 * software token.
 */
package ru.rutoken.pkcs11wrapper.main

import ru.rutoken.pkcs11wrapper.constant.IPkcs11ReturnValue
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11UserType
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism
import ru.rutoken.pkcs11wrapper.`object`.Pkcs11StorageObject
import ru.rutoken.pkcs11wrapper.`object`.certificate.Pkcs11X509PublicKeyCertificateObject
import ru.rutoken.pkcs11wrapper.`object`.key.Pkcs11Gost256PrivateKeyObject
import ru.rutoken.pkcs11wrapper.rutoken.attribute.RtPkcs11AttributeFactory
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11HighLevelFactory

/** A PKCS#11 call that the token answered with [code]; the message is the code's name. */
class Pkcs11Exception(val code: IPkcs11ReturnValue) : RuntimeException(code.toString())

interface Pkcs11Module {
    fun initializeModule(args: Pkcs11InitializeArgs)
    fun finalizeModule()
    fun getSlotList(tokenPresent: Boolean): List<Pkcs11Slot>
}

open class Pkcs11BaseModule(
    api: RtPkcs11Api,
    highLevelFactory: RtPkcs11HighLevelFactory,
    attributeFactory: RtPkcs11AttributeFactory
) : Pkcs11Module {
    private val api = api.lowLevelApi

    /**
     * The args are ignored in this stub, unlike the library, which passes them to C_Initialize.
     */
    override fun initializeModule(args: Pkcs11InitializeArgs) = api.C_Initialize()

    override fun finalizeModule() = api.C_Finalize()

    override fun getSlotList(tokenPresent: Boolean) = api.C_GetSlotList(tokenPresent).map { Pkcs11Slot(api, it) }
}

class Pkcs11Slot(api: RtPkcs11JnaLowLevelApi, id: Long) {
    val token = Pkcs11Token(api, id)
}

class Pkcs11TokenInfo(val label: String, val serialNumber: String)

class Pkcs11Token(private val api: RtPkcs11JnaLowLevelApi, private val slot: Long) {
    val tokenInfo: Pkcs11TokenInfo
        get() = api.C_GetTokenInfo(slot)

    /**
     * readWrite is ignored in this stub; the library opens a read-write session when it is true.
     */
    fun openSession(readWrite: Boolean) = Pkcs11Session(api, api.C_OpenSession(slot))
}

class Pkcs11Session(private val api: RtPkcs11JnaLowLevelApi, private val handle: Long) : AutoCloseable {
    /** Logs the user out when closed. */
    inner class LoginGuard : AutoCloseable {
        override fun close() = api.C_Logout(handle)
    }

    val objectManager = ObjectManager()
    val digestManager = DigestManager()
    val signManager = SignManager()

    fun login(userType: Pkcs11UserType, pin: String): LoginGuard {
        api.C_Login(handle, userType.asLong, pin)
        return LoginGuard()
    }

    override fun close() = api.C_CloseSession(handle)

    internal fun attribute(objectHandle: String, attribute: Long) = api.C_GetAttributeValue(handle, objectHandle, attribute)

    inner class ObjectManager {
        /** Every object of [type] that the session sees. */
        fun <T> findObjectsAtOnce(type: Class<T>): List<T> =
            api.C_FindObjects(handle)
                .map { if (it.endsWith(RtPkcs11JnaLowLevelApi.CERTIFICATE)) Pkcs11X509PublicKeyCertificateObject(it) else Pkcs11Gost256PrivateKeyObject(it) }
                .filter(type::isInstance)
                .map(type::cast)
    }

    inner class DigestManager {
        fun digestInit(mechanism: Pkcs11Mechanism) = api.C_DigestInit(handle, mechanism.type.asLong)

        fun digestUpdate(data: ByteArray) = api.C_DigestUpdate(handle, data)

        fun digestFinal(): ByteArray? = api.C_DigestFinal(handle)
    }

    inner class SignManager {
        fun signAtOnce(data: ByteArray, mechanism: Pkcs11Mechanism, key: Pkcs11StorageObject) =
            api.C_Sign(handle, mechanism.type.asLong, key.handle, data)
    }
}
