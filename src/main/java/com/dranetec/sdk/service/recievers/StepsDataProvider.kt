package com.dranetec.sdk.service.recievers

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import java.util.concurrent.TimeUnit

/**
 * Hands the step counter's readings to the listener while enabled. Devices without a step counter
 * deliver nothing.
 */
internal class StepsDataProvider(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var listener: StepsUpdateListener? = null

    fun enable(listener: StepsUpdateListener) {
        this.listener = listener
        sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun disable() {
        sensorManager?.unregisterListener(this)
        listener = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The event time counts from boot; updatedAt is the wall clock time of the reading.
        val updatedAt = System.currentTimeMillis() -
            TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - event.timestamp)
        listener?.onStepsUpdated(event.values[0], updatedAt)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    fun interface StepsUpdateListener {
        fun onStepsUpdated(steps: Float, updatedAt: Long)
    }
}
