package uk.co.evbenor.remote

// A titled group of example phrases, with an optional note.
class Sayings(val title: String, val examples: List<String>, val note: String = "")
