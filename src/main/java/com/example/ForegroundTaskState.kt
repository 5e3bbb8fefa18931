package com.example

/**
 * Core service interface state representing background progress metrics for active tasks.
 */
data class ForegroundTaskState(
    val isRunning: Boolean = false,
    val title: String = "VentoyDroid Open Ready",
    val message: String = "Ventoy v1.1.05 Engine Idle",
    val progress: Float = 0f,
    val isoProgress: IsoCopyProgress = IsoCopyProgress(),
    
    // Completion indicators
    val isCompleted: Boolean = false
)
