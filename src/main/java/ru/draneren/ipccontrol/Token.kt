/*
 * Pairs a TokenType with its lexeme and optional literal value.
 */
package ru.draneren.ipccontrol

class Token(
    val type: TokenType,
    val lexeme: String,
    val literal: Any?

) {
    override fun toString(): String {
        return "$type $lexeme $literal"
    }
}

enum class TokenType
