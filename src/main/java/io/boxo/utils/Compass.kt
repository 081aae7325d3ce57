/*
 * Combines the latest accelerometer and magnetometer readings into a device heading and reports it
 * to one listener. start registers this object for both sensors and stop unregisters it. Each
 * reading replaces the stored vector of its type, and once both vectors exist, a rotation matrix
 * and an orientation are computed from them.
 */
package io.boxo.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.roundToInt

/**
 * Azimuth in whole degrees (0 = north, clockwise) from the accelerometer and magnetometer.
 */
class Compass private constructor(
    private val sensorManager: SensorManager,
    private val accelerometer: Sensor,
    private val magnetometer: Sensor
) : SensorEventListener {

    private var onNewAzimuth: ((Int) -> Unit)? = null
    /**
     * Stored as copies, so later events cannot change a kept reading.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    fun setOnNewAzimuth(listener: (Int) -> Unit) {
        onNewAzimuth = listener
    }

    fun start() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.copyOf()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.copyOf()
        }
        // No azimuth is reported until both sensors have delivered a reading.
        val g = gravity ?: return
        val m = geomagnetic ?: return
        val rotation = FloatArray(9)
        // getRotationMatrix returns false when the readings give no usable rotation, such as in
        // free fall, and that reading is skipped.
        if (!SensorManager.getRotationMatrix(rotation, null, g, m)) return
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotation, orientation)
        // orientation[0] is the azimuth in radians from -π to π, so this gives -180 to 180
        // degrees.
        val degrees = Math.toDegrees(orientation[0].toDouble()).roundToInt()
        // Moves negative values into 0..359: -90 becomes 270, and 180 stays 180.
        onNewAzimuth?.invoke((degrees + 360) % 360)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        /**
         * Null where the device lacks an accelerometer or a magnetometer.
         */
        fun newInstance(context: Context): Compass? {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
                ?: return null
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return null
            val magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) ?: return null
            return Compass(sensorManager, accelerometer, magnetometer)
        }
    }
}
