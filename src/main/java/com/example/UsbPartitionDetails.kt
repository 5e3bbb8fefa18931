package com.example

/**
 * What UsbHelper reads from a mounted partition's filesystem.
 */
data class UsbPartitionDetails(
    val volumeLabel: String,
    val filesystemType: String,
    val capacityBytes: Long,
    val freeBytes: Long,
    val capacityGb: Long,
    val chunkSizeBytes: Int,
    val isVentoyInstalled: Boolean,
    val ventoyVersion: String?,
    val isoFiles: List<String>
)
