/*
 * Gives each pad button a fixed integer code; the codes skip 3, 6 and 13.
 */
package uk.co.evbenor.remote

// The pad button numbers
object PadButton {
    const val A = 1
    const val B = 2
    const val X = 4
    const val Y = 5
    const val L1 = 7
    const val R1 = 8
    const val L2 = 9
    const val R2 = 10
    const val SELECT = 11
    const val START = 12
    const val L3 = 14
    const val R3 = 15
}
