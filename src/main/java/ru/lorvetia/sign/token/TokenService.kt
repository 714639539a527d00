/*
 * Talks to a Rutoken device through the PKCS#11 wrapper to find GOST 2012-256 certificate and
 * private-key pairs, let the user pick one, and produce detached CMS signatures with it. It also
 * builds a step-by-step diagnostic text report. The module is initialized lazily. open() waits for
 * a token, opens a session and logs in, and keeps the session, login guard and PIN in fields
 * across calls until finish() or shutdown() clears them. select() fills containers, and sign()
 * matches the requested id against them by lower-case hex CKA_ID, rebuilding them when the session
 * was dropped. Failures surface as TokenError with a text built by describe().
 */
package ru.lorvetia.sign.token

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.X509CertificateHolder
import org.json.JSONObject
import ru.rutoken.pkcs11wrapper.constant.IPkcs11ReturnValue
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue.CKR_PIN_INCORRECT
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue.CKR_PIN_INVALID
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue.CKR_PIN_LEN_RANGE
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue.CKR_PIN_LOCKED
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11ReturnValue.CKR_USER_ALREADY_LOGGED_IN
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11UserType
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs
import ru.rutoken.pkcs11wrapper.main.Pkcs11Exception
import ru.rutoken.pkcs11wrapper.main.Pkcs11Module
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session
import ru.rutoken.pkcs11wrapper.main.Pkcs11Token
import ru.rutoken.pkcs11wrapper.`object`.certificate.Pkcs11X509PublicKeyCertificateObject
import ru.rutoken.pkcs11wrapper.`object`.key.Pkcs11Gost256PrivateKeyObject

/** True for an attribute value that is missing or empty, such as an unreadable CKA_ID. */
@OptIn(ExperimentalContracts::class)
private fun ByteArray?.isNullOrEmpty(): Boolean {
    contract { returns(false) implies (this@isNullOrEmpty != null) }
    return this == null || isEmpty()
}

/**
 * Работа с ГОСТ-ключом Рутокен через Pkcs11Wrapper по NFC или USB. Методы блокируют поток:
 * ожидание ключа и ввод ПИН-кода идут синхронно.
 */
class TokenService(private val module: Pkcs11Module) {

    /**
     * Set only after initializeModule succeeds, so a failed start is retried on the next call.
     * Only shutdown() resets it.
     */
    private var initialized = false
    /**
     * Cached PIN, reused by open() without prompting. It is stored before login is confirmed and
     * cleared on a wrong PIN or by finish().
     */
    private var pin: String? = null
    /**
     * Pairs found by the last inventory. They are filled by select(), or by sign() after
     * reopening, and are emptied by finish().
     */
    private var containers: List<Container> = emptyList()

    // Сессия и вход переживают вызовы и закрываются явно.
    private var session: Pkcs11Session? = null
    /**
     * Guard returned by session login. close() releases it before the session, and it stays null
     * when the token reported that the user was already logged in.
     */
    private var login: AutoCloseable? = null

    /** Запускает библиотеку Рутокен — один раз, как только понадобился ключ. */
    private fun initialize() {
        if (initialized) return
        try {
            // A TokenError is rethrown as is so its message is not prefixed a second time.
            // Anything else is wrapped with the step name.
            module.initializeModule(Pkcs11InitializeArgs.Builder().setOsLockingOk(true).build())
        } catch (e: TokenError) {
            throw e
        } catch (e: Exception) {
            throw TokenError(describe("запуск библиотеки Рутокен", e))
        }
        initialized = true
    }

    /** Явно отключает библиотеку. */
    fun shutdown() {
        finish()
        // Finalization failures are swallowed so shutdown never throws, and the flag is reset even
        // if finalizeModule failed.
        if (initialized) runCatching { module.finalizeModule() }
        initialized = false
    }

