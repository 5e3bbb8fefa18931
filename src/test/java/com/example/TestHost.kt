package com.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import me.jahnen.libaums.core.UsbMassStorageDevice
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part in tests: a stand-in USB drive on Robolectric's UsbManager, the screen's controls,
 * and the service started with the intent that the screen hands to the system.
 */
object TestHost {
    val app: Application
        get() = org.robolectric.RuntimeEnvironment.getApplication()

    fun usbDevice(name: String = "/dev/bus/usb/001/002", manufacturer: String? = "Acme", product: String? = "Acme Boot Stick"): UsbDevice {
        val iface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)
        val config = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        return UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, manufacturer, product, "1.0", arrayOf(config), "0001",
            false, false, false, false, false).build(IUsbSerialReader.Default())
    }

    /** Attaches [device]; with [files] (path to text) its drive folder is put in place first. */
    fun attach(device: UsbDevice, permission: Boolean = true, files: Map<String, String>? = emptyMap()): File {
        val folder = UsbMassStorageDevice.driveFolder(app, device)
        files?.let {
            folder.mkdirs()
            it.forEach { (path, text) -> File(folder, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        }
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, permission)
        return folder
    }

    /** Answers the app's permission request as the system does, filling in the device and the result. */
    fun answerPermission(device: UsbDevice, granted: Boolean) {
        val request = PendingIntent.getBroadcast(app, device.deviceId, Intent(UsbHelper.ACTION_USB_PERMISSION)
            .setPackage(app.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        request.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        idle()
    }

    /** Serves [uri] as a small image whose opening waits until the returned latch is released. */
    fun heldImage(uri: Uri): CountDownLatch = CountDownLatch(1).also { release ->
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            release.await(10, TimeUnit.SECONDS)
            ByteArrayInputStream(ByteArray(4096))
        }
    }

    fun idle() = ShadowLooper.idleMainLooper()

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    fun screenText(activity: MainActivity): String =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text }

    fun click(activity: MainActivity, label: String) {
        val button = views(activity.window.decorView).filterIsInstance<Button>().first { it.text == label }
        button.performClick()
        idle()
    }

    /** Starts the service the way the system does with the intent the app last handed on. */
    fun startService(): ServiceController<VentoyForegroundService> {
        val intent: Intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(VentoyForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    /** Waits, at most 20 s, for work on other threads to make [condition] true, then runs the main looper. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(what, condition())
        idle()
    }

    /** Waits until the service's job has stopped the service. */
    fun awaitStopped(controller: ServiceController<VentoyForegroundService>) =
        waitUntil("service job did not end") { shadowOf(controller.get()).isStoppedBySelf }

    fun runService(): VentoyForegroundService = startService().also { awaitStopped(it) }.get()

    /** The service's notification as the notification manager holds it now. */
    fun notification(): Notification =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(VentoyForegroundService.NOTIFICATION_ID)

    fun logs(): String = VentoyForegroundService.serviceLogs.value.joinToString("\n")
}
