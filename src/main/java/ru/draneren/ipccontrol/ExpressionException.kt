/*
 * An unchecked exception that only carries a message, so callers need not declare it.
 */
package ru.draneren.ipccontrol

class ExpressionException(message: String) : RuntimeException(message)
