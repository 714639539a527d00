/*
 * Stand-in for the JNA binding of the token's native driver (see README.md). The stand-in driver
 * is a placeholder, so the binding declares no functions.
 */
package ru.rutoken.pkcs11jna

import com.sun.jna.Library

interface RtPkcs11 : Library
