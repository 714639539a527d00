/*
 * Stand-in for the PKCS#11 wrapper library's vendor mechanisms (see README.md): the GOST R
 * 34.11-2012 256 digest, under its PKCS#11 number.
 */
package ru.rutoken.pkcs11wrapper.rutoken.constant

import ru.rutoken.pkcs11wrapper.constant.IPkcs11MechanismType

enum class RtPkcs11MechanismType(override val asLong: Long) : IPkcs11MechanismType {
    CKM_GOSTR3411_12_256(0xD4321012),
}