    /**
     * Первый подключённый слот. Опрашивает список слотов до двух минут, пока ключ не появится
     * или пользователь не отменит ожидание.
     */
    private fun waitToken(ui: TokenUi, message: String): Pkcs11Token {
        initialize()
        // 120 000 ms is the two-minute limit checked after each empty poll.
        val deadline = System.currentTimeMillis() + 120_000
        var shown = false
        try {
            while (true) {
                val slots = try {
                    // The true argument asks PKCS#11 for slots that have a token present, so an
                    // empty list means no key is attached yet.
                    module.getSlotList(true)
                } catch (e: TokenError) {
                    throw e
                } catch (e: Exception) {
                    throw TokenError(describe("поиск ключа", e))
                }
                // Only the first slot is used. With two keys attached, the second is ignored.
                if (slots.isNotEmpty()) return slots.first().token
                // The waiting dialog appears only after the first empty poll, so a key that is
                // already present never flashes it.
                if (!shown) {
                    ui.showWaiting(message, true)
                    shown = true
                }
                // Cancellation is checked once per round. With the 300 ms sleep, a cancel is
                // noticed within about one pause plus one slot query.
                if (ui.cancelled) throw TokenError("отменено")
                if (System.currentTimeMillis() > deadline) {
                    throw TokenError("ключ не обнаружен за 2 минуты")
                }
                Thread.sleep(300)
            }
        } finally {
            // Runs on return, cancel, timeout and error alike, but hides only a dialog this call
            // opened.
            if (shown) ui.hideWaiting()
        }
    }

    /** Спрашивает PIN-код, повторяя запрос с пояснением при пустом вводе (null — отмена). */
    private fun askPin(ui: TokenUi, note: String, error: String? = null): String? {
        // The parameter is shadowed so the loop can replace the caller's message. After the first
        // empty entry, EMPTY_PIN is shown instead.
        var error = error
        while (true) {
            // A null from the UI means cancel and is passed up as null. Empty input loops until
            // the user types something or cancels.
            val entered = ui.askPin(note, error) ?: return null
            if (entered.isNotEmpty()) return entered
            error = EMPTY_PIN
        }
    }

    /** Показывает «держите ключ у телефона». */
    private fun holding(ui: TokenUi, message: String) = ui.showWaiting(message, false)

    /**
     * Ждёт ключ, открывает сеанс и входит по ПИН-коду. ПИН-код, введённый раньше, используется повторно;
     * при неверном ПИН-коде он запрашивается снова.
     */
    private fun open(ui: TokenUi, message: String) {
        // Releases any session and login left from an earlier call before opening a new one. The
        // cached PIN survives this.
        close()
        var enteredPin = pin ?: (askPin(ui, PIN_NOTE) ?: throw TokenError("ввод ПИН-кода отменён"))
        pin = enteredPin

        while (true) {
            // The token is waited for again on every pass, because after a wrong PIN the key may
            // have been removed while the user typed.
            val token = waitToken(ui, message)
            holding(ui, HOLD)
            val opened = try {
                token.openSession(false)
            } catch (e: TokenError) {
                throw e
            } catch (e: Exception) {
                throw TokenError(describe("открытие сеанса", e))
            }
            // The session is stored before login so that close() can release it if login fails.
            session = opened
            try {
                login = opened.login(Pkcs11UserType.CKU_USER, enteredPin)
                return
            } catch (e: Pkcs11Exception) {
                // An existing login counts as success. login stays null, so close() later closes
                // only the session.
                if (e.code.isOneOf(CKR_USER_ALREADY_LOGGED_IN)) return
                // On a wrong or malformed PIN, the session is closed, the cached PIN is forgotten
                // and the dialog is hidden before re-prompting with a warning. The loop then
                // reopens everything with the new PIN.
                if (e.code.isOneOf(CKR_PIN_INCORRECT, CKR_PIN_LEN_RANGE, CKR_PIN_INVALID)) {
                    close()
                    pin = null
                    ui.hideWaiting()
                    enteredPin = askPin(
                        ui,
                        PIN_NOTE,
                        "Неверный ПИН-код. Введите ещё раз — после нескольких ошибок ключ блокируется",
                    ) ?: throw TokenError("ввод ПИН-кода отменён")
                    pin = enteredPin
                    continue
                }
                // A locked PIN is final: no retry, the session is closed and the lock message is
                // thrown.
                if (e.code.isOneOf(CKR_PIN_LOCKED)) {
                    close()
                    throw TokenError(PIN_LOCKED)
                }
                // Any other login error code also closes the session before it is reported with
                // its step name.
                close()
                throw TokenError(describe("вход по ПИН-коду", e))
            }
        }
    }

