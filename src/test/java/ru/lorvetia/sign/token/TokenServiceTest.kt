/*
 * Tests TokenService directly, without the activity. A scripted Ui answers the dialogs: it hands
 * out PINs from a queue and records the error shown with each PIN request, the certificate titles
 * offered and each waiting message. Each test lays out a software token with TestToken and then
 * checks the service through what it returns or the exact message of the TokenError it throws. The
 * paths covered are selection, signing, the diagnose report, PIN retries and locking, and a key
 * that is removed or cancelled. The service is shut down after each test.
 */
package ru.lorvetia.sign.token

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lorvetia.sign.TestToken

@RunWith(RobolectricTestRunner::class)
class TokenServiceTest {
    /** Answers with the given PINs in turn, then Cancel; records what it was shown. */
    private class Ui(vararg pins: String?) : TokenUi {
        /**
         * Once the queue is empty, removeFirstOrNull answers null, which is also what the activity
         * gives when the user cancels.
         */
        val pins = ArrayDeque(pins.toList())
        /**
         * Gets one entry per PIN request: null for a first request, or the error text shown with a
         * retry.
         */
        val errors = ArrayList<String?>()
        var titles: List<String>? = null
        /**
         * Index returned to chooseCertificate: 0, the first title, unless a test sets another;
         * null would act like Cancel.
         */
        var choice: Int? = 0
        /**
         * Called with each waiting message, so a test can move the token folder or set cancelled
         * at a chosen step.
         */
        var onWaiting: (String) -> Unit = {}
        override var cancelled = false

        override fun askPin(note: String, error: String?): String? {
            errors.add(error)
            return pins.removeFirstOrNull()
        }

        override fun chooseCertificate(titles: List<String>): Int? {
            this.titles = titles
            return choice
        }

        override fun showWaiting(message: String, cancellable: Boolean) = onWaiting(message)

        override fun hideWaiting() {}
    }

    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh service.
     */
    private val service = TokenService(RtPkcs11Module())

    @After
    fun shutdown() = service.shutdown()

    /**
     * Returns the TokenError's message, so tests can compare the exact text; the test fails if no
     * TokenError is thrown.
     */
    private fun failure(action: () -> Unit) = assertThrows(TokenError::class.java, action).message!!

    @Test
    fun selectTakesTheOnlyPairWithoutAsking() {
        TestToken.insert("0aff")
        val ui = Ui("12345678")
        val selected = service.select(ui)
        assertEquals("0aff", selected.getString("id"))
        assertEquals("SN=Иванов, G=Иван, CN=\"Иванов Иван\"", selected.getString("subject"))
        assertEquals("1a2b", selected.getString("serial"))
        assertEquals("2026-01-01", selected.getString("from"))
        assertEquals("2026-12-31", selected.getString("to"))
        // titles stays null because chooseCertificate is never called when there is only one pair.
        assertNull(ui.titles)
    }

    @Test
    fun selectAsksWhichOfTwoPairs() {
        TestToken.insert("01", "02")
        val ui = Ui("12345678").apply { choice = 1 }
        assertEquals("02", service.select(ui).getString("id"))
        assertEquals(2, ui.titles!!.size)
    }

    @Test
    fun signMakesADetachedCmsOfTheData() {
        TestToken.insert("01")
        val ui = Ui("12345678")
        val data = "документ".toByteArray()
        TestToken.assertSigns(service.sign(ui, service.select(ui).getString("id"), data), data)
    }

    @Test
    fun keyPulledOutDuringSignIsOpenedAgainOnce() {
        val folder = TestToken.insert("01")
        // Renaming the token folder away and back makes the key leave and return.
        val away = File(folder.path + ".away")
        val ui = Ui("12345678")
        service.select(ui)
        // The key leaves when signing first starts and comes back when the app asks for it again.
        var pulled = false
        // pulled lets the key leave only on the first signing message. renameTo returns false if
        // the rename fails, and then assertTrue(pulled) fails the test.
        ui.onWaiting = { message ->
            if (message.startsWith("Идёт подпись") && !pulled) pulled = folder.renameTo(away)
            if (message.startsWith("Поднесите ключ ещё раз")) away.renameTo(folder)
        }
        val data = byteArrayOf(1, 2, 3)
        TestToken.assertSigns(service.sign(ui, "01", data), data)
        assertTrue(pulled)
        // The only PIN request is the one made during select, with no error, so reopening after
        // the key came back did not ask for the PIN again.
        assertEquals(listOf(null), ui.errors)
    }

