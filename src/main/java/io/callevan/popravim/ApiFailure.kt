/*
 * Exception that carries a numeric status code along with its message.
 */
package io.callevan.popravim

class ApiFailure(val status: Int, message: String) : Exception(message)
