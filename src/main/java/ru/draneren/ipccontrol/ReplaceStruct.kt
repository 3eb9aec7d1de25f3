/*
 * Data class pairing two mutable strings, sSrc and sDst, with value equality and copy.
 */
package ru.draneren.ipccontrol

data class ReplaceStruct(var sSrc: String,
                         var sDst: String
)
