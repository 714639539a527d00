package ru.lorvetia.sign.token

import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule
import ru.rutoken.pkcs11wrapper.rutoken.attribute.RtPkcs11AttributeFactory
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelFactory
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11HighLevelFactory

/** PKCS#11-модуль Рутокена поверх JNA-библиотеки из RtPkcs11Library. */
class RtPkcs11Module : Pkcs11BaseModule(
    RtPkcs11Api(
        RtPkcs11JnaLowLevelApi(RtPkcs11Library.INSTANCE, RtPkcs11JnaLowLevelFactory())
    ),
    RtPkcs11HighLevelFactory(),
    RtPkcs11AttributeFactory()
)
