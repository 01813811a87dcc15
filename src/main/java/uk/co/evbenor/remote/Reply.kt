package uk.co.evbenor.remote

/** What a TV or PC answered: the HTTP status, the body, and the Set-Cookie header if any. */
class Reply(val status: Int, val body: String, val cookie: String? = null)
