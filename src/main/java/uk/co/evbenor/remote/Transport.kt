package uk.co.evbenor.remote

/** Sends a request body to a URL and returns the reply. */
fun interface Transport {
    /**
     * Suspends, so it must be called from a coroutine; being a fun interface, a lambda can
     * implement it.
     */
    suspend fun send(url: String, body: String?, cookie: String?, fingerprint: String): Reply
}