    private fun close() {
        // Each close is isolated so that a failing logout cannot keep the session from closing.
        // Both fields are nulled regardless.
        runCatching { login?.close() }
        runCatching { session?.close() }
        login = null
        session = null
    }

    /** Завершает сессию и забывает ПИН. */
    fun finish() {
        // Unlike close(), this also forgets the PIN and the pairs, so the next select() prompts
        // again.
        close()
        pin = null
        containers = emptyList()
    }

    // ---- сканирование ----

    /** Пары сертификат+ключ, реально доступные по этому токену. */
    private fun inventory(current: Pkcs11Session): Inventory {
        // Pairs keys and certificates by CKA_ID. Keys are indexed by the hex of their id, then
        // each certificate's id is looked up. For example, id bytes 0x0A, 0xFF become "0aff".
        val objects = current.objectManager
        val keys: List<Pkcs11Gost256PrivateKeyObject> = try {
            objects.findObjectsAtOnce(Pkcs11Gost256PrivateKeyObject::class.java)
        } catch (e: TokenError) {
            throw e
        } catch (e: Exception) {
            throw TokenError(describe("поиск закрытых ключей", e))
        }
        val keyById = HashMap<String, Pkcs11Gost256PrivateKeyObject>()
        for (key in keys) {
            // Keys whose id cannot be read or is empty are dropped. If two keys share an id, the
            // later one overwrites the earlier.
            val id = runCatching { key.getIdAttributeValue(current).byteArrayValue }.getOrNull()
            if (!id.isNullOrEmpty()) keyById[hex(id)] = key
        }
        val certs = try {
            objects.findObjectsAtOnce(Pkcs11X509PublicKeyCertificateObject::class.java)
        } catch (e: TokenError) {
            throw e
        } catch (e: Exception) {
            throw TokenError(describe("поиск сертификатов", e))
        }

        val containers = ArrayList<Container>()
        var gost512 = 0
        var other = 0
        var noId = 0
        for (cert in certs) {
            // The certificate value is parsed as DER. Values that fail to read or parse go into
            // the "other" count.
            val holder = runCatching { X509CertificateHolder(cert.getValueAttributeValue(current).byteArrayValue) }
                .getOrNull()
            if (holder == null) {
                // нечитаемый сертификат считается «другим»
                other++
                continue
            }
            // The public-key algorithm OID decides the bucket. Only 256-bit GOST certificates are
            // paired with keys.
            when (holder.subjectPublicKeyInfo.algorithm.algorithm) {
                RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256 -> {
                    val id = runCatching { cert.getIdAttributeValue(current).byteArrayValue }.getOrNull()
                    if (id.isNullOrEmpty()) {
                        noId++
                    } else {
                        val key = keyById[hex(id)]
                        // A 256-bit certificate whose id matches no key is counted nowhere.
                        // Example: one paired 256 certificate, one 512 and one unreadable give
                        // containers=1, gost512=1 and other=1.
                        if (key != null) containers.add(Container(id, holder, key))
                    }
                }
                RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512 -> gost512++
                else -> other++
            }
        }
        // certs.size is the total number of certificates, and keys.size is every GOST-256 private
        // key found, paired or not.
        return Inventory(containers, certs.size, gost512, other, noId, keys.size)
    }

