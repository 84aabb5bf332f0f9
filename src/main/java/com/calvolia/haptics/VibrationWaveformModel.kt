/*
 * Holds one decoded waveform as two parallel arrays, step durations in milliseconds and the
 * amplitude for each step, read from JSON with kotlinx.serialization.
 */
package com.calvolia.haptics

import kotlinx.serialization.Serializable

@Serializable
data class VibrationWaveformModel (
    val timings: IntArray,
    val amplitudes: IntArray
) {
    /**
     * Arrays are compared by content, because the default data class equality would compare the
     * IntArray fields by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VibrationWaveformModel

        if (!timings.contentEquals(other.timings)) return false
        if (!amplitudes.contentEquals(other.amplitudes)) return false

        return true
    }

    /**
     * The hash is built from the array contents so that it stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = timings.contentHashCode()
        result = 31 * result + amplitudes.contentHashCode()
        return result
    }
}
