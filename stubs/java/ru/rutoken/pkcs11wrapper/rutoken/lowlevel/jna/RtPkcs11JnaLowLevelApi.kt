/*
 * Stand-in for the PKCS#11 wrapper library's JNA low-level API and its factory (see README.md).
 * The real API hands each C_ call to the token's native driver; here the driver is a placeholder
 * and the token is a software one, which this class works itself: the folder named by the system
 * property token.dir, read again on every call. Its digests and signatures are BouncyCastle's.
 */
package ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna

import java.io.File
import java.security.SecureRandom
import java.util.Properties
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.crypto.signers.ECGOST3410Signer
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.util.BigIntegers
import org.bouncycastle.util.encoders.Hex
import ru.rutoken.pkcs11jna.RtPkcs11
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11MechanismType
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue.*
import ru.rutoken.pkcs11wrapper.main.Pkcs11Exception
import ru.rutoken.pkcs11wrapper.main.Pkcs11TokenInfo
import ru.rutoken.pkcs11wrapper.rutoken.constant.RtPkcs11MechanismType

class RtPkcs11JnaLowLevelFactory

class RtPkcs11JnaLowLevelApi(library: RtPkcs11, factory: RtPkcs11JnaLowLevelFactory) {
    /** An open session with the digest under way in it, if any. */
    private class Session(var digest: GOST3411_2012_256Digest? = null)

    private var initialized = false
    private val sessions = HashMap<Long, Session>()
    private var lastSession = 0L
    /** Login belongs to the application as a whole, not to one session. */
    private var loggedIn = false

    private fun fail(code: Pkcs11ReturnValue): Nothing = throw Pkcs11Exception(code)

    private fun folder(): File? = System.getProperty("token.dir")?.let(::File)?.takeIf { it.isDirectory }

    private fun properties(folder: File) = Properties().apply {
        File(folder, "token.properties").takeIf { it.isFile }?.reader()?.use(::load)
    }

    private fun checkInitialized() {
        if (!initialized) fail(CKR_CRYPTOKI_NOT_INITIALIZED)
    }

    private fun token(): File {
        checkInitialized()
        return folder() ?: fail(CKR_TOKEN_NOT_PRESENT)
    }

    /** An open session and the token folder behind it. */
    private fun session(handle: Long): Pair<Session, File> {
        checkInitialized()
        val session = sessions[handle] ?: fail(CKR_SESSION_HANDLE_INVALID)
        return session to (folder() ?: fail(CKR_DEVICE_REMOVED))
    }

    /** The file of an object that the session sees: keys only after login. */
    private fun objectFile(handle: Long, objectHandle: String): File {
        val file = File(session(handle).second, objectHandle)
        if (objectHandle !in C_FindObjects(handle) || !file.isFile) fail(CKR_OBJECT_HANDLE_INVALID)
        return file
    }

    @Synchronized
    fun C_Initialize() {
        if (initialized) fail(CKR_CRYPTOKI_ALREADY_INITIALIZED)
        initialized = true
    }

    @Synchronized
    fun C_Finalize() {
        checkInitialized()
        initialized = false
        sessions.clear()
        loggedIn = false
    }

    /** The one slot, while the token folder is there; with [tokenPresent] false, also while it isn't. */
    @Synchronized
    fun C_GetSlotList(tokenPresent: Boolean): List<Long> {
        checkInitialized()
        return if (tokenPresent && folder() == null) emptyList() else listOf(SLOT)
    }

    @Synchronized
    fun C_GetTokenInfo(slot: Long): Pkcs11TokenInfo {
        val properties = properties(token())
        return Pkcs11TokenInfo(properties.getProperty("label", ""), properties.getProperty("serial", ""))
    }

    @Synchronized
    fun C_OpenSession(slot: Long): Long {
        token()
        sessions[++lastSession] = Session()
        return lastSession
    }

    @Synchronized
    fun C_CloseSession(handle: Long) {
        checkInitialized()
        sessions.remove(handle) ?: fail(CKR_SESSION_HANDLE_INVALID)
        if (sessions.isEmpty()) loggedIn = false
    }

