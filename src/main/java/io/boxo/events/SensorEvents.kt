/*
 * Turns accelerometer, gyroscope and compass readings into JavaScript calls run through the
 * evaluateJavascript callback. Each start method first tells the script whether the source exists,
 * then registers a listener that pushes every reading as a JS call. Each stop method reports back
 * and unregisters. The sensor manager and compass are created lazily on first use, and close stops
 * all three sources at once.
 */
package io.boxo.events

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.boxo.js.JSFunctions
import io.boxo.js.events.ISensorEvents
import io.boxo.ui.main.BoxoActivity
import io.boxo.utils.Compass

internal class SensorEvents(
    private val activity: BoxoActivity,
    private val jsFunctions: JSFunctions,
    private val evaluateJavascript: (js: String) -> Unit
) : ISensorEvents {

    private val sensorManager by lazy {
        activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    /**
     * This value can be null, and every use goes through ?., so without a compass the compass
     * methods only report that it is unavailable.
     */
    private val compass by lazy {
        Compass.newInstance(activity)
    }

    private val accelerometerListener = object : SensorEventListener {
        override fun onAccuracyChanged(p0: Sensor?, p1: Int) {
        }

        override fun onSensorChanged(event: SensorEvent) {
            // Takes the first three entries of values as the x, y and z axes.
            val (x, y, z) = event.values
            evaluateJavascript(jsFunctions.onAccelerometerChange(x, y, z))
        }
    }
    private val gyroscopeListener = object : SensorEventListener {
        override fun onAccuracyChanged(p0: Sensor?, p1: Int) {
        }

        override fun onSensorChanged(event: SensorEvent) {
            val (x, y, z) = event.values
            evaluateJavascript(jsFunctions.onGyroscopeChange(x, y, z))
        }
    }

    override fun startAccelerometer(requestId: String, interval: Int) {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Availability is sent before registration, so on a device without the sensor the script
        // learns this at once and then gets no readings.
        evaluateJavascript(jsFunctions.startAccelerometer(requestId, sensor != null))
        // Sampling period in microseconds, never below 5000
        val samplingPeriodUs = if (interval < 5) 5000 else interval * 1000
        // The interval is in milliseconds. For example, 20 gives 20000 microseconds, and any value
        // under 5, including zero or a negative number, gives 5000. The listener is registered
        // only when the sensor exists.
        sensor?.also {
            sensorManager.registerListener(
                accelerometerListener,
                it,
                samplingPeriodUs
            )
        }
    }

    override fun stopAccelerometer(requestId: String) {
        evaluateJavascript(jsFunctions.stopAccelerometer(requestId))
        // This also ends readings from a previous start whose request id differs, since one
        // listener object serves every request.
        sensorManager.unregisterListener(accelerometerListener)
    }

    override fun startGyroscope(requestId: String, interval: Int) {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        evaluateJavascript(jsFunctions.startGyroscope(requestId, sensor != null))
        // Sampling period in microseconds, never below 5000
        val samplingPeriodUs = if (interval < 5) 5000 else interval * 1000
        sensor?.also {
            sensorManager.registerListener(
                gyroscopeListener,
                it,
                samplingPeriodUs
            )
        }
    }

    override fun stopGyroscope(requestId: String) {
        evaluateJavascript(jsFunctions.stopGyroscope(requestId))
        sensorManager.unregisterListener(gyroscopeListener)
    }

    override fun startCompass(requestId: String) {
        // The azimuth callback is attached before start so that the first reading is not lost.
        compass?.setOnNewAzimuth {
            evaluateJavascript(jsFunctions.onCompassChange(it))
        }
        compass?.start()
        // Unlike the sensors, the compass reports its availability after it is started.
        evaluateJavascript(jsFunctions.startCompass(requestId, compass != null))
    }

    override fun stopCompass(requestId: String) {
        compass?.stop()
        evaluateJavascript(jsFunctions.stopCompass(requestId))
    }

    /**
     * Stops every source without notifying the script, because no request id is available here.
     */
    fun close() {
        compass?.stop()
        sensorManager.unregisterListener(gyroscopeListener)
        sensorManager.unregisterListener(accelerometerListener)
    }
}
