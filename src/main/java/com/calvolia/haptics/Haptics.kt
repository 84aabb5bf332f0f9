/*
 * Wraps the platform vibrator so callers can play waveforms described as JSON, single timed pulses
 * and named predefined effects, and can query or cancel vibration. The constructor resolves one
 * vibrator and every method then works on that shared instance. JSON is decoded into
 * VibrationWaveformModel, and a waveform with only one step goes down the one-shot path instead of
 * the waveform path.
 */
package com.calvolia.haptics

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import kotlinx.serialization.json.Json

class Haptics(context: Context) {
    private var vibratorManager: VibratorManager? = null
    private var vibrator: Vibrator

    init {
        Log.d("Haptic Native", "Haptics :: constructor")
        // On API 31 and above the vibrator is taken as the VibratorManager's default one, and the
        // manager is kept so cancel can stop all of its vibrators; older levels use the single
        // legacy vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = vibratorManager!!.defaultVibrator
        } else {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibratorManager = null
        }
    }

    fun vibrate(patternJson: String){
        Log.d("Haptic Native", "Haptics :: vibrate :: patternJson")

        val pattern = Json.decodeFromString<VibrationWaveformModel>(patternJson)

        // A waveform counts as one step only when both arrays have exactly one entry. For example,
        // timings [120] with amplitudes [200] plays one 120 ms pulse at amplitude 200.
        if (pattern.timings.size == 1 && pattern.amplitudes.size==1){
            vibrate(pattern.timings[0].toLong(), pattern.amplitudes[0])
            return
        }

        // The timings are copied into a LongArray because createWaveform takes long durations, and
        // entries are matched with amplitudes by index.
        val milliseconds = LongArray(pattern.timings.size){i -> pattern.timings[i].toLong()}

        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                vibrator.vibrate(milliseconds.sum())
            } else if (vibrator.hasAmplitudeControl()) {
                // A repeat index of -1 plays the waveform once with no looping.
                vibrator.vibrate(VibrationEffect.createWaveform(milliseconds, pattern.amplitudes, -1))
            } else {
                // Device does not have amplitude control. So ignore the amplitude array
                // as the default amplitude is used for each interval
                vibrator.vibrate(VibrationEffect.createWaveform(milliseconds, IntArray(milliseconds.size) { VibrationEffect.DEFAULT_AMPLITUDE }, -1))
            }
        }
    }

    fun vibrate(milliseconds: Long, amplitude: Int){
        Log.d("Haptic Native ", "Haptics :: vibrate :: milliseconds, amplitude")

        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                vibrator.vibrate(milliseconds)
            } else if (vibrator.hasAmplitudeControl()) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
            } else {
                // Device does not have amplitude control. So ignore the amplitude
                // and use the default amplitude
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }

    fun vibratePredefined(effect: String){
        Log.d("Haptic Native ", "Haptics :: vibratePredefined")
        // Any name that is not listed, including differences in case, falls back to a click.
        val effectID = when (effect){
            "CLICK" -> VibrationEffect.EFFECT_CLICK
            "DOUBLE_CLICK" -> VibrationEffect.EFFECT_DOUBLE_CLICK
            "TICK" -> VibrationEffect.EFFECT_TICK
            "HEAVY_CLICK" -> VibrationEffect.EFFECT_HEAVY_CLICK
            else -> VibrationEffect.EFFECT_CLICK
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            vibrator.vibrate(VibrationEffect.createPredefined(effectID))
        } else {
            // When this branch is taken, a 200 ms pulse at the default amplitude stands in for the
            // named effect.
            vibrate(200, VibrationEffect.DEFAULT_AMPLITUDE)
        }
    }

    fun hasVibrator(): Boolean {
        Log.d("Haptic Native ", "Haptics :: hasVibrator")
        return vibrator.hasVibrator()
    }

    fun hasAmplitudeControl(): Boolean {
        Log.d("Haptic Native ", "Haptics :: hasAmplitudeControl")
        // Below API 26 this returns false without asking the vibrator.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.hasAmplitudeControl()
        } else {
            false
        }
    }

    fun cancel(){
        // On API 31 and above every vibrator under the manager is cancelled first, and then the
        // default vibrator is cancelled as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            vibratorManager?.cancel()
        }
        vibrator.cancel()
    }
}