    /**
     * Проверка ключа по шагам: каждый шаг выполняется отдельно, а его результат записывается в отчёт,
     * чтобы было видно, на каком шаге ключ отказывает.
     */
    fun diagnose(ui: TokenUi): String {
        val report = ArrayList<String>()
        // The PIN is asked before waiting for the key. Cancel is not an error here: it means a
        // certificate-only check.
        val enteredPin = askPin(
            ui,
            "Введите ПИН-код ключа (если его не меняли — заводской 12345678), затем поднесите ключ к телефону. "
                + "«Отмена» — проверить без ПИН-кода (только сертификаты)",
        )
        val token = try {
            waitToken(
                ui,
                "Поднесите ключ Рутокен к задней крышке телефона или вставьте его в разъём USB Type-C",
            )
        } catch (e: TokenError) {
            // If the key is not found or waiting is cancelled, the report is that single line,
            // with no verdict.
            return "✖ ${e.message}"
        }
        holding(ui, HOLD)
        try {
        report.add("✔ Ключ обнаружен")

        // probe records a failure and returns null, so a missing token info line does not stop the
        // later steps.
        val info = probe(report, "сведения о ключе") { token.tokenInfo }
        if (info != null) report.add("✔ Ключ: ${info.label.trim()} · серийный номер ${info.serialNumber.trim()}")

        // The session is local: diagnose never touches the session, login or pin fields.
        val current = probe(report, "открытие сеанса") { token.openSession(false) } ?: return verdict(report, null)
        try {
            // Counting before login shows which certificates are public.
            val visibleCerts = probe(report, "поиск сертификатов без ПИН-кода") {
                current.objectManager
                    .findObjectsAtOnce(Pkcs11X509PublicKeyCertificateObject::class.java).size
            }
            if (visibleCerts != null) {
                report.add("✔ Сертификатов в формате PKCS#11 (видны без ПИН-кода): $visibleCerts")
            }

            if (enteredPin == null) {
                report.add("ПИН-код не введён — закрытые ключи не проверялись")
                // The hint appears only for an exact zero. A failed search (null) already has its
                // own error line.
                if (visibleCerts == 0) {
                    report.add(NO_PUBLIC_CERTIFICATES)
                }
            } else {
                var login: Pkcs11Session.LoginGuard? = null
                try {
                    login = current.login(Pkcs11UserType.CKU_USER, enteredPin)
                } catch (e: Pkcs11Exception) {
                    // An existing login falls through to "PIN accepted" with no guard to close.
                    if (e.code.isOneOf(CKR_USER_ALREADY_LOGGED_IN)) {
                        // вход уже выполнен — продолжаем без нового
                    } else {
                        if (e.code.isOneOf(CKR_PIN_INCORRECT, CKR_PIN_LEN_RANGE, CKR_PIN_INVALID)) {
                            report.add(
                                "✖ Неверный ПИН-код — ключи не проверялись. "
                                    + "Повторите проверку с правильным ПИН-кодом (после нескольких ошибок ключ блокируется)",
                            )
                        } else if (e.code.isOneOf(CKR_PIN_LOCKED)) {
                            report.add("✖ $PIN_LOCKED")
                        } else {
                            report.add("✖ ${describe("вход по ПИН-коду", e)}")
                        }
                        // Every other login failure ends with a report and no verdict.
                        return verdict(report, null)
                    }
                }
                report.add("✔ ПИН-код принят")

                try {
                    // If the inventory fails, probe logs the error and the report ends without a
                    // verdict.
                    val ops = probe(report, "поиск ключевых пар") { inventory(current) }
                        ?: return verdict(report, null)
                    report.add("Закрытых ключей ГОСТ 2012-256 в формате PKCS#11: ${ops.keys}")
                    if (ops.gost512 > 0) {
                        report.add(
                            "Сертификатов ГОСТ 2012-512: ${ops.gost512} (с телефона не поддерживаются)",
                        )
                    }
                    if (ops.other > 0) report.add("Других сертификатов (не ГОСТ 2012-256): ${ops.other}")
                    if (ops.withoutId > 0) {
                        report.add("Сертификатов без идентификатора CKA_ID: ${ops.withoutId} (не связаны с ключом)")
                    }
                    report.add("Пар «сертификат ГОСТ 2012-256 + закрытый ключ»: ${ops.containers.size}")
                    for (container in ops.containers) report.add("  • ${title(container.certificate)}")
                    // True when at least one pair exists. False appends the explanation of why
                    // this key cannot sign from the phone.
                    return verdict(report, ops.containers.isNotEmpty())
                } finally {
                    // Cleanup runs in order: logout here, then the session close and the dialog
                    // hide in the outer finally blocks. Logout and close are guarded so that they
                    // do not mask the returned report.
                    runCatching { login?.close() }
                }
            }
        } finally {
            runCatching { current.close() }
        }
            // Reached on the no-PIN path, which falls out of the inner branches without returning.
            return verdict(report, null)
        } finally {
            ui.hideWaiting()
        }
    }