    /**
     * Checks the user's PIN. The count of wrong PINs in a row is kept on the token, in the file
     * wrong-pins, and locks the PIN once it reaches [PIN_TRIES].
     */
    @Synchronized
    fun C_Login(handle: Long, userType: Long, pin: String) {
        val folder = session(handle).second
        if (loggedIn) fail(CKR_USER_ALREADY_LOGGED_IN)
        val tries = File(folder, "wrong-pins")
        val wrong = if (tries.isFile) tries.readText().trim().toInt() else 0
        if (wrong >= PIN_TRIES) fail(CKR_PIN_LOCKED)
        if (pin != properties(folder).getProperty("pin", DEFAULT_PIN)) {
            tries.writeText("${wrong + 1}")
            fail(CKR_PIN_INCORRECT)
        }
        tries.delete()
        loggedIn = true
    }

    @Synchronized
    fun C_Logout(handle: Long) {
        session(handle)
        if (!loggedIn) fail(CKR_USER_NOT_LOGGED_IN)
        loggedIn = false
    }

    /**
     * Object handles are the names of the objects' files: each <CKA_ID in hex>.crt is a certificate,
     * each <CKA_ID in hex>.key a GOST R 34.10-2012 256 private key, seen only after login.
     */
    @Synchronized
    fun C_FindObjects(handle: Long): List<String> =
        session(handle).second.list().orEmpty()
            .filter { it.endsWith(CERTIFICATE) || loggedIn && it.endsWith(KEY) }
            .sorted()

    @Synchronized
    fun C_GetAttributeValue(handle: Long, objectHandle: String, attribute: Long): ByteArray {
        val file = objectFile(handle, objectHandle)
        val id = file.nameWithoutExtension
        return when (attribute) {
            // A name that isn't hex gives an empty CKA_ID.
            CKA_ID -> if (id.matches(HEX)) Hex.decode(id) else ByteArray(0)
            else -> file.readBytes()
        }
    }

    @Synchronized
    fun C_DigestInit(handle: Long, mechanism: Long) {
        val session = session(handle).first
        if (mechanism != RtPkcs11MechanismType.CKM_GOSTR3411_12_256.asLong) fail(CKR_MECHANISM_INVALID)
        if (session.digest != null) fail(CKR_OPERATION_ACTIVE)
        session.digest = GOST3411_2012_256Digest()
    }

    @Synchronized
    fun C_DigestUpdate(handle: Long, data: ByteArray) {
        val digest = session(handle).first.digest ?: fail(CKR_OPERATION_NOT_INITIALIZED)
        digest.update(data, 0, data.size)
    }

    @Synchronized
    fun C_DigestFinal(handle: Long): ByteArray {
        val session = session(handle).first
        val digest = session.digest ?: fail(CKR_OPERATION_NOT_INITIALIZED)
        session.digest = null
        return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }

    /**
     * Signs a hash that is already made, as CKM_GOSTR3410 does: s then r, each 32 bytes, the
     * layout in which CMS carries a GOST R 34.10-2012 256 signature.
     */
    @Synchronized
    fun C_Sign(handle: Long, mechanism: Long, keyHandle: String, hash: ByteArray): ByteArray {
        session(handle)
        if (mechanism != Pkcs11MechanismType.CKM_GOSTR3410.asLong) fail(CKR_MECHANISM_INVALID)
        if (!loggedIn) fail(CKR_USER_NOT_LOGGED_IN)
        if (!keyHandle.endsWith(KEY)) fail(CKR_KEY_HANDLE_INVALID)
        val signer = ECGOST3410Signer()
        signer.init(true, ParametersWithRandom(PrivateKeyFactory.createKey(objectFile(handle, keyHandle).readBytes()), SecureRandom()))
        val (r, s) = signer.generateSignature(hash)
        return BigIntegers.asUnsignedByteArray(32, s) + BigIntegers.asUnsignedByteArray(32, r)
    }

    companion object {
        const val CKA_VALUE = 0x11L
        const val CKA_ID = 0x102L
        const val CERTIFICATE = ".crt"
        const val KEY = ".key"
        private const val SLOT = 0L
        private const val DEFAULT_PIN = "12345678"
        private const val PIN_TRIES = 10
        private val HEX = Regex("([0-9a-fA-F]{2})+")
    }
}
