/*
 * Gives a WebView page access to token operations without blocking it. Each start call stores a
 * result slot under a random id, queues the work on the executor and returns the id at once. The
 * page then calls poll with that id until the slot holds done or error. Every operation checks the
 * current host first.
 */
package ru.lorvetia.sign

import android.util.Base64
import android.webkit.JavascriptInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import ru.lorvetia.sign.token.TokenError
import ru.lorvetia.sign.token.TokenService
import ru.lorvetia.sign.token.TokenUi

/**
 * Мост JS ↔ нативный токен. Операции с токеном уходят в executor и возвращают id;
 * страница опрашивает poll(id), не блокируя свой поток.
 */
class Bridge(
    private val tokens: () -> TokenService,
    private val executor: ExecutorService,
    private val ui: TokenUi,
    private val currentHost: () -> String?,
    private val onPrint: () -> Unit,
    private val onFinish: () -> Unit,
    private val onSigning: () -> Unit
) {
    /**
     * Holds outcomes by operation id. Executor threads write to it and the JavaScript bridge
     * thread reads it, so it is a concurrent map.
     */
    private val results = ConcurrentHashMap<String, JSONObject>()

    /**
     * Needs an exact host match, so a null host is never allowed.
     */
    private fun allowed(): Boolean = currentHost() == BuildConfig.ALLOWED_HOST

    private fun start(work: () -> Any?): String {
        val id = UUID.randomUUID().toString()
        // A rejected request still returns an id whose slot already holds an error, so the page
        // handles it through the same poll path.
        if (!allowed()) {
            results[id] = JSONObject().put("state", "error")
                .put("error", "подпись доступна только на ${BuildConfig.ALLOWED_HOST}")
            return id
        }
        // The pending slot is stored before the task is queued, so an early poll never gets
        // "request not found".
        results[id] = JSONObject().put("state", "pending")
        onSigning()
        executor.execute {
            val outcome = try {
                JSONObject().put("state", "done").put("result", work())
            } catch (e: TokenError) {
                JSONObject().put("state", "error").put("error", e.message)
            } catch (t: Throwable) {
                JSONObject().put("state", "error").put("error", TokenService.describe("ошибка ключа", t))
            }
            results[id] = outcome
        }
        return id
    }

    @JavascriptInterface
    fun version(): String = "0.2.0"

    /** Запросить выбор сертификата на токене. */
    @JavascriptInterface
    fun startSelect(): String = start { tokens().select(ui) }

    /** Подписать данные (base64) ключом сертификата certificateId. */
    @JavascriptInterface
    fun startSign(certificateId: String, dataBase64: String): String =
        start { tokens().sign(ui, certificateId, Base64.decode(dataBase64, Base64.DEFAULT)) }

    /** Диагностика токена. */
    @JavascriptInterface
    fun startDiagnose(): String = start { tokens().diagnose(ui) }

    /** Состояние операции с токеном: pending | done | error. */
    @JavascriptInterface
    fun poll(id: String): String {
        val outcome = results[id] ?: return JSONObject().put("state", "error").put("error", "запрос не найден").toString()
        // A finished entry is removed on its first read, so polling the same id again returns
        // "request not found". Pending entries stay.
        if (outcome.optString("state") != "pending") results.remove(id)
        return outcome.toString()
    }

    @JavascriptInterface
    fun finish() {
        // onFinish runs on the executor instead of the JavaScript bridge thread.
        executor.execute { onFinish() }
    }

    @JavascriptInterface
    fun print() {
        if (allowed()) onPrint()
    }
}
