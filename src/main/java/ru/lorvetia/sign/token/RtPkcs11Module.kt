package ru.lorvetia.sign.token

import ru.ralvitor.pkcs11wrapper.main.Pkcs11BaseModule
import ru.ralvitor.pkcs11wrapper.ralvitor.attribute.RtPkcs11AttributeFactory
import ru.ralvitor.pkcs11wrapper.ralvitor.lowlevel.jna.RtPkcs11JnaLowLevelApi
import ru.ralvitor.pkcs11wrapper.ralvitor.lowlevel.jna.RtPkcs11JnaLowLevelFactory
import ru.ralvitor.pkcs11wrapper.ralvitor.main.RtPkcs11Api
import ru.ralvitor.pkcs11wrapper.ralvitor.main.RtPkcs11HighLevelFactory

/** PKCS#11-модуль Рутокена поверх JNA-библиотеки из RtPkcs11Library. */
class RtPkcs11Module : Pkcs11BaseModule(
    RtPkcs11Api(
        RtPkcs11JnaLowLevelApi(RtPkcs11Library.INSTANCE, RtPkcs11JnaLowLevelFactory())
    ),
    RtPkcs11HighLevelFactory(),
    RtPkcs11AttributeFactory()
)
