/*
 * Drives the real MainActivity through the Bridge it registers under "sign", making the same calls
 * the cabinet page makes. Each start call returns an id, and await polls that id while answering
 * the activity's dialogs on the main looper: it types the PIN 12345678 into any PIN dialog and
 * passes other dialogs to a handler supplied by the test. Tokens are software ones that TestToken
 * lays out in the folder named by the token.dir property.
 */
package ru.lorvetia.sign

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * onCreate passes the WebView to setContentView, so it is the only child of the content view.
     */
    private val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * Robolectric's shadow keeps the object passed to addJavascriptInterface, so the tests call
     * the same Bridge the page would.
     */
    private val bridge = shadowOf(web).getJavascriptInterface("sign") as Bridge
    /**
     * Incremented each time await enters a PIN; finishForgetsThePin uses it to count PIN requests.
     */
    private var pinsAsked = 0

    /**
     * Polls [id] as the page does until it is done, entering the PIN whenever the activity asks and
     * handing any other dialog that it shows to [answer].
     */
    private fun await(id: String, answer: (AlertDialog) -> Unit = {}): JSONObject {
        // 500 rounds with a 20 ms sleep give an operation about ten seconds, plus the polling
        // time, before the test fails.
        repeat(500) {
            // Idling first runs the dialogs that the executor thread has posted with
            // runOnUiThread, so any question asked since the last round is on screen.
            shadowOf(Looper.getMainLooper()).idle()
            // The latest dialog may already have been dismissed, and only one that is still
            // showing gets an answer.
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            // A PIN dialog is recognised by its EditText view; the certificate list and the
            // waiting dialog are built without one.
            val field = dialog?.let { shadowOf(it).view } as? EditText
            if (field != null) {
                field.setText("12345678")
                // Clicking OK completes the future that the executor thread is blocked on in ask,
                // which lets the operation continue.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                pinsAsked++
            } else if (dialog != null) {
                answer(dialog)
            }
            val outcome = JSONObject(bridge.poll(id))
            // Any state other than pending ends the wait, whether the answer carries a result or
            // an error.
            if (outcome.getString("state") != "pending") return outcome
            Thread.sleep(20)
        }
        throw AssertionError("$id is still pending")
    }

    private fun select() = await(bridge.startSelect()).getJSONObject("result")

    @Test
    fun selectGivesTheCertificate() {
        TestToken.insert("0aff")
        val selected = select()
        assertEquals("0aff", selected.getString("id"))
        assertEquals("SN=Иванов, G=Иван, CN=\"Иванов Иван\"", selected.getString("subject"))
        assertEquals("1a2b", selected.getString("serial"))
        assertEquals("2026-01-01", selected.getString("from"))
        assertEquals("2026-12-31", selected.getString("to"))
    }

    @Test
    fun selectAsksWhichCertificate() {
        TestToken.insert("01", "02")
        // Only the certificate dialog has items, and index 1 picks the second pair, id 02. The
        // waiting dialog has no items, so the handler leaves it alone.
        val selected = await(bridge.startSelect()) { dialog -> shadowOf(dialog).items?.let { shadowOf(dialog).clickOnItem(1) } }
        assertEquals("02", selected.getJSONObject("result").getString("id"))
    }

    @Test
    fun cancelWhileWaitingForTheKey() {
        // token.dir names a folder that does not exist, so no key is found and the operation keeps
        // waiting. The handler presses Cancel on the waiting dialog, and that button sets
        // cancelled.
        System.setProperty("token.dir", File(TestToken.insert().path, "absent").path)
        val outcome = await(bridge.startSelect()) { dialog -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }
        assertEquals("отменено", outcome.getString("error"))
    }

    @Test
    fun signGivesADetachedCmsOfTheData() {
        TestToken.insert("01")
        val data = "документ".toByteArray()
        // The id comes from a select that has already finished, and the data goes to the bridge in
        // Base64, as the page sends it.
        val signed = await(bridge.startSign(select().getString("id"), Base64.getEncoder().encodeToString(data)))
        TestToken.assertSigns(signed.getString("result"), data)
    }

    @Test
    fun diagnoseGivesTheReport() {
        TestToken.insert("01")
        val report = await(bridge.startDiagnose()).getString("result")
        assertTrue(report, report.endsWith("Этим ключом можно подписывать с телефона."))
    }

    @Test
    fun finishForgetsThePin() {
        TestToken.insert("01")
        select()
        // finish runs onFinish, which calls service.finish(); the test expects this to drop the
        // entered PIN, so the second select asks again and the count reaches 2.
        bridge.finish()
        select()
        assertEquals(2, pinsAsked)
    }

    /** PrintManager's own word that it was handed a page: Robolectric's device has no print service. */
    private fun printed() = ShadowLog.getLogsForTag("PrintManager").any { it.msg == "Feature android.software.print not available" }

    @Test
    fun printSendsThePageToPrintManager() {
        // onPrint posts its work with runOnUiThread, so the looper must be idled before
        // PrintManager logs anything.
        bridge.print()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(printed())
    }

    @Test
    fun versionIsTheAppVersion() = assertEquals(BuildConfig.VERSION_NAME, bridge.version())

    @Test
    fun anotherHostGetsNoTokenAndNoPrint() {
        // Loading another address changes web.url, which currentHost reads on the UI thread. The
        // test expects the bridge to refuse both the token and printing on any host other than
        // portal.example.
        web.loadUrl("https://other.example/")
        assertEquals("подпись доступна только на portal.example", await(bridge.startSelect()).getString("error"))
        bridge.print()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(printed())
    }

    /**
     * An id that no start call returned gets an error answer instead of pending.
     */
    @Test
    fun pollOfAnUnknownId() = assertEquals("запрос не найден", JSONObject(bridge.poll("unknown")).getString("error"))
}
