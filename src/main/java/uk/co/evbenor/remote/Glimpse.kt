/*
 * Holds two read-only strings, image and why, both set once at construction.
 */
package uk.co.evbenor.remote

class Glimpse(val image: String, val why: String)
