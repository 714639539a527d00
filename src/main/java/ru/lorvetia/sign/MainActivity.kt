/*
 * The cabinet screen: a WebView that shows the cabinet and hands its page a Bridge named "sign".
 * The activity is also the Bridge's TokenUi: each dialog is shown on the UI thread while the
 * executor thread that asked waits for the answer.
 */
package ru.lorvetia.sign

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.print.PrintManager
import android.text.InputType
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import ru.lorvetia.sign.token.RtPkcs11Module
import ru.lorvetia.sign.token.TokenError
import ru.lorvetia.sign.token.TokenService
import ru.lorvetia.sign.token.TokenUi

/** Кабинет в WebView с мостом к токену. */
class MainActivity : Activity(), TokenUi {
    private val app get() = application as App
    private val executor = Executors.newSingleThreadExecutor()

    /** Made on first use, on the executor, which alone touches it. */
    private var service: TokenService? = null
    private lateinit var web: WebView
    private var waiting: AlertDialog? = null

    @Volatile
    override var cancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // With a client of its own, the WebView opens the cabinet's links itself.
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(
            Bridge(
                tokens = {
                    app.tokenStartupError?.let { throw TokenError(it) }
                    service ?: TokenService(RtPkcs11Module()).also { service = it }
                },
                executor = executor,
                ui = this,
                // The WebView is read on the UI thread only; the page calls the bridge on another.
                currentHost = { onUiThread { web.url?.let { Uri.parse(it).host } } },
                onPrint = {
                    runOnUiThread {
                        val name = getString(R.string.app_name)
                        (getSystemService(PRINT_SERVICE) as PrintManager).print(name, web.createPrintDocumentAdapter(name), null)
                    }
                },
                onFinish = {
                    service?.finish()
                    app.signingActive = false
                },
                onSigning = { app.signingActive = true },
            ),
            "sign",
        )
        setContentView(web)
        web.loadUrl(BuildConfig.BASE_URL)
    }

    override fun onResume() {
        super.onResume()
        app.foreground = WeakReference(this)
    }

    override fun onPause() {
        if (app.foreground?.get() === this) app.foreground = null
        super.onPause()
    }

    override fun onDestroy() {
        executor.execute { service?.shutdown() }
        executor.shutdown()
        super.onDestroy()
    }

    private fun <T> onUiThread(work: () -> T): T = FutureTask(work).also { runOnUiThread(it) }.get()

    /** Shows the dialog on the UI thread and waits for its answer; Cancel answers null. */
    private fun <T> ask(dialog: (CompletableFuture<T?>) -> AlertDialog.Builder): T? {
        val answer = CompletableFuture<T?>()
        runOnUiThread {
            dialog(answer)
                .setNegativeButton("Отмена") { _, _ -> answer.complete(null) }
                .setOnCancelListener { answer.complete(null) }
                .show()
        }
        return answer.get()
    }

    override fun askPin(note: String, error: String?): String? = ask { answer ->
        val field = EditText(this)
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        AlertDialog.Builder(this)
            .setMessage(if (error == null) note else "$error\n\n$note")
            .setView(field)
            .setPositiveButton("OK") { _, _ -> answer.complete(field.text.toString()) }
    }

    override fun chooseCertificate(titles: List<String>): Int? = ask { answer ->
        AlertDialog.Builder(this)
            .setTitle("Выберите сертификат")
            .setItems(titles.toTypedArray()) { _, index -> answer.complete(index) }
    }

    override fun showWaiting(message: String, cancellable: Boolean) {
        cancelled = false
        runOnUiThread {
            waiting?.dismiss()
            val dialog = AlertDialog.Builder(this).setMessage(message).setCancelable(false)
            if (cancellable) dialog.setNegativeButton("Отмена") { _, _ -> cancelled = true }
            waiting = dialog.show()
        }
    }

    override fun hideWaiting() {
        runOnUiThread {
            waiting?.dismiss()
            waiting = null
        }
    }
}
