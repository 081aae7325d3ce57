/*
 * Declares start/stop sensor callbacks keyed by request id; accelerometer and gyroscope starts
 * also take an interval.
 */
package io.boxo.js.events

/**
 * The native sensor target
 */
interface ISensorEvents {
    fun startAccelerometer(requestId: String, interval: Int)
    fun stopAccelerometer(requestId: String)
    fun startGyroscope(requestId: String, interval: Int)
    fun stopGyroscope(requestId: String)
    fun startCompass(requestId: String)
    fun stopCompass(requestId: String)
}
