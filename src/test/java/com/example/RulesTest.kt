package com.example

import android.app.Notification
import android.net.Uri
import com.example.TestHost.answerPermission
import com.example.TestHost.app
import com.example.TestHost.attach
import com.example.TestHost.awaitStopped
import com.example.TestHost.click
import com.example.TestHost.heldImage
import com.example.TestHost.launch
import com.example.TestHost.logs
import com.example.TestHost.notification
import com.example.TestHost.runService
import com.example.TestHost.screenText
import com.example.TestHost.startService
import com.example.TestHost.usbDevice
import com.example.TestHost.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import me.jahnen.libaums.core.partition.Partition
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val log = mutableListOf<String>()

    @Before
    fun clearLogs() = VentoyForegroundService.clearLogs()

    private fun scan(): List<ConnectedUsbDrive> =
        UsbHelper(app, onLog = { log += it }, onUsbStateChanged = {}).listUsbDevices().sortedBy { it.deviceName }

    private fun partition(): Partition = scan().single().partition!!

    @Test
    fun driveStatesAndBrandNames() {
        attach(usbDevice("/dev/bus/usb/001/002", "Foo", "FOO Stick"), permission = false)
        attach(usbDevice("/dev/bus/usb/001/003", "Foo", "Stick"), files = null)
        val folder = attach(usbDevice("/dev/bus/usb/001/004", null, null))
        val (locked, unmounted, mounted) = scan()
        assertEquals("USB Detected: FOO Stick (Permission Required)", locked.displayLabel)
        assertNull(locked.partition)
        assertEquals("USB Connected: Foo Stick (Unmounted Partition)", unmounted.displayLabel)
        assertNull(unmounted.usbDeviceDetails)
        assertEquals("USB Connected: USB Drive ${mounted.capacityGb}GB", mounted.displayLabel)
        val details = mounted.usbDeviceDetails!!
        assertEquals("exFAT / NTFS", details.filesystemType)
        assertEquals(folder.totalSpace, details.capacityBytes)
        assertTrue(mounted.capacityGb >= 1)
    }

    @Test
    fun imageFilesComeFromTheRootByExtensionAndAllOfIso() {
        attach(usbDevice(), files = mapOf("Win.ISO" to "w", "notes.txt" to "n", "README" to "r", "boot.efi" to "e",
            "ISO/anything.bin" to "abc", "ISO/sub/deep.iso" to "d"))
        val details = scan().single().usbDeviceDetails!!
        assertEquals(listOf("/ISO/anything.bin (3 B)", "/Win.ISO (1 B)", "/boot.efi (1 B)"), details.isoFiles)
        assertFalse(details.isVentoyInstalled)
        assertNull(details.ventoyVersion)
    }

    @Test
    fun deniedPermissionIsLoggedAndTheDriveStaysLocked() {
        val device = usbDevice()
        attach(device, permission = false)
        val activity = launch()
        click(activity, activity.getString(R.string.grant_usb_permission))
        answerPermission(device, granted = false)
        assertTrue(logs().contains("[USB-OTG] Permission DENIED for /dev/bus/usb/001/002"))
        assertTrue(screenText(activity).contains("(Permission Required)"))
    }

    @Test
    fun copyDropsFailedFilesGoesOnAndReplacesOneOfTheSameName() {
        val folder = attach(usbDevice(), files = mapOf("ISO/good.iso" to "old"))
        val good = File(app.cacheDir, "good.iso").apply { writeText("new image") }
        val broken = Uri.parse("content://images/broken.iso")
        // Gives 40000 bytes, then a read error.
        shadowOf(app.contentResolver).registerInputStreamSupplier(broken) {
            object : InputStream() {
                var left = 40_000
                override fun read(): Int = if (left-- > 0) 0 else throw IOException("read error")
            }
        }
        val copied = runBlocking {
            IsoCopier(app, onLog = { log += it })
                .copyIsoFilesToUsb(listOf(Uri.fromFile(File(app.cacheDir, "missing.iso")), broken, Uri.fromFile(good)), partition()) {}
        }
        assertEquals(1, copied)
        assertEquals(listOf("good.iso"), File(folder, "ISO").list()!!.toList())
        assertEquals("new image", File(folder, "ISO/good.iso").readText())
        assertTrue(log.any { it.startsWith("[ISO-ERR] Failed copying 'missing.iso'") })
        assertTrue(log.contains("[ISO-ERR] Failed copying 'broken.iso': read error"))
    }

    @Test
    fun aPayloadOfOnlyBootAndCoreInstallsWithTheBundledEfiAndUpdatesKeepingIt() {
        val folder = attach(usbDevice(), files = mapOf("ISO/keep.iso" to "image"))
        val payload = File(app.cacheDir, "payload").apply {
            File(this, "boot").mkdirs()
            File(this, "boot/boot.img").writeBytes(ByteArray(512))
            File(this, "boot/core.img").writeBytes(ByteArray(64))
        }
        val installer = VentoyInstaller(app, onLog = { log += it })
        assertTrue(runBlocking { installer.installVentoy(partition(), payload) { _, _ -> } })
        val efi = app.assets.open("ventoy/efi/BOOTX64.EFI").readBytes()
        assertEquals(65536L, File(folder, "ventoy/ventoy.disk.img").length())
        assertArrayEquals(efi, File(folder, "EFI/BOOT/BOOTX64.EFI").readBytes())
        assertEquals("# Ventoy GRUB2\n", File(folder, "grub/grub.cfg").readText())

        File(payload, "boot/core.img").writeBytes(ByteArray(128))
        assertTrue(runBlocking { installer.updateVentoy(partition(), payload) { _, _ -> } })
        assertEquals(128L, File(folder, "boot/core.img").length())
        assertArrayEquals(efi, File(folder, "EFI/BOOT/BOOTX64.EFI").readBytes())
        assertEquals("# Ventoy GRUB2\n", File(folder, "grub/grub.cfg").readText())
        assertEquals("image", File(folder, "ISO/keep.iso").readText())
    }

    @Test
    fun aFailedDownloadFallsBackToTheBundledPayload() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        System.setProperty("ventoy.release.url", "http://127.0.0.1:${server.address.port}/missing.tar.gz")
        val dir = try {
            runBlocking { VentoyInstaller(app, onLog = { log += it }).ensureVentoyPayloadReady(forceOnlineDownload = true) { _, _ -> } }
        } finally {
            server.stop(0)
            System.clearProperty("ventoy.release.url")
        }
        assertTrue(log.any { it.startsWith("[FALLBACK] Online download fallback (HTTP 404") })
        assertArrayEquals(app.assets.open("ventoy/efi/BOOTX64.EFI").readBytes(), File(dir, "efi/BOOTX64.EFI").readBytes())
    }

    @Test
    fun serviceLogsAMissingPartitionAndEndsAFailedInstall() {
        VentoyForegroundService.activePartition = null
        VentoyForegroundService.startOperation(app, VentoyForegroundService.ACTION_INSTALL_VENTOY)
        runService()
        assertTrue(logs().contains("[ERROR] Cannot install Ventoy: No active USB OTG partition."))

        val folder = attach(usbDevice())
        val partition = partition()
        folder.deleteRecursively()
        VentoyForegroundService.startOperation(app, VentoyForegroundService.ACTION_INSTALL_VENTOY, partition)
        runService()
        assertEquals("Install Failed", VentoyForegroundService.taskState.value.title)
        val notification = notification()
        assertEquals("Ventoy Operation Ended", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Installation failed", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aNewOperationTakesOverTheServiceFromTheOneItCancels() {
        val folder = attach(usbDevice())
        val first = Uri.parse("content://images/first.iso")
        val second = Uri.parse("content://images/second.iso")
        val releaseFirst = heldImage(first)
        val releaseSecond = heldImage(second)
        val firstEnded = CountDownLatch(1)
        VentoyForegroundService.onRefreshUsbCallback = { firstEnded.countDown() }
        try {
            VentoyForegroundService.startOperation(app, VentoyForegroundService.ACTION_COPY_ISOS, partition(), listOf(first))
            val service = startService()
            waitUntil("first copy did not start") { File(folder, "ISO/first.iso").exists() }
            VentoyForegroundService.startOperation(app, VentoyForegroundService.ACTION_COPY_ISOS, uris = listOf(second))
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            releaseFirst.countDown()
            assertTrue(firstEnded.await(10, TimeUnit.SECONDS))
            assertFalse(shadowOf(service.get()).isStoppedBySelf)
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

            VentoyForegroundService.onRefreshUsbCallback = null
            releaseSecond.countDown()
            awaitStopped(service)
        } finally {
            VentoyForegroundService.onRefreshUsbCallback = null
        }
        assertEquals(listOf("second.iso"), File(folder, "ISO").list()!!.toList())
        assertEquals("ISO Copy Complete", notification().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun formatBytesAndCopyProgressAtTheirEdges() {
        assertEquals(listOf("0 B", "0 B", "1023 B", "1.5 KB", "1.0 MB", "1.50 GB"),
            listOf(0L, -5L, 1023L, 1536L, 1048576L, 1610612736L).map { formatBytes(it) })
        assertEquals(0f, IsoCopyProgress(bytesCopied = 5, totalBytes = 0).progressFraction)
        assertEquals(0.25f, IsoCopyProgress(bytesCopied = 50, totalBytes = 200).progressFraction)
        assertEquals(1f, IsoCopyProgress(bytesCopied = 300, totalBytes = 200).progressFraction)
    }
}