    @Test
    fun otherKeyErrorsAreNotRetried() {
        val folder = TestToken.insert("01")
        val ui = Ui("12345678")
        service.select(ui)
        // The key file is deleted while the token folder stays in place. The test expects the
        // C_Sign error to be reported with its code, not retried.
        File(folder, "01.key").delete()
        assertEquals("подпись: ошибка ключа CKR_OBJECT_HANDLE_INVALID в C_Sign", failure { service.sign(ui, "01", byteArrayOf(1)) })
    }

    @Test
    fun diagnoseWithAndWithoutPin() {
        TestToken.insert("01")
        val report = service.diagnose(Ui("12345678"))
        assertTrue(report, report.startsWith("✔ Ключ обнаружен\n✔ Ключ: Test token · серийный номер 0042"))
        assertTrue(report, report.contains("✔ ПИН-код принят\nЗакрытых ключей ГОСТ 2012-256 в формате PKCS#11: 1"))
        assertTrue(report, report.endsWith("Пар «сертификат ГОСТ 2012-256 + закрытый ключ»: 1\n  • Иванов Иван · до 31.12.2026\nЭтим ключом можно подписывать с телефона."))
        // Ui(null) cancels the PIN request, so the report can only count the certificates that are
        // visible without logging in.
        val certificatesOnly = service.diagnose(Ui(null))
        assertTrue(certificatesOnly, certificatesOnly.endsWith("(видны без ПИН-кода): 1\nПИН-код не введён — закрытые ключи не проверялись"))
    }

    @Test
    fun emptyAndWrongPinsAreAskedAgain() {
        TestToken.insert("01")
        // An empty PIN, then a wrong one, then the right one: three requests, the first with no
        // error and each retry showing why the previous PIN was refused.
        val ui = Ui("", "0000", "12345678")
        assertEquals("01", service.select(ui).getString("id"))
        assertEquals(3, ui.errors.size)
        assertNull(ui.errors[0])
        assertTrue(ui.errors[1]!!.startsWith("Пустым ПИН-код не бывает"))
        assertTrue(ui.errors[2]!!.startsWith("Неверный ПИН-код"))
    }

    @Test
    fun tenWrongPinsLockTheKey() {
        TestToken.insert("01")
        val locked = "ПИН-код ключа заблокирован. Разблокировка — ПИН-кодом администратора в «Панели управления Рутокен»"
        // Array(11) queues eleven wrong PINs, so the queue does not run out before the lock that
        // the test's name puts at ten.
        assertEquals(locked, failure { service.select(Ui(*Array(11) { "0000" })) })
        // A new select with the right PIN gets the same message, so the lock outlasts the call
        // that caused it.
        assertEquals(locked, failure { service.select(Ui("12345678")) })
    }

    @Test
    fun keyWithoutPairsCannotSelect() {
        val folder = TestToken.insert("01")
        // Without the key file the certificate has no private key beside it, so the token has no
        // pair to offer.
        File(folder, "01.key").delete()
        assertTrue(failure { service.select(Ui("12345678")) }.startsWith("на ключе нет сертификата ГОСТ 2012-256 с закрытым ключом"))
    }

    @Test
    fun signWithAnIdNotOnTheKeyIsRefused() {
        TestToken.insert("01")
        val ui = Ui("12345678")
        service.select(ui)
        // Only 01 is on the token, so the id 02 passed to sign matches no pair.
        assertEquals("на ключе нет выбранного сертификата — нажмите кнопку подписи ещё раз", failure { service.sign(ui, "02", byteArrayOf(1)) })
    }

    @Test
    fun cancelWhileWaitingForTheKey() {
        // The folder does not exist, so the service waits for a key. The first waiting message
        // sets cancelled.
        System.setProperty("token.dir", File(TestToken.insert().path, "absent").path)
        val ui = Ui("12345678")
        ui.onWaiting = { ui.cancelled = true }
        assertEquals("отменено", failure { service.select(ui) })
    }
}
