/*
 * Stand-in for the PKCS#11 wrapper library's constant interfaces (see README.md): a return value
 * and a mechanism type, each compared by its PKCS#11 number.
 */
package ru.rutoken.pkcs11wrapper.constant

interface IPkcs11ReturnValue {
    val asLong: Long
}

interface IPkcs11MechanismType {
    val asLong: Long
}
