/*
 * Stand-in for the PKCS#11 wrapper library's vendor attribute factory (see README.md): the
 * software token needs nothing of it.
 */
package ru.rutoken.pkcs11wrapper.rutoken.attribute

class RtPkcs11AttributeFactory
