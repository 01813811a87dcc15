package uk.co.evbenor.remote

/** What a pairing link carries: where to go, which code to use, and what to verify it against. */
data class PairLink(val address: String, val code: String, val fingerprint: String)
