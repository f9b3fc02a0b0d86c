/*
 * An exception that carries only a message and no cause.
 */
package errors

class BluException(message: String) : Exception(message)
