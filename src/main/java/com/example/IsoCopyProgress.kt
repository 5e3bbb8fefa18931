/*
 * An immutable snapshot of copy progress; the default values describe the idle state.
 */
package com.example

/**
 * Progress data class for ISO streaming operations.
 */
data class IsoCopyProgress(
    val isCopying: Boolean = false,
    val fileName: String = "",
    val currentFileIndex: Int = 0,
    val totalFiles: Int = 0,
    val bytesCopied: Long = 0L,
    val totalBytes: Long = 0L,
    val speedMbps: Double = 0.0
) {
    /**
     * The fraction is clamped to 0..1 and is 0 when the total is unknown; 3 of 4 bytes gives 0.75.
     */
    val progressFraction: Float
        get() = if (totalBytes > 0L) (bytesCopied.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
}
