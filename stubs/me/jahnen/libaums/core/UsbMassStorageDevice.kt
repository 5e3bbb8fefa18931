// Stand-in for the libaums USB mass-storage driver: these machines have no USB drive, so each
// attached mass-storage UsbDevice is backed by a local folder that holds its one partition.
package me.jahnen.libaums.core

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.File
import java.io.IOException
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.partition.Partition

class UsbMassStorageDevice private constructor(
    private val usbManager: UsbManager,
    val usbDevice: UsbDevice,
    private val driveFolder: File
) {
    /** Filled by init(); a drive whose folder does not exist has no partition. */
    var partitions: List<Partition> = emptyList()
        private set

    /** Opens the drive. Like a real driver, it fails when the app has no permission for it. */
    fun init() {
        if (!usbManager.hasPermission(usbDevice)) {
            throw IOException("No USB permission for ${usbDevice.deviceName}")
        }
        partitions = if (driveFolder.isDirectory) listOf(Partition(FileSystem(driveFolder))) else emptyList()
    }

    companion object {
        /** The setting that names the directory holding one folder per drive. */
        const val DRIVES_DIR_PROPERTY = "libaums.drives.dir"

        /** The folder that backs [usbDevice]: its device name, made a plain file name. */
        fun driveFolder(context: Context, usbDevice: UsbDevice): File {
            val drivesDir = System.getProperty(DRIVES_DIR_PROPERTY) ?: File(context.filesDir, "usb-drives").path
            return File(drivesDir, usbDevice.deviceName.trim('/').replace(Regex("[^A-Za-z0-9._-]"), "_"))
        }

        fun getMassStorageDevices(context: Context): Array<UsbMassStorageDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            return usbManager.deviceList.values
                .filter { device ->
                    (0 until device.interfaceCount).any {
                        device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                    }
                }
                .map { UsbMassStorageDevice(usbManager, it, driveFolder(context, it)) }
                .toTypedArray()
        }
    }
}
