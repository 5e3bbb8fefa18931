package com.example

/**
 * Core service interface state representing background progress metrics for active tasks.
 */
data class ForegroundTaskState(
    val isRunning: Boolean = false,
    val title: String = "VentoyDroid Open Ready",
    val statusText: String = "Ventoy v1.1.05 Engine Idle",
    val progressFraction: Float = 0f,
    val isoCopyProgress: IsoCopyProgress = IsoCopyProgress(),
    
    // Completion indicators
    val lastCompletedSuccessfully: Boolean = false
)
