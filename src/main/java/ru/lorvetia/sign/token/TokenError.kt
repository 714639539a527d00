package ru.lorvetia.sign.token

/** Ошибка работы с токеном. */
class TokenError(message: String) : Exception(message)