    /**
     * Appends the closing sentence chosen by usable (null adds nothing) and joins all lines with
     * newlines.
     */
    private fun verdict(report: MutableList<String>, usable: Boolean?): String {
        when (usable) {
            true -> report.add("Этим ключом можно подписывать с телефона.")
            false -> report.add(
                "С телефона этим ключом подписать нельзя: закрытого ключа ГОСТ 2012-256 в формате PKCS#11 "
                    + "нет (вероятно, подпись записана как контейнер КриптоПро или ФКН). Нужен перевыпуск "
                    + "сертификата в формате «Активный токен» (PKCS#11, неизвлекаемый ключ), либо подписывайте "
                    + "на компьютере с КриптоПро.",
            )
            null -> Unit
        }
        return report.joinToString("\n")
    }

    // ---- действия ----

    /** Открывает ключ, находит пары сертификат+ключ и даёт выбрать сертификат; возвращает сведения о нём. */
    fun select(ui: TokenUi): JSONObject {
        try {
            open(ui, "Поднесите ключ Рутокен к задней крышке телефона или вставьте его в разъём USB Type-C")
            // open() returns only after storing the session, which this inventory then uses.
            containers = inventory(session!!).containers
        } catch (e: TokenError) {
            // Any failure clears the session, PIN and pairs, so nothing half-open is reused.
            // Errors that are not TokenError are wrapped with the step name.
            finish(); throw e
        } catch (e: Exception) {
            finish(); throw TokenError(describe("поиск ключевых пар", e))
        } finally {
            ui.hideWaiting()
        }
        // With no pairs, everything is cleared, the PIN included, before the explanatory error.
        if (containers.isEmpty()) {
            finish()
            throw TokenError(
                "на ключе нет сертификата ГОСТ 2012-256 с закрытым ключом в формате PKCS#11. "
                    + "Нажмите «Проверить ключ» — проверка покажет, что записано на ключе. "
                    + "Если подпись записана как контейнер КриптоПро или ФКН, с телефона ею подписать нельзя — "
                    + "подпишите на компьютере с КриптоПро или перевыпустите сертификат в формате «Активный токен» (PKCS#11)",
            )
        }
        // A single pair is taken without asking. A null choice means cancel, which clears state.
        // On success, the session and PIN stay open for sign().
        val index = if (containers.size == 1) 0 else ui.chooseCertificate(containers.map { title(it.certificate) })
            ?: run { finish(); throw TokenError("сертификат не выбран") }
        val container = containers[index]
        // id is lower-case hex, serial is the BigInteger in lower-case hex without leading zeros,
        // and dates are UTC yyyy-MM-dd.
        return JSONObject()
            .put("id", hex(container.id))
            .put("subject", subject(container.certificate))
            .put("serial", container.certificate.serialNumber.toString(16))
            .put("from", isoDate(container.certificate.notBefore))
            .put("to", isoDate(container.certificate.notAfter))
    }

