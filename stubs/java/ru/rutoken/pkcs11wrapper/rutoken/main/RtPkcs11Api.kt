/*
 * Stand-in for the PKCS#11 wrapper library's vendor API and high-level factory (see README.md).
 * The API hands the module its low-level API; the software token needs nothing of the factory.
 */
package ru.rutoken.pkcs11wrapper.rutoken.main

import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi

class RtPkcs11Api(val lowLevelApi: RtPkcs11JnaLowLevelApi)

class RtPkcs11HighLevelFactory
