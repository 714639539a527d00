/*
 * Sets up the process once at startup: BouncyCastle goes first among security providers, the token
 * transport is connected, and update checks are scheduled. Each step fails on its own without
 * stopping the app. tokenStartupError can only be set here, and other components read it and the
 * other fields as shared process state.
 */
package ru.lorvetia.sign

import android.app.Application
import java.lang.ref.WeakReference
import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider
import ru.rutoken.rtpcscbridge.RtPcscBridge

/**
 * Точка входа приложения: регистрирует криптопровайдер, подключает транспорт Рутокена
 * и планирует проверку обновлений.
 */
class App : Application() {

    /**
     * A weak reference, so that keeping it in the application object does not keep a destroyed
     * activity alive.
     */
    var foreground: WeakReference<MainActivity>? = null

    /** Идёт ли прямо сейчас операция подписи. */
    @Volatile
    var signingActive: Boolean = false

    /** Причина, по которой Рутокен недоступен, или null, если транспорт подключён. */
    @Volatile
    var tokenStartupError: String? = null
        private set

    override fun onCreate() {
        super.onCreate()

        // BouncyCastle регистрируется первым провайдером.
        val provider = BouncyCastleProvider()
        // insertProviderAt does nothing if a provider with that name is already installed, so
        // removing it first makes sure it ends up at position 1.
        Security.removeProvider(provider.name)
        Security.insertProviderAt(provider, 1)

        // Сбой подключения Рутокена только запоминается: кабинет продолжает работать без подписи.
        try {
            RtPcscBridge.setAppContext(this)
            RtPcscBridge.getTransportExtension().attachToLifecycle(this, true)
        } catch (e: Exception) {
            tokenStartupError =
                "Рутокен недоступен: ${e.javaClass.simpleName}. Кабинет работает; подпись можно поставить на компьютере."
        } catch (e: LinkageError) {
            tokenStartupError =
                "Библиотека Рутокен не поддерживается этим устройством. Кабинет работает; подпись можно поставить на компьютере."
        }

        // Ошибка планирования проверки обновлений не должна мешать запуску.
        runCatching { AppUpdates.schedule(this) }
    }
}