    /**
     * Подписывает данные отсоединённой подписью CMS сертификатом с указанным id и возвращает подпись в base64.
     * Если связь с ключом прервалась, один раз открывает ключ заново и повторяет.
     */
    fun sign(ui: TokenUi, id: String, data: ByteArray): String {
        try {
            // Two attempts at most, indexed 0 and 1.
            repeat(2) { attempt ->
                try {
                    // The session is null when select() never ran, after finish(), or after a
                    // failed first attempt. Each of these leads to reopening and rebuilding the
                    // pairs.
                    if (session == null) {
                        open(ui, "Поднесите ключ ещё раз и держите, пока идёт подпись")
                        containers = inventory(session!!).containers
                    }
                    // An exact string match, so the id must be the lower-case hex that hex()
                    // produces.
                    val container = containers.firstOrNull { hex(it.id) == id }
                        ?: throw TokenError("на ключе нет выбранного сертификата — нажмите кнопку подписи ещё раз")
                    holding(ui, "Идёт подпись — не убирайте ключ от телефона")
                    val signature = signDetached(session!!, data, container.key, container.certificate)
                    return Base64.encodeToString(signature, Base64.NO_WRAP)
                } catch (e: TokenError) {
                    // A TokenError, such as a missing certificate, is thrown without closing the
                    // session or retrying.
                    throw e
                } catch (e: Exception) {
                    close() // закрываем сеанс; при потере связи с ключом пробуем ещё раз
                    // Only a lost-connection code on attempt 0 leads to a retry. For example,
                    // CKR_DEVICE_REMOVED closes the session, and attempt 1 reopens with the "bring
                    // the key again" prompt. Any failure on attempt 1 is thrown.
                    if (attempt == 1 || !lostKey(e)) throw TokenError(describe("подпись", e))
                }
            }
            throw TokenError("подпись не получилась")
        } finally {
            ui.hideWaiting()
        }
    }

    // ---- хелперы ----

