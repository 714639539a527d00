/*
 * Runs AppUpdates.check against a local portal that serves a version.json written to a temp
 * folder, then reads the latest AlertDialog to see whether an update was offered. The activity is
 * built first, so its onResume has set App.foreground by the time the check runs. Each test
 * chooses the versionCode to serve, or serves nothing, and the offer must also stay hidden while
 * signingActive is set.
 */
package ru.lorvetia.sign

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application as App
    private val site = Files.createTempDirectory("portal").toFile()
    private var portal: PortalServer? = null

    @After
    fun stop() {
        // The server binds port 443, so it must be stopped after each test or the next test cannot
        // bind it again.
        portal?.close()
    }

    private fun serve(versionCode: Int) {
        File(site, "app").mkdirs()
        // For these tests to pass, 5 must exceed BuildConfig.VERSION_CODE and 4 must not.
        File(site, "app/version.json").writeText(
            """{"versionCode": $versionCode, "versionName": "0.3.0", "url": "https://portal.example/app/sign.apk"}""",
        )
        portal = PortalServer(site)
    }

    /** Runs the check as UpdateJob does and waits for its done call. */
    private fun check(): AlertDialog? {
        val done = CountDownLatch(1)
        // check calls done in its finally block, so the latch is released even when the fetch or
        // the parsing throws.
        AppUpdates.check(activity) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        // The offer is posted with runOnUiThread from the check's thread, so the main looper must
        // be idled before the dialog exists.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionIsOffered() {
        serve(5)
        val offer = check()!!
        assertEquals("Установить версию 0.3.0?", shadowOf(offer).message)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://portal.example/app/sign.apk", opened.dataString)
    }

    @Test
    fun sameVersionIsNotOffered() {
        serve(4)
        assertNull(check())
    }

    @Test
    fun nothingIsOfferedWhileSigning() {
        serve(5)
        // The flag is read on the check's thread before any dialog is posted, so setting it before
        // check() suppresses the offer even though a newer version is served.
        app.signingActive = true
        assertNull(check())
    }

    @Test
    fun noAnswerFromThePortalOffersNothing() = assertNull(check())
}
