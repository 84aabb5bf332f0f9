/*
 * Tests Haptics against Robolectric's shadow vibrator and reads back what was played through
 * played(), which renders each step as "ms at amplitude" and each predefined effect as "effect
 * NAME". Every test builds a Haptics through haptics(), which first sets amplitude control on the
 * shadow. It then calls vibrate, vibratePredefined or cancel and checks the shadow's recorded
 * segments, repeat index or cancelled flag. Some tests overwrite SDK_INT by reflection to drive
 * Haptics down its older API paths.
 */
package com.calvolia.haptics

import android.os.Build
import android.os.Vibrator
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HapticsTest {
    /**
     * Three steps: 100 ms at full strength, 50 ms silent and 200 ms at 128, which add up to the
     * 350 ms expected in olderApiLevels.
     */
    private val waveform = """{"timings":[100,50,200],"amplitudes":[255,0,128]}"""

    private fun vibrator(): ShadowVibrator =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))

    /**
     * Sets the flag on the application's shadow vibrator before Haptics is built; later vibrator()
     * calls in the same test reach that same shadow, so they can change what Haptics sees.
     */
    private fun haptics(amplitudeControl: Boolean = true): Haptics {
        vibrator().setHasAmplitudeControl(amplitudeControl)
        return Haptics(RuntimeEnvironment.getApplication())
    }

    /**
     * The overwritten SDK_INT stays in force for the rest of the test, so Haptics takes the branch
     * for that level on every later call.
     */
    private fun sdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    @Test
    fun playsJsonWaveformOnce() {
        haptics().vibrate(waveform)
        assertEquals(listOf("100 ms at 255", "50 ms at 0", "200 ms at 128"), played())
        // A repeat index of -1 means the waveform plays once and does not loop.
        assertEquals(-1, vibrator().repeat)
    }

    @Test
    fun playsTimedPulse() {
        haptics().vibrate(300, 100)
        assertEquals(listOf("300 ms at 100"), played())
    }

    @Test
    fun playsNamedEffects() {
        val haptics = haptics()
        for (name in listOf("CLICK", "DOUBLE_CLICK", "TICK", "HEAVY_CLICK")) {
            haptics.vibratePredefined(name)
            assertEquals(listOf("effect $name"), played())
        }
    }

    @Test
    fun reportsVibratorAndAmplitudeControl() {
        val haptics = haptics()
        assertTrue(haptics.hasVibrator() && haptics.hasAmplitudeControl())
        vibrator().setHasVibrator(false)
        vibrator().setHasAmplitudeControl(false)
        assertFalse(haptics.hasVibrator() || haptics.hasAmplitudeControl())
    }

    @Test
    fun cancelStopsVibration() {
        val haptics = haptics()
        haptics.vibrate(waveform)
        haptics.cancel()
        assertTrue(vibrator().isCancelled)
    }

    @Test
    fun withoutAmplitudeControlTheAmplitudesAreLeftToTheVibrator() {
        val haptics = haptics(amplitudeControl = false)
        haptics.vibrate(waveform)
        // Without amplitude control each step is recorded with the default (negative) amplitude,
        // even the silent 50 ms step.
        assertEquals(listOf("100 ms at default", "50 ms at default", "200 ms at default"), played())
        haptics.vibrate(300, 100)
        assertEquals(listOf("300 ms at default"), played())
    }

    @Test
    fun oneStepWaveformPlaysAsOneShot() {
        haptics(amplitudeControl = false).vibrate("""{"timings":[120],"amplitudes":[200]}""")
        assertEquals(listOf("120 ms at default"), played())
    }

    @Test
    fun nothingPlaysWithoutVibrator() {
        val haptics = haptics()
        vibrator().setHasVibrator(false)
        haptics.vibrate(waveform)
        haptics.vibrate(300, 100)
        assertEquals(emptyList<String>(), played())
    }

    @Test
    fun lowerCaseEffectNamePlaysClick() {
        // The name "tick" does not match TICK here and falls back to CLICK.
        haptics().vibratePredefined("tick")
        assertEquals(listOf("effect CLICK"), played())
    }

    @Test
    fun jsonLackingFieldIsRefusedAndNothingPlays() {
        val haptics = haptics()
        // The JSON has no amplitudes field, so decoding throws before anything reaches the
        // vibrator.
        assertThrows(SerializationException::class.java) { haptics.vibrate("""{"timings":[100,50]}""") }
        assertFalse(vibrator().isVibrating)
    }

    @Test
    fun olderApiLevels() {
        sdk(Build.VERSION_CODES.R)
        val haptics = haptics()
        haptics.cancel()
        assertTrue(vibrator().isCancelled)
        // At P, TICK plays as a plain 200 ms step; at N_MR1 the pulse loses its amplitude and the
        // waveform collapses into one step of 100 + 50 + 200 = 350 ms.
        sdk(Build.VERSION_CODES.P)
        haptics.vibratePredefined("TICK")
        assertEquals(listOf("200 ms at default"), played())
        sdk(Build.VERSION_CODES.N_MR1)
        haptics.vibrate(300, 100)
        assertEquals(listOf("300 ms at default"), played())
        haptics.vibrate(waveform)
        assertEquals(listOf("350 ms at default"), played())
        assertFalse(haptics.hasAmplitudeControl())
    }
}
