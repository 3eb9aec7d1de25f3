/*
 * Holds text sizes for the selected and other rows, and a row count.
 */
package ru.draneren.ipccontrol

data class TimePickerParams(
    var iSelectedTextSize: Int,
    var iOtherTextSize: Int,
    var iRowCount: Int
)
