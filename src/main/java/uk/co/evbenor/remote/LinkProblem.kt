/*
 * An exception with a user-facing message and an unpaired flag, false unless set.
 */
package uk.co.evbenor.remote

class LinkProblem(message: String, val unpaired: Boolean = false) : Exception(message)
