package ru.lorvetia.sign.token

/** Сводка содержимого токена: найденные контейнеры и счётчики объектов. */
internal class Inventory(
    val containers: List<Container>,
    val certificates: Int,
    val gost512: Int,
    val other: Int,
    val withoutId: Int,
    val keys: Int
)