    companion object {
        /**
         * Compares numeric codes, so any IPkcs11ReturnValue implementation matches by value, not
         * by identity.
         */
        private fun IPkcs11ReturnValue.isOneOf(vararg values: Pkcs11ReturnValue): Boolean =
            values.any { it.asLong == asLong }

        private val surnameOid = BCStyle.SURNAME
        private val givenNameOid = BCStyle.GIVENNAME
        private val commonNameOid = BCStyle.CN

        private const val EMPTY_PIN =
            "Пустым ПИН-код не бывает: у Рутокена он есть всегда. Если его не меняли, это заводской ПИН-код " +
                "пользователя 12345678 — на компьютере КриптоПро его просто запомнил"

        private const val HOLD = "Ключ найден. Держите его у телефона, пока не закроется это окно"

        private const val NO_PUBLIC_CERTIFICATES =
            "Сертификатов в формате PKCS#11 нет — скорее всего, подпись записана как контейнер КриптоПро, " +
                "а такой ключ с телефона не подписывает. Точно покажет проверка с ПИН-кодом"

        private const val PIN_LOCKED =
            "ПИН-код ключа заблокирован. Разблокировка — ПИН-кодом администратора в «Панели управления Рутокен»"

        private const val PIN_NOTE =
            "Введите ПИН-код ключа Рутокен (если его не меняли — заводской 12345678). " +
                "После этого поднесите ключ к задней крышке телефона (NFC) или вставьте в разъём USB Type-C"

        // Коды ошибок, означающие потерю связи с ключом: подпись в этом случае повторяется после переоткрытия.
        private val LOST = listOf(
            Pkcs11ReturnValue.CKR_DEVICE_REMOVED,
            Pkcs11ReturnValue.CKR_DEVICE_ERROR,
            Pkcs11ReturnValue.CKR_TOKEN_NOT_PRESENT,
            Pkcs11ReturnValue.CKR_SESSION_HANDLE_INVALID,
            Pkcs11ReturnValue.CKR_SESSION_CLOSED,
            Pkcs11ReturnValue.CKR_TOKEN_NOT_RECOGNIZED,
        )

        /**
         * Only a Pkcs11Exception can count as a lost key. Other exceptions are never retried by
         * sign().
         */
        private fun lostKey(error: Throwable): Boolean =
            error is Pkcs11Exception && error.code.isOneOf(*LOST.toTypedArray())

        /**
         * A TokenError keeps its own message, falling back to the step name. An empty step adds no
         * "step: " prefix. Other exceptions use their message, or the class name when the message
         * is null.
         */
        fun describe(step: String, error: Throwable): String = when (error) {
            is TokenError -> error.message ?: step
            is Pkcs11Exception -> {
                val prefix = if (step.isEmpty()) "" else "$step: "
                if (lostKey(error)) {
                    "${prefix}связь с ключом прервалась — держите ключ у телефона, пока не закроется окно " +
                        "«Не убирайте ключ» (${error.code})"
                } else {
                    // The stack trace is scanned for a frame whose method name starts with C_, the
                    // PKCS#11 function naming. For example, a frame named C_Login adds " в
                    // C_Login" after the code.
                    val native = error.stackTrace.firstOrNull { it.methodName.startsWith("C_") }?.methodName
                    "${prefix}ошибка ключа ${error.code}${if (native != null) " в $native" else ""}"
                }
            }
            else -> "${if (step.isEmpty()) "" else "$step: "}${error.message ?: error.javaClass.simpleName}"
        }

        /** Выполняет подшаг; возвращает значение или null, записав строку диагностики. */
        private fun <T> probe(report: MutableList<String>, step: String, action: () -> T): T? = try {
            // Only Exception is caught. Errors still propagate to the caller.
            action()
        } catch (e: Exception) {
            report.add("✖ ${describe(step, e)}")
            null
        }

        /** Любой сбой превращает в понятный [TokenError], подписанный названием шага. */
        private fun <T> step(name: String, action: () -> T): T = try {
            action()
        } catch (e: TokenError) {
            throw e
        } catch (e: Exception) {
            throw TokenError(describe(name, e))
        }

        /**
         * Takes the first RDN for the OID and that RDN's first attribute value, trimmed. It
         * returns an empty string when the attribute is absent.
         */
        private fun value(name: X500Name, id: ASN1ObjectIdentifier): String =
            name.getRDNs(id).firstOrNull()?.first?.value?.toString()?.trim().orEmpty()

        /**
         * Produces, for example, SN=…, G=…, CN="…", leaving out empty parts. Quotes inside CN are
         * doubled, so A"B becomes CN="A""B".
         */
        fun subject(certificate: X509CertificateHolder): String {
            val name = certificate.subject
            return listOfNotNull(
                value(name, surnameOid).takeIf { it.isNotEmpty() }?.let { "SN=$it" },
                value(name, givenNameOid).takeIf { it.isNotEmpty() }?.let { "G=$it" },
                value(name, commonNameOid).takeIf { it.isNotEmpty() }?.let { "CN=\"${it.replace("\"", "\"\"")}\"" },
            ).joinToString(", ")
        }

        /**
         * Surname and given name are joined with a space, with CN used only when both are empty.
         * The expiry date uses the device's default time zone, so near midnight it can differ by a
         * day from the UTC date that isoDate gives.
         */
        fun title(certificate: X509CertificateHolder): String {
            val name = certificate.subject
            val fio = listOf(value(name, surnameOid), value(name, givenNameOid))
                .filter { it.isNotEmpty() }.joinToString(" ")
            val holder = fio.ifEmpty { value(name, commonNameOid) }
            return "$holder · до " + SimpleDateFormat("dd.MM.yyyy", Locale.US).format(certificate.notAfter)
        }

        private fun isoDate(date: Date): String {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Forces UTC so the "from" and "to" dates do not depend on the device's zone.
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(date)
        }

        /**
         * Two lower-case digits per byte, with negative bytes shown unsigned: bytes 0x0A and -1
         * give "0aff". An empty array gives an empty string.
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
