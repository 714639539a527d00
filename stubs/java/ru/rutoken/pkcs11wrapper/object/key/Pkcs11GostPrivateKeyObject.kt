/*
 * Stand-in for the PKCS#11 wrapper library's GOST private key objects (see README.md).
 */
package ru.rutoken.pkcs11wrapper.`object`.key

import ru.rutoken.pkcs11wrapper.`object`.Pkcs11StorageObject

open class Pkcs11GostPrivateKeyObject(handle: String) : Pkcs11StorageObject(handle)

class Pkcs11Gost256PrivateKeyObject(handle: String) : Pkcs11GostPrivateKeyObject(handle)
