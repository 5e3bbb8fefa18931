package com.example

import android.app.Activity
import android.app.Notification
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.widget.ImageView
import android.widget.ProgressBar
import com.example.TestHost.answerPermission
import com.example.TestHost.app
import com.example.TestHost.attach
import com.example.TestHost.click
import com.example.TestHost.heldImage
import com.example.TestHost.idle
import com.example.TestHost.launch
import com.example.TestHost.logs
import com.example.TestHost.notification
import com.example.TestHost.runService
import com.example.TestHost.screenText
import com.example.TestHost.startService
import com.example.TestHost.usbDevice
import com.example.TestHost.views
import com.example.TestHost.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test for each job in the app's job list, started the way the app starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Before
    fun clearLogs() = VentoyForegroundService.clearLogs()

    private fun tree(folder: File): List<String> =
        folder.walkTopDown().filter { it.isFile }.map { it.relativeTo(folder).path }.sorted().toList()

    /** Taps select_disk_image and answers the document picker with [result]; returns the picker's intent. */
    private fun pickImages(result: Intent): Intent {
        val activity = launch()
        click(activity, activity.getString(R.string.select_disk_image))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result)
        return pick
    }

    @Test
    fun startShowsHeaderSectionsAndScansOnce() {
        val activity = launch()
        val text = screenText(activity)
        listOf(R.string.app_name, R.string.app_subtitle, R.string.nav_usb_device, R.string.nav_ventoy_actions,
            R.string.nav_iso_manager, R.string.nav_logs_about).forEach { assertTrue(text.contains(activity.getString(it))) }
        val hero = views(activity.window.decorView).filterIsInstance<ImageView>().single()
        assertEquals(activity.getString(R.string.hero_banner_desc), hero.contentDescription)
        assertNotNull(hero.drawable)
        assertTrue(logs().contains("[USB-HOST] Registered UsbManager OTG BroadcastReceiver."))
        assertEquals(1, Regex("\\[USB-SCAN]").findAll(logs()).count())
        assertTrue(text.contains("No USB drive detected"))
    }

    @Test
    fun scanShowsMountedDriveDetailsAndFollowsDetach() {
        val activity = launch()
        val device = usbDevice()
        val folder = attach(device, files = mapOf("ISO/linux.iso" to "x".repeat(2048), "ventoy/version" to "1.1.05"))
        click(activity, activity.getString(R.string.scan_usb_devices))
        val text = screenText(activity)
        assertTrue(text, text.contains("> USB Connected: Acme Boot Stick"))
        assertTrue(text, text.contains("Label: ${folder.name} | FS: exFAT / NTFS"))
        assertTrue(text, text.contains("Size: ${formatBytes(folder.totalSpace)}"))
        assertTrue(text, text.contains("Ventoy: Yes (v1.1.05)"))
        assertTrue(text, text.contains("/ISO/linux.iso (2.0 KB)"))

        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        idle()
        assertTrue(logs().contains("USB_DEVICE_DETACHED broadcast received."))
        assertTrue(screenText(activity).contains("No USB drive detected"))
    }

    @Test
    fun grantPermissionMountsTheDrive() {
        val device = usbDevice()
        attach(device, permission = false)
        val activity = launch()
        assertTrue(screenText(activity).contains("USB Detected: Acme Boot Stick (Permission Required)"))
        click(activity, activity.getString(R.string.grant_usb_permission))
        assertTrue(logs().contains("Requesting USB permission for /dev/bus/usb/001/002"))

        // The user allows: the system grants the device and sends the app's PendingIntent.
        attach(device, permission = true, files = null)
        answerPermission(device, granted = true)
        assertTrue(logs().contains("Permission GRANTED for /dev/bus/usb/001/002"))
        assertTrue(screenText(activity).contains("Label: "))
    }

    @Test
    fun installWritesBootFilesAndReportsCompletion() {
        val folder = attach(usbDevice())
        val activity = launch()
        click(activity, activity.getString(R.string.install_ventoy_free))
        runService()
        assertEquals(listOf("EFI/BOOT/BOOTX64.EFI", "EFI/BOOT/grubx64.efi", "boot/boot.img", "boot/core.img",
            "grub/grub.cfg", "ventoy/ventoy.disk.img", "ventoy/version"), tree(folder))
        assertTrue(File(folder, "ISO").isDirectory)
        assertArrayEquals(app.assets.open("ventoy/boot.img").readBytes(), File(folder, "boot/boot.img").readBytes())
        val state = VentoyForegroundService.taskState.value
        assertEquals("Ventoy Installed", state.title)
        assertTrue(state.isCompleted)
        assertEquals("Ventoy Operation Complete", notification().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(screenText(activity).contains("Ventoy: Yes (v1.1.05)"))
    }

    @Test
    fun updateRewritesBootFilesAndKeepsIsos() {
        val folder = attach(usbDevice(), files = mapOf("boot/boot.img" to "old", "ISO/keep.iso" to "image"))
        click(launch(), app.getString(R.string.update_ventoy))
        runService()
        assertEquals(512L, File(folder, "boot/boot.img").length())
        assertEquals("1.1.05", File(folder, "ventoy/version").readText())
        assertTrue(File(folder, "EFI/BOOT/BOOTX64.EFI").isFile)
        assertEquals("image", File(folder, "ISO/keep.iso").readText())
        assertEquals("Ventoy Updated", VentoyForegroundService.taskState.value.title)
    }

    @Test
    fun clearRemovesVentoyAndKeepsIsos() {
        val folder = attach(usbDevice(), files = mapOf("ventoy/version" to "1.1.05", "boot/boot.img" to "b",
            "EFI/BOOT/BOOTX64.EFI" to "e", "grub/grub.cfg" to "g", "ISO/keep.iso" to "image"))
        click(launch(), app.getString(R.string.clear_ventoy))
        runService()
        assertEquals(listOf("ISO/keep.iso"), tree(folder))
        assertEquals(listOf("ISO"), folder.list()!!.toList())
        assertEquals("Cleared Ventoy bootloader from USB", VentoyForegroundService.taskState.value.message)
    }

    @Test
    fun formatWipesRootButDotEntriesAndWritesBootSector() {
        val folder = attach(usbDevice(), files = mapOf(".Trash/x" to "t", "docs/a.txt" to "a", "ISO/old.iso" to "o", "top.bin" to "b"))
        click(launch(), app.getString(R.string.format_exfat))
        runService()
        assertEquals(listOf(".Trash", "ISO", "ventoy"), folder.list()!!.sorted())
        assertEquals(listOf(".Trash/x", "ventoy/exfat_vbr.bin"), tree(folder))
        val vbr = File(folder, "ventoy/exfat_vbr.bin").readBytes()
        assertEquals(512, vbr.size)
        assertEquals("EXFAT   ", String(vbr, 3, 8, Charsets.US_ASCII))
        assertEquals(0x55.toByte(), vbr[510])
        assertEquals(0xAA.toByte(), vbr[511])
        assertEquals("Formatted USB Partition (exFAT Ready)", VentoyForegroundService.taskState.value.message)
    }

    @Test
    fun copyPutsPickedImagesIntoIsoAndWarnsOfOtherExtensions() {
        val folder = attach(usbDevice())
        val iso = File(app.cacheDir, "linux.iso").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("hello") }
        val clip = ClipData.newRawUri("images", Uri.fromFile(iso)).apply { addItem(ClipData.Item(Uri.fromFile(notes))) }
        val pick = pickImages(Intent().apply { clipData = clip })
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        runService()
        assertArrayEquals(iso.readBytes(), File(folder, "ISO/linux.iso").readBytes())
        assertEquals("hello", File(folder, "ISO/notes.txt").readText())
        assertTrue(logs().contains("[ISO-WARN] Copying 'notes.txt' (extension .txt)"))
        assertEquals("Copied 2 bootable image(s) to USB /ISO", VentoyForegroundService.taskState.value.message)
        assertEquals("ISO Copy Complete", notification().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun syncDownloadsTheReleaseAndExtractsBootAndVentoy() {
        val archive = ByteArrayOutputStream().also { bytes ->
            TarArchiveOutputStream(GzipCompressorOutputStream(bytes)).use { tar ->
                mapOf("ventoy-1.1.05/boot/boot.img" to "BOOT", "ventoy-1.1.05/boot/core.img" to "CORE",
                    "ventoy-1.1.05/ventoy/ventoy.disk.img" to "DISK", "ventoy-1.1.05/boot/../../escape.txt" to "OUT"
                ).forEach { (name, text) ->
                    tar.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                    tar.write(text.toByteArray())
                    tar.closeArchiveEntry()
                }
            }
        }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, archive.size.toLong())
            exchange.responseBody.use { it.write(archive) }
        }
        server.start()
        System.setProperty("ventoy.release.url", "http://127.0.0.1:${server.address.port}/ventoy.tar.gz")
        val titles = mutableListOf<String>()
        val watcher = CoroutineScope(Dispatchers.Unconfined).apply {
            launch { VentoyForegroundService.taskState.collect { synchronized(titles) { titles += it.title } } }
        }
        try {
            click(launch(), "Sync Ventoy Online")
            runService()
        } finally {
            watcher.cancel()
            server.stop(0)
            System.clearProperty("ventoy.release.url")
        }
        val payload = File(app.filesDir, "ventoy")
        assertEquals("BOOT", File(payload, "boot/boot.img").readText())
        assertEquals("DISK", File(payload, "ventoy/ventoy.disk.img").readText())
        assertFalse(File(app.filesDir, "escape.txt").exists())
        assertTrue(logs().contains("[TAR-EXTRACT] Extracted boot/core.img (4 bytes)"))
        assertTrue(titles.toString(), titles.any { it.matches(Regex("Downloading Ventoy\\.\\.\\. 70%")) })
        assertEquals("Ventoy Payload Ready", VentoyForegroundService.taskState.value.title)
    }

    @Test
    fun cancelFromTheNotificationStopsTheCopyAndRemovesThePartialFile() {
        val folder = attach(usbDevice())
        val uri = Uri.parse("content://images/slow.iso")
        val opened = heldImage(uri)
        pickImages(Intent().setData(uri))
        val service = startService()
        val partial = File(folder, "ISO/slow.iso")
        waitUntil("copy did not start") { partial.exists() }

        val cancel = shadowOf(notification().actions.single { it.title == "Cancel" }.actionIntent).savedIntent
        service.withIntent(cancel).startCommand(0, 2)
        opened.countDown()
        waitUntil("partial file not removed") { !partial.exists() }
        assertTrue(logs().contains("[ISO-CANCEL] Cancelled copying 'slow.iso'"))
        assertEquals("Operation Cancelled", VentoyForegroundService.taskState.value.title)
    }

    @Test
    fun logsShowOnTheConsoleAndClearLeavesOneLine() {
        val activity = launch()
        VentoyForegroundService.appendLog("[TEST] hello console")
        idle()
        assertTrue(screenText(activity).contains("[TEST] hello console"))
        click(activity, "Clear Logs")
        val lines = VentoyForegroundService.serviceLogs.value
        assertEquals(1, lines.size)
        assertTrue(lines[0].endsWith("[CONSOLE] Log console cleared."))
        assertFalse(screenText(activity).contains("hello console"))
    }

    @Test
    fun progressReachesTheScreenAndTheNotification() {
        attach(usbDevice(), files = mapOf("a.txt" to "a", "b.txt" to "b"))
        val activity = launch()
        val states = mutableListOf<ForegroundTaskState>()
        val watcher = CoroutineScope(Dispatchers.Unconfined).apply {
            launch { VentoyForegroundService.taskState.collect { synchronized(states) { states += it } } }
        }
        click(activity, activity.getString(R.string.format_exfat))
        runService()
        watcher.cancel()
        assertTrue(states.any { it.isRunning && it.title == "Formatting exFAT... 50%" && it.message == "Cleaning /a.txt..." })
        val text = screenText(activity)
        assertTrue(text.contains("Format Complete"))
        assertEquals(100, views(activity.window.decorView).filterIsInstance<ProgressBar>().single().progress)
        assertEquals(100, notification().extras.getInt(Notification.EXTRA_PROGRESS))
    }
}
