/*
 * Holds four floats: x, y, wide and tall.
 */
package uk.co.evbenor.remote

class Spot(val x: Float, val y: Float, val wide: Float, val tall: Float)
