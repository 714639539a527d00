/*
 * Stand-in for the PKCS#11 wrapper library's C_Initialize arguments (see README.md). The software
 * token needs no locking, so the flag is only kept.
 */
package ru.rutoken.pkcs11wrapper.datatype

class Pkcs11InitializeArgs private constructor(val osLockingOk: Boolean) {
    class Builder {
        private var osLockingOk = false

        fun setOsLockingOk(value: Boolean) = apply { osLockingOk = value }

        fun build() = Pkcs11InitializeArgs(osLockingOk)
    }
}
