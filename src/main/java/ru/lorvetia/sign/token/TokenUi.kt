/*
 * Defines callbacks for PIN entry, choosing a certificate by list index, and a waiting indicator
 * whose cancelled flag reports a Cancel press.
 */
package ru.lorvetia.sign.token

/**
 * Диалоги с пользователем при работе с токеном.
 */
interface TokenUi {
    /** Спросить PIN. */
    fun askPin(note: String, error: String?): String?

    /** Выбрать сертификат из списка. Возвращает индекс. */
    fun chooseCertificate(titles: List<String>): Int?

    /** Пользователь нажал «Отмена» на ожидании. */
    val cancelled: Boolean

    fun showWaiting(message: String, cancellable: Boolean)
    fun hideWaiting()
}
