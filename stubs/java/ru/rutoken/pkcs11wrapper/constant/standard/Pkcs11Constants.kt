/*
 * Stand-in for the PKCS#11 wrapper library's standard constants (see README.md), with their
 * PKCS#11 numbers: the return values that the app names or the software token gives, the user
 * type and the signing mechanism.
 */
package ru.rutoken.pkcs11wrapper.constant.standard

import ru.rutoken.pkcs11wrapper.constant.IPkcs11MechanismType
import ru.rutoken.pkcs11wrapper.constant.IPkcs11ReturnValue

enum class Pkcs11ReturnValue(override val asLong: Long) : IPkcs11ReturnValue {
    CKR_DEVICE_ERROR(0x30),
    CKR_DEVICE_REMOVED(0x32),
    CKR_KEY_HANDLE_INVALID(0x60),
    CKR_MECHANISM_INVALID(0x70),
    CKR_OBJECT_HANDLE_INVALID(0x82),
    CKR_OPERATION_ACTIVE(0x90),
    CKR_OPERATION_NOT_INITIALIZED(0x91),
    CKR_PIN_INCORRECT(0xA0),
    CKR_PIN_INVALID(0xA1),
    CKR_PIN_LEN_RANGE(0xA2),
    CKR_PIN_LOCKED(0xA4),
    CKR_SESSION_CLOSED(0xB0),
    CKR_SESSION_HANDLE_INVALID(0xB3),
    CKR_TOKEN_NOT_PRESENT(0xE0),
    CKR_TOKEN_NOT_RECOGNIZED(0xE1),
    CKR_USER_ALREADY_LOGGED_IN(0x100),
    CKR_USER_NOT_LOGGED_IN(0x101),
    CKR_CRYPTOKI_NOT_INITIALIZED(0x190),
    CKR_CRYPTOKI_ALREADY_INITIALIZED(0x191),
}

enum class Pkcs11UserType(val asLong: Long) {
    CKU_USER(1),
}

enum class Pkcs11MechanismType(override val asLong: Long) : IPkcs11MechanismType {
    CKM_GOSTR3410(0x1201),
}
