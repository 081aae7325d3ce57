package io.boxo.data.models

/**
 * Indicator and track colours of the miniapp's progress bar, one pair per theme.
 */
data class ProgressBarColors(
    val lightIndicator: Int,
    val lightTrack: Int,
    val darkIndicator: Int,
    val darkTrack: Int
)
