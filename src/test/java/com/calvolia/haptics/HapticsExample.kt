/*
 * Plays the caller's part under Robolectric, so that each job can be run with one's own input (see
 * the README); its name keeps it out of the default test run.
 */
package com.calvolia.haptics

import android.os.VibrationEffect
import android.os.Vibrator
import android.os.vibrator.PrebakedSegment
import android.os.vibrator.StepSegment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class HapticsExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        vibrator.setHasAmplitudeControl(System.getProperty("amplitudeControl") == "true")
        val haptics = Haptics(context)
        println("hasVibrator: ${haptics.hasVibrator()}, hasAmplitudeControl: ${haptics.hasAmplitudeControl()}")
        System.getProperty("pattern")?.let {
            haptics.vibrate(it)
            println("pattern $it plays ${played()}")
        }
        System.getProperty("pulse")?.let {
            val (milliseconds, amplitude) = it.split(",").map(String::trim)
            haptics.vibrate(milliseconds.toLong(), amplitude.toInt())
            println("pulse $it plays ${played()}")
        }
        System.getProperty("effect")?.let {
            haptics.vibratePredefined(it)
            println("effect $it plays ${played()}")
        }
        haptics.cancel()
        println("cancelled: ${vibrator.isCancelled}")
    }
}

/** What the shadow vibrator was last asked to play: steps with amplitudes 0..255, or the effect. */
internal fun played(): List<String> =
    ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments").map {
        when (it) {
            is StepSegment -> "${it.duration} ms at " + if (it.amplitude < 0) "default" else (it.amplitude * 255).roundToInt()
            is PrebakedSegment -> "effect " + VibrationEffect.effectIdToString(it.effectId)
            else -> it.toString()
        }
    }
