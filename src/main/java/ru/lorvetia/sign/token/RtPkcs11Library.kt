/*
 * Holds one lazily loaded JNA binding to the native token library.
 */
package ru.lorvetia.sign.token

import com.sun.jna.Native
import ru.rutoken.pkcs11jna.RtPkcs11

/** Лениво загружает библиотеку Рутокена rtpkcs11ecp через JNA, один раз на процесс. */
object RtPkcs11Library {
    val INSTANCE: RtPkcs11 by lazy { Native.load("rtpkcs11ecp", RtPkcs11::class.java) }
}
