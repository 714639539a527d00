/*
 * Stand-in for the token's NFC/USB transport (see README.md). No device is attached here: the
 * software token of the stand-in PKCS#11 library takes its place, so there is nothing to connect.
 */
package ru.rutoken.rtpcscbridge

import android.app.Application
import android.content.Context

object RtPcscBridge {
    fun setAppContext(context: Context) {}

    fun getTransportExtension() = TransportExtension

    object TransportExtension {
        fun attachToLifecycle(application: Application, enabled: Boolean) {}
    }
}
