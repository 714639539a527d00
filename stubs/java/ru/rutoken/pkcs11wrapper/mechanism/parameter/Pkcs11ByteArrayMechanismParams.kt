/*
 * Stand-in for the PKCS#11 wrapper library's byte-array mechanism parameters (see README.md).
 */
package ru.rutoken.pkcs11wrapper.mechanism.parameter

class Pkcs11ByteArrayMechanismParams(val value: ByteArray)
