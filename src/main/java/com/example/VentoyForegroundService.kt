/*
 * Runs long USB OTG jobs (Ventoy install, update, clear, exFAT format, ISO copy and payload
 * download) inside an Android foreground service, and reports progress both through companion
 * StateFlows the UI reads and through one ongoing notification. Callers go through startOperation,
 * which stores the partition and URIs in companion fields and then sends an action intent.
 * onStartCommand promotes the service to foreground, takes a wake lock, cancels any earlier job
 * and launches one coroutine on an IO scope for the action. The run methods forward progress
 * callbacks from VentoyInstaller or IsoCopier into the shared task state, then write a final
 * state. The job's finally block turns that state into a last notification and stops the service
 * unless the job was cancelled; ACTION_CANCEL, also sent by the notification's button, tears
 * everything down directly.
 */
package com.example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.jahnen.libaums.core.partition.Partition

/**
 * Not bindable: all interaction goes through start intents and the companion's shared flows and
 * fields.
 */
class VentoyForegroundService : Service() {
    /**
     * Companion members live for the whole process, so the UI can observe state and logs before
     * the service exists and after it stops.
     */
    companion object {
        const val CHANNEL_ID = "ventoy_channel"
        // Unique notification ID
        const val NOTIFICATION_ID = 1105

        // Service Actions
        const val ACTION_INSTALL_VENTOY = "com.deki.ventoydroid.open.action.INSTALL_VENTOY"
        const val ACTION_UPDATE_VENTOY = "com.deki.ventoydroid.open.action.UPDATE_VENTOY"
        const val ACTION_CLEAR_VENTOY = "com.deki.ventoydroid.open.action.CLEAR_VENTOY"
        const val ACTION_FORMAT_EXFAT = "com.deki.ventoydroid.open.action.FORMAT_EXFAT"
        const val ACTION_COPY_ISOS = "com.deki.ventoydroid.open.action.COPY_ISOS"
        const val ACTION_SYNC_ONLINE = "com.deki.ventoydroid.open.action.SYNC_ONLINE"
        /**
         * Handled in onStartCommand before any foreground promotion; the notification's Cancel
         * button sends this action through a service PendingIntent.
         */
        const val ACTION_CANCEL = "com.deki.ventoydroid.open.action.CANCEL"

        // State shared with the UI
        private val _taskState = MutableStateFlow(ForegroundTaskState())
        /**
         * Writers replace the whole ForegroundTaskState rather than copying it, so any field not
         * passed falls back to the constructor defaults.
         */
        val taskState: StateFlow<ForegroundTaskState> = _taskState.asStateFlow()

        /**
         * Grows by one entry per appendLog until clearLogs, and each append copies the list.
         */
        private val _serviceLogs = MutableStateFlow<List<String>>(emptyList())
        val serviceLogs: StateFlow<List<String>> = _serviceLogs.asStateFlow()

        /**
         * Volatile because it is written on the caller's thread and read from the IO coroutine.
         */
        @Volatile
        var activePartition: Partition? = null

        /**
         * Kept until replaced: startOperation ignores an empty list, so an ISO copy started
         * without URIs reuses the previous set.
         */
        @Volatile
        var pendingIsoUris: List<Uri> = emptyList()

        /**
         * Invoked from the job's finally block on an IO thread, including after cancellation, so
         * the callee has to switch threads itself if it touches UI.
         */
        @Volatile
        var onRefreshUsbCallback: (() -> Unit)? = null

        /**
         * Appends a timestamped log message to the shared log flow.
         */
        fun appendLog(message: String) {
            // A new SimpleDateFormat per call, since instances aren't thread-safe and this runs
            // from both the main thread and IO callbacks.
            val timestamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            val formatted = "[$timestamp] $message"
            // Assigns a new list, because StateFlow emits only when the value changes by equality,
            // so mutating the old list in place would not notify collectors. update retries when
            // another thread appended in between, so no line is lost.
            _serviceLogs.update { it + formatted }
        }

        /**
         * Clears all logs from the console.
         */
        fun clearLogs() {
            _serviceLogs.value = emptyList()
            // The console is therefore never empty after clearing; it holds this single line.
            appendLog("[CONSOLE] Log console cleared.")
        }

        /**
         * Launcher helper to start foreground service with specific operation.
         */
        fun startOperation(context: Context, action: String, partition: Partition? = null, uris: List<Uri> = emptyList()) {
            // The fields are written before the intent is sent, so the coroutine launched later
            // sees them; a null partition or empty URI list keeps what an earlier call stored.
            if (partition != null) {
                activePartition = partition
            }
            if (uris.isNotEmpty()) {
                pendingIsoUris = uris
            }

            val intent = Intent(context, VentoyForegroundService::class.java).apply {
                this.action = action
            }
            // startForegroundService obliges the service to call startForeground promptly, which
            // onStartCommand does at once for every action except cancel.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    /**
     * SupervisorJob keeps a failed job from cancelling the scope, so later operations can still
     * launch; IO dispatcher because the USB work blocks.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var notificationManager: NotificationManager
    private lateinit var ventoyInstaller: VentoyInstaller
    private lateinit var isoCopier: IsoCopier
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Only the latest job is tracked; starting another action cancels it.
     */
    private var currentJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()

        // Both helpers route their log lines into the shared log flow.
        ventoyInstaller = VentoyInstaller(
            context = applicationContext,
            onLog = { appendLog(it) }
        )
        isoCopier = IsoCopier(
            context = applicationContext,
            onLog = { appendLog(it) }
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or missing action returns without calling startForeground.
        val action = intent?.action ?: return START_NOT_STICKY

        if (action == ACTION_CANCEL) {
            appendLog("[SERVICE] User requested CANCEL from Foreground Service notification.")
            // The job's finally block runs after this cancellation and leaves the notification,
            // wake lock and service to this path.
            currentJob?.cancel(CancellationException("Cancelled by user"))
            releaseWakeLock()
            _taskState.value = ForegroundTaskState(
                isRunning = false,
                title = "Operation Cancelled",
                message = "Cancelled by user",
                progress = 0.0f,
                isoProgress = IsoCopyProgress(isCopying = false)
            )
            // REMOVE drops the notification, whereas normal completion uses DETACH to keep the
            // final notification visible.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Show initial running notification immediately!
        val initTitle = when (action) {
            // Any action not listed here, including ACTION_SYNC_ONLINE and unknown strings, gets
            // the sync title.
            ACTION_INSTALL_VENTOY -> "Installing Ventoy... 0%"
            ACTION_UPDATE_VENTOY -> "Updating Ventoy... 0%"
            ACTION_CLEAR_VENTOY -> "Clearing Ventoy... 0%"
            ACTION_FORMAT_EXFAT -> "Formatting exFAT... 0%"
            ACTION_COPY_ISOS -> "Preparing ISO Copy..."
            else -> "Syncing Ventoy v1.1.05..."
        }
        val initMsg = "Starting USB OTG operation..."
        val startNotification = buildProgressNotification(initTitle, initMsg, 0)
        startForegroundCompat(startNotification)
        // acquireWakeLock returns early if a lock is held, so back-to-back starts keep a single
        // lock.
        acquireWakeLock()

        // Start work
        currentJob?.cancel()
        currentJob = serviceScope.launch {
            try {
                // No else branch: an unknown action runs nothing and goes straight to the finally
                // block, which stops the service.
                when (action) {
                    ACTION_INSTALL_VENTOY -> runInstallVentoy()
                    ACTION_UPDATE_VENTOY -> runUpdateVentoy()
                    ACTION_CLEAR_VENTOY -> runClearVentoy()
                    ACTION_FORMAT_EXFAT -> runFormatExfat()
                    ACTION_COPY_ISOS -> runCopyIsos()
                    ACTION_SYNC_ONLINE -> runSyncOnline()
                }
            } finally {
                // A job cancelled by Cancel or by a newer operation leaves the notification, the
                // wake lock and the service to the code that cancelled it.
                val cancelled = !isActive
                // The final state is whatever was last written to the shared flow; if a run method
                // returned early without writing one, the previous operation's state is used.
                val currentTaskState = _taskState.value
                // Show sticky "completed" notification before stopping service
                val finalTitle = if (currentTaskState.isCompleted) {
                    // Only ISO copy gets its own completion text. Clear always sets isCompleted
                    // false, so it always ends as "Ventoy Operation Ended" with its own message.
                    if (action == ACTION_COPY_ISOS) "ISO Copy Complete" else "Ventoy Operation Complete"
                } else {
                    "Ventoy Operation Ended"
                }
                val finalMessage = if (currentTaskState.isCompleted) {
                    if (action == ACTION_COPY_ISOS) {
                        "Files copied successfully to USB"
                    } else {
                        "Ventoy installed and configured successfully"
                    }
                } else {
                    currentTaskState.message
                }
                
                // Reuses the progress builder, so the final notification keeps a full bar, the
                // ongoing flag and the Cancel button.
                val completedNotification = buildProgressNotification(finalTitle, finalMessage, 100)
                try {
                    if (!cancelled) notificationManager.notify(NOTIFICATION_ID, completedNotification)
                } catch (e: SecurityException) {
                    // Notification permission may be missing, ignore
                }
                
                // Skipped when cancelled because the cancel path already released the lock, or a
                // newer job now relies on it.
                if (!cancelled) releaseWakeLock()
                
                // Trigger USB UI Refresh
                onRefreshUsbCallback?.invoke()
                
                if (!cancelled) {
                    // DETACH keeps the final notification after leaving foreground; stopSelf
                    // without a startId stops the service even if newer starts arrived.
                    stopForeground(STOP_FOREGROUND_DETACH)
                    stopSelf()
                }
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Only install logs a missing partition; the other run methods return silently, leaving the
     * task state unchanged.
     */
    private suspend fun runInstallVentoy() {
        val partition = activePartition ?: run {
            appendLog("[ERROR] Cannot install Ventoy: No active USB OTG partition.")
            return
        }
        // The callback truncates the fraction to a whole percent, e.g. 0.427 gives 42, clamps it
        // to 0..100, replaces the task state (keeping the raw fraction) and reposts the
        // notification.
        val result = ventoyInstaller.installVentoy(
            partition = partition,
            onProgress = { fraction, msg ->
                val percent = (fraction * 100).toInt().coerceIn(0, 100)
                val title = "Installing Ventoy... $percent%"
                _taskState.value = ForegroundTaskState(isRunning = true, title = title, message = msg, progress = fraction)
                updateNotification(title, msg, percent)
            }
        )
        // isCompleted mirrors the Boolean result and decides which title the finally block shows.
        _taskState.value = ForegroundTaskState(
            isRunning = false,
            title = if (result) "Ventoy Installed" else "Install Failed",
            message = if (result) "Ventoy v1.1.05 Installed!" else "Installation failed",
            progress = if (result) 1.0f else 0.0f,
            isCompleted = result
        )
    }

    private suspend fun runUpdateVentoy() {
        val partition = activePartition ?: return
        val result = ventoyInstaller.updateVentoy(
            partition = partition,
            onProgress = { fraction, msg ->
                val percent = (fraction * 100).toInt().coerceIn(0, 100)
                val title = "Updating Ventoy... $percent%"
                _taskState.value = ForegroundTaskState(isRunning = true, title = title, message = msg, progress = fraction)
                updateNotification(title, msg, percent)
            }
        )
        _taskState.value = ForegroundTaskState(
            isRunning = false,
            title = if (result) "Ventoy Updated" else "Update Failed",
            message = if (result) "Updated to Ventoy v1.1.05" else "Update failed",
            progress = if (result) 1.0f else 0.0f,
            isCompleted = result
        )
    }

    /**
     * The final state has the same title, zero progress and isCompleted false whether or not
     * clearing succeeded; only the message differs.
     */
    private suspend fun runClearVentoy() {
        val partition = activePartition ?: return
        val result = ventoyInstaller.clearVentoy(
            partition = partition,
            onProgress = { fraction, msg ->
                val percent = (fraction * 100).toInt().coerceIn(0, 100)
                val title = "Clearing Ventoy... $percent%"
                _taskState.value = ForegroundTaskState(isRunning = true, title = title, message = msg, progress = fraction)
                updateNotification(title, msg, percent)
            }
        )
        _taskState.value = ForegroundTaskState(
            isRunning = false,
            title = "Ventoy Cleared",
            message = if (result) "Cleared Ventoy bootloader from USB" else "Clear failed",
            progress = 0.0f,
            isCompleted = false
        )
    }

    /**
     * The title reads "Format Complete" either way; a successful format still ends with the
     * finally block's generic non-ISO success text.
     */
    private suspend fun runFormatExfat() {
        val partition = activePartition ?: return
        val result = ventoyInstaller.formatExfat(
            partition = partition,
            onProgress = { fraction, msg ->
                val percent = (fraction * 100).toInt().coerceIn(0, 100)
                val title = "Formatting exFAT... $percent%"
                _taskState.value = ForegroundTaskState(isRunning = true, title = title, message = msg, progress = fraction)
                updateNotification(title, msg, percent)
            }
        )
        _taskState.value = ForegroundTaskState(
            isRunning = false,
            title = "Format Complete",
            message = if (result) "Formatted USB Partition (exFAT Ready)" else "Format failed",
            progress = if (result) 1.0f else 0.0f,
            isCompleted = result
        )
    }

    /**
     * The final state is written once the call returns, regardless of outcome, and passes no
     * completion flag.
     */
    private suspend fun runSyncOnline() {
        // forceOnlineDownload requests a fresh payload download.
        ventoyInstaller.ensureVentoyPayloadReady(
            forceOnlineDownload = true,
            onProgress = { fraction, msg ->
                val percent = (fraction * 100).toInt().coerceIn(0, 100)
                val title = "Downloading Ventoy... $percent%"
                _taskState.value = ForegroundTaskState(isRunning = true, title = title, message = msg, progress = fraction)
                updateNotification(title, msg, percent)
            }
        )
        _taskState.value = ForegroundTaskState(isRunning = false, title = "Ventoy Payload Ready", message = "Ventoy v1.1.05 Ready", progress = 1.0f)
    }

    private suspend fun runCopyIsos() {
        val partition = activePartition ?: return
        val uris = pendingIsoUris
        // Both a partition and at least one URI are required; otherwise nothing is copied and the
        // state is left as it was.
        if (uris.isEmpty()) return

        val copied = isoCopier.copyIsoFilesToUsb(
            uris = uris,
            partition = partition,
            onProgress = { copyProgress ->
                if (copyProgress.isCopying) {
                    val percent = (copyProgress.progressFraction * 100).toInt().coerceIn(0, 100)
                    val copiedText = formatBytesCompact(copyProgress.bytesCopied)
                    val totalText = formatBytesCompact(copyProgress.totalBytes)
                    // Speed is shown with no decimals, e.g. 38.6 becomes "39MB/s".
                    val speedText = String.format(Locale.US, "%.0fMB/s", copyProgress.speedMbps)
                    val prog = "Copying ISO: ${copyProgress.fileName} $copiedText/$totalText - $speedText"
                    
                    _taskState.value = ForegroundTaskState(
                        isRunning = true,
                        title = prog,
                        message = prog,
                        progress = copyProgress.progressFraction,
                        isoProgress = copyProgress
                    )
                    // The notification title carries the file index and overall percent, while the
                    // task state repeats the detailed line as both title and message.
                    updateNotification("Copying ISO (${copyProgress.currentFileIndex}/${copyProgress.totalFiles})... $percent%", prog, percent)
                }
            }
        )
        // Counts as completed only when at least one file was copied, so a run that copied zero
        // files ends as "Ventoy Operation Ended".
        _taskState.value = ForegroundTaskState(
            isRunning = false,
            title = "ISO Copy Complete",
            message = "Copied $copied bootable image(s) to USB /ISO",
            progress = 1.0f,
            isoProgress = IsoCopyProgress(isCopying = false),
            isCompleted = copied > 0
        )
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Ventoy USB OTG Operations",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shows real-time Ventoy installation and ISO copy progress"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Rebuilt on every progress update; fixed request codes 0 and 1 with FLAG_UPDATE_CURRENT mean
     * one PendingIntent of each kind is reused rather than multiplied.
     */
    private fun buildProgressNotification(title: String, content: String, progressPercent: Int): Notification {
        // Intent to open MainActivity
        val intent = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity forward instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Cancel action
        val cancelIntent = Intent(this, VentoyForegroundService::class.java).apply {
            action = ACTION_CANCEL
        }
        val cancelPendingIntent = PendingIntent.getService(this, 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // setOnlyAlertOnce stops repeated progress updates from re-alerting, and setOngoing keeps
        // the user from swiping it away.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, progressPercent.coerceIn(0, 100), false)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent)
            .build()
    }

    /**
     * Called from progress callbacks on IO threads; a missing notification permission makes
     * updates silently disappear while the work continues.
     */
    private fun updateNotification(title: String, content: String, progressPercent: Int) {
        try {
            val notification = buildProgressNotification(title, content, progressPercent)
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS permission may be missing, ignore
        }
    }

    private fun startForegroundCompat(notification: Notification) {
        // From Android Q the foreground type is passed explicitly, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun acquireWakeLock() {
        // Idempotent: an already held lock is kept as is.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VentoyDroidOpen::UsbOtgServiceWakeLock").apply {
            // 30 minute timeout
            acquire(30 * 60 * 1000L)
        }
    }

    private fun releaseWakeLock() {
        try {
            // A lock that timed out reports isHeld false and is skipped; the field is cleared
            // either way.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            // Ignore if already released
        }
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling the scope makes a running job's finally see itself cancelled, so it skips its own
     * stop and notification steps.
     */
    override fun onDestroy() {
        releaseWakeLock()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Binary units: 1,610,612,736 bytes gives "1.5GB", 524,288,000 gives "500.0MB", and anything
     * under 1 GiB, including 0, is shown in MB.
     */
    private fun formatBytesCompact(bytes: Long): String {
        val gigabyte = 1024 * 1024 * 1024.0
        val megabyte = 1024 * 1024.0
        return if (bytes >= gigabyte) {
            String.format(Locale.US, "%.1fGB", bytes / gigabyte)
        } else {
            String.format(Locale.US, "%.1fMB", bytes / megabyte)
        }
    }
}
