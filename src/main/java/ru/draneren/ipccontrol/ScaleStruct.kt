package ru.draneren.ipccontrol

/**
 * Settings of one scale, all kept as non-null strings.
 */
data class ScaleStruct(
    var sName: String,      /* Название шкалы */

    var sType: String,      /* Тип шкалы */

    var sObject: String,    /* Объект с которого берется значение шкалы */

    var sCondition: String, /* Условие чтения значения шкалы */

    var sCommand: String    /* Команда, которая будет отправлена, когда пользователь указал значение шкалы */
)
