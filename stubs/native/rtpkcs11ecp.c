/*
 * Stand-in for the token's native PKCS#11 driver (librtpkcs11ecp), which talks to the device over
 * NFC or USB. It is only a placeholder that lets RtPkcs11Library load a library by that name: the
 * stand-in low-level API (stubs/java/.../RtPkcs11JnaLowLevelApi.kt) works the software token itself.
 */
int rtpkcs11ecp_placeholder(void) { return 0; }
