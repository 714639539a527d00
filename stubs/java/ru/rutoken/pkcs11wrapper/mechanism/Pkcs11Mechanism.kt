/*
 * Stand-in for the PKCS#11 wrapper library's mechanism (see README.md): a type with its optional
 * parameters.
 */
package ru.rutoken.pkcs11wrapper.mechanism

import ru.rutoken.pkcs11wrapper.constant.IPkcs11MechanismType
import ru.rutoken.pkcs11wrapper.mechanism.parameter.Pkcs11ByteArrayMechanismParams

class Pkcs11Mechanism private constructor(
    val type: IPkcs11MechanismType,
    val parameters: Pkcs11ByteArrayMechanismParams?
) {
    companion object {
        fun make(type: IPkcs11MechanismType, parameters: Pkcs11ByteArrayMechanismParams? = null) =
            Pkcs11Mechanism(type, parameters)
    }
}
