/*
 * Scans USB host devices for mass-storage drives and reports each one, through the
 * onUsbStateChanged callback, as a ConnectedUsbDrive whose fields depend on permission and mount
 * state. Call registerReceiver before relying on automatic refreshes. After that, every permission
 * result, attach or detach broadcast triggers a full rescan through listUsbDevices. The scan first
 * walks the drives libaums recognises, initialising and reading the first partition's file system
 * only when permission is held. It then adds any remaining devices whose class or interfaces mark
 * them as mass storage. The receiver flag, UsbManager and context are shared by all methods, and
 * formatBytes is also used outside the class.
 */
package com.example

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.Locale
import me.jahnen.libaums.core.UsbMassStorageDevice
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.partition.Partition

class UsbHelper(
    private val context: Context,
    private val onLog: (String) -> Unit,
    private val onUsbStateChanged: (List<ConnectedUsbDrive>) -> Unit
) {
    companion object {
        const val ACTION_USB_PERMISSION = "com.example.ventoydroid.open.USB_PERMISSION"
        /**
         * Matched against the lowercased text after the last dot of root-level file names only;
         * files inside an ISO directory are listed whatever their extension.
         */
        private val SUPPORTED_IMAGE_EXT = setOf("iso", "wim", "img", "vhd", "vhdx", "efi")
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Each handled action ends in listUsbDevices, so the callback always receives a fresh list,
     * whether permission was granted or denied. Other actions are ignored.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    // The typed getParcelableExtra overload exists only from API 33; older
                    // releases fall back to the untyped call.
                    val usbDevice: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java) else intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    val isGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (isGranted && usbDevice != null) {
                        onLog("[USB-OTG] Permission GRANTED for ${usbDevice.deviceName}")
                    } else {
                        onLog("[USB-OTG] Permission DENIED for ${usbDevice?.deviceName ?: "USB device"}")
                    }
                    listUsbDevices()
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    onLog("[USB-OTG] USB_DEVICE_ATTACHED broadcast received.")
                    listUsbDevices()
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    onLog("[USB-OTG] USB_DEVICE_DETACHED broadcast received.")
                    listUsbDevices()
                }
            }
        }
    }

    /**
     * Guards against registering twice and against unregistering a receiver that was never
     * registered.
     */
    private var receiverRegistered = false

    fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Register with RECEIVER_NOT_EXPORTED (0x4) on Android 13+ via ContextCompat
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
        onLog("[USB-HOST] Registered UsbManager OTG BroadcastReceiver.")
    }

    fun unregisterReceiver() {
        if (!receiverRegistered) return
        try {
            context.unregisterReceiver(usbReceiver)
        } catch (e: IllegalArgumentException) {
            // Ignored: Receiver not registered
        }
        // Reset even when unregistering threw, so a later registerReceiver call registers again.
        receiverRegistered = false
    }

    /**
     * Request USB permission from user
     */
    fun requestPermission(usbDevice: UsbDevice) {
        // Mutable, because the system fills in the device and the granted flag when it sends the
        // result; an immutable PendingIntent would arrive without them.
        val flags = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Using deviceId as the request code gives each device its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the existing one for a repeated request. setPackage limits
        // the broadcast to this app.
        val intent = PendingIntent.getBroadcast(
            context, usbDevice.deviceId,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags
        )
        onLog("[USB-OTG] Requesting USB permission for ${usbDevice.deviceName}...")
        // The outcome arrives asynchronously as an ACTION_USB_PERMISSION broadcast handled by
        // usbReceiver.
        usbManager.requestPermission(usbDevice, intent)
    }

    /**
     * Retrieve the first partition from UsbMassStorageDevice
     */
    fun getPartitionInfo(massStorageDevice: UsbMassStorageDevice): Partition? {
        // Only the first partition is ever read; null when the device reports none.
        return massStorageDevice.partitions.firstOrNull()
    }

    /**
     * Retrieve FileSystem from Partition
     */
    fun getFileSystem(partition: Partition?): FileSystem? {
        // A null partition propagates to a null file system, which listUsbDevices reports as an
        // unmounted partition.
        return partition?.fileSystem
    }

    /**
     * List all connected USB storage devices
     */
    fun listUsbDevices(): List<ConnectedUsbDrive> {
        // Filled in scan order. If the outer try fails partway, the entries gathered so far are
        // still passed to the callback and returned.
        val detectedDrives = mutableListOf<ConnectedUsbDrive>()
        try {
            // 1. Try using library driver
            val libDrives = UsbMassStorageDevice.getMassStorageDevices(context)
            val systemUsbDevices = usbManager.deviceList

            onLog("[USB-SCAN] UsbManager devices=${systemUsbDevices.size}, libaums massStorage=${libDrives.size}")

            // A drive ends in one of four states: no permission, permission with no file system,
            // mounted with details, or a read failure labelled I/O Busy.
            for (usbDev in libDrives) {
                val nativeUsbDevice = usbDev.usbDevice
                val hasPermission = usbManager.hasPermission(nativeUsbDevice)

                val fullName = extractBrandName(nativeUsbDevice)
                val modelName = nativeUsbDevice.productName?.trim()?.takeIf { it.isNotEmpty() } ?: "USB Drive"

                // Without permission the device is listed but never initialised, so its capacity
                // stays 0 and partition, file system and details stay null.
                if (!hasPermission) {
                    detectedDrives.add(
                        ConnectedUsbDrive(
                            deviceId = nativeUsbDevice.deviceId,
                            deviceName = nativeUsbDevice.deviceName,
                            makeModel = fullName,
                            description = modelName,
                            vendorId = nativeUsbDevice.vendorId,
                            productId = nativeUsbDevice.productId,
                            hasPermission = false,
                            capacityGb = 0L,
                            displayLabel = "USB Detected: $fullName (Permission Required)",
                            usbDeviceDetails = null,
                            nativeUsbDevice = nativeUsbDevice,
                            massStorageDevice = usbDev,
                            partition = null,
                            fileSystem = null
                        )
                    )
                } else {
                    // A failure in init or in reading the file system only affects this drive; it
                    // becomes an I/O Busy entry and the loop continues.
                    try {
                        usbDev.init()
                        val partition = getPartitionInfo(usbDev)
                        val fs = getFileSystem(partition)
                        if (fs == null) {
                            detectedDrives.add(
                                ConnectedUsbDrive(
                                    deviceId = nativeUsbDevice.deviceId,
                                    deviceName = nativeUsbDevice.deviceName,
                                    makeModel = fullName,
                                    description = modelName,
                                    vendorId = nativeUsbDevice.vendorId,
                                    productId = nativeUsbDevice.productId,
                                    hasPermission = true,
                                    capacityGb = 0L,
                                    displayLabel = "USB Connected: $fullName (Unmounted Partition)",
                                    usbDeviceDetails = null,
                                    nativeUsbDevice = nativeUsbDevice,
                                    massStorageDevice = usbDev,
                                    partition = partition,
                                    fileSystem = null
                                )
                            )
                        } else {
                            // Negative values reported by the file system are clamped to 0 before
                            // sizing and formatting.
                            val cap = fs.capacity.coerceAtLeast(0L)
                            val free = fs.freeSpace.coerceAtLeast(0L)
                            // Rounds to the nearest whole gibibyte, with a minimum of 1. For
                            // example, 15,500,000,000 bytes is 14.44 GiB, which plus 0.5 truncates
                            // to 14. A capacity of 0 gives 0.5, which truncates to 0 and is raised
                            // to 1.
                            val sizeGb = (cap.toDouble() / (1024.0 * 1024.0 * 1024.0)).let {
                                (it + 0.5).toLong().coerceAtLeast(1L)
                            }
                            val fsName = resolveFilesystemTypeName(fs.type)
                            val root = fs.rootDirectory
                            // True with VentoyInstaller.VENTOY_VERSION when a ventoy or EFI
                            // directory sits at the root, otherwise false with null.
                            val (ventoyInstalled, ventoyVersion) = checkVentoyOnRoot(root)
                            val isoFiles = collectIsoFileNames(root)
                            val labelText = "USB Connected: $fullName ${sizeGb}GB"
                            onLog("[USB-READY] $labelText | FS=$fsName | Free=${formatBytes(free)} | Ventoy=${ventoyVersion ?: "None"}")

                            // The partition details fall back to the brand name when the volume
                            // label is blank. The chunk size is copied straight from the file
                            // system.
                            detectedDrives.add(
                                ConnectedUsbDrive(
                                    deviceId = nativeUsbDevice.deviceId,
                                    deviceName = nativeUsbDevice.deviceName,
                                    makeModel = fullName,
                                    description = modelName,
                                    vendorId = nativeUsbDevice.vendorId,
                                    productId = nativeUsbDevice.productId,
                                    hasPermission = true,
                                    capacityGb = sizeGb,
                                    displayLabel = labelText,
                                    usbDeviceDetails = UsbPartitionDetails(
                                        volumeLabel = fs.volumeLabel.ifBlank { fullName },
                                        filesystemType = fsName,
                                        capacityBytes = cap,
                                        freeBytes = free,
                                        capacityGb = sizeGb,
                                        chunkSizeBytes = fs.chunkSize,
                                        isVentoyInstalled = ventoyInstalled,
                                        ventoyVersion = ventoyVersion,
                                        isoFiles = isoFiles
                                    ),
                                    nativeUsbDevice = nativeUsbDevice,
                                    massStorageDevice = usbDev,
                                    partition = partition,
                                    fileSystem = fs
                                )
                            )
                        }
                    } catch (e: Exception) {
                        onLog("[USB-ERR] Failed reading partition on ${nativeUsbDevice.deviceName}: ${e.message}")
                        detectedDrives.add(
                            ConnectedUsbDrive(
                                deviceId = nativeUsbDevice.deviceId,
                                deviceName = nativeUsbDevice.deviceName,
                                makeModel = fullName,
                                description = modelName,
                                vendorId = nativeUsbDevice.vendorId,
                                productId = nativeUsbDevice.productId,
                                hasPermission = true,
                                capacityGb = 0L,
                                displayLabel = "USB Connected: $fullName (I/O Busy)",
                                usbDeviceDetails = null,
                                nativeUsbDevice = nativeUsbDevice,
                                massStorageDevice = usbDev,
                                partition = null,
                                fileSystem = null
                            )
                        )
                    }
                }
            }

            // Catch any standard devices in the Manager bus that libaums couldn't mount
            for ((_, rawUsbDevice) in systemUsbDevices) {
                // Deduplicates by deviceName against the libaums entries, so each libaums drive
                // appears once.
                val alreadyListed = detectedDrives.any { it.deviceName == rawUsbDevice.deviceName }
                // Devices added here have no massStorageDevice and are never initialised, so they
                // carry no capacity or partition data.
                if (!alreadyListed && isUsbMassStorage(rawUsbDevice)) {
                    val perm = usbManager.hasPermission(rawUsbDevice)
                    val fullName = extractBrandName(rawUsbDevice)
                    detectedDrives.add(
                        ConnectedUsbDrive(
                            deviceId = rawUsbDevice.deviceId,
                            deviceName = rawUsbDevice.deviceName,
                            makeModel = fullName,
                            description = rawUsbDevice.productName ?: "USB Flash Drive",
                            vendorId = rawUsbDevice.vendorId,
                            productId = rawUsbDevice.productId,
                            hasPermission = perm,
                            capacityGb = 0L,
                            displayLabel = if (perm) "USB Connected: $fullName" else "USB Detected: $fullName (Grant Permission)",
                            usbDeviceDetails = null,
                            nativeUsbDevice = rawUsbDevice,
                            massStorageDevice = null,
                            partition = null,
                            fileSystem = null
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            onLog("[USB-ERR] Error enumerating USB Host bus: ${ex.message}")
        }
        onUsbStateChanged(detectedDrives)
        return detectedDrives
    }

    /**
     * Builds a display name from trimmed manufacturer and product strings, treating blank strings
     * as absent. With manufacturer "Maker" and product "Stick" the result is "Maker Stick". With
     * product "maker Stick" the match is case-insensitive, so the product alone is returned. With
     * neither string the result is "USB Drive".
     */
    private fun extractBrandName(usbDevice: UsbDevice): String {
        val manufacturer = usbDevice.manufacturerName?.trim()?.takeIf { it.isNotEmpty() }
        val modelName = usbDevice.productName?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            manufacturer != null && modelName != null -> {
                if (modelName.startsWith(manufacturer, ignoreCase = true)) {
                    modelName
                } else {
                    "$manufacturer $modelName"
                }
            }
            manufacturer != null -> manufacturer
            modelName != null -> modelName
            else -> "USB Drive"
        }
    }

    /**
     * Maps the integer reported by FileSystem.type to a display label. Any code not listed falls
     * through to the combined default label.
     */
    private fun resolveFilesystemTypeName(type: Int): String {
        return when (type) {
            11, 12 -> "FAT32"
            1, 4, 6, 14 -> "FAT16"
            7 -> "exFAT / NTFS"
            else -> "FAT32 / exFAT"
        }
    }

    private fun checkVentoyOnRoot(root: UsbFile): Pair<Boolean, String?> {
        return try {
            // Only the root's direct children are examined, and directory names are compared
            // case-insensitively.
            val children = root.listFiles()
            val ventoyDir = children.find { it.isDirectory && it.name.equals("ventoy", ignoreCase = true) }
            val efiDir = children.find { it.isDirectory && it.name.equals("EFI", ignoreCase = true) }
            if (ventoyDir != null || efiDir != null) {
                Pair(true, VentoyInstaller.VENTOY_VERSION)
            } else {
                Pair(false, null)
            }
        } catch (e: Exception) {
            // Any error while listing the root is reported as not installed.
            Pair(false, null)
        }
    }

    /**
     * Looks at two places only: files directly inside a root-level ISO directory (any case), and
     * root-level files whose extension is supported. Nothing deeper is searched.
     */
    private fun collectIsoFileNames(root: UsbFile): List<String> {
        val list = mutableListOf<String>()
        return try {
            val children = root.listFiles()
            children.forEach { file ->
                if (file.isDirectory && file.name.equals("ISO", ignoreCase = true)) {
                    file.listFiles().forEach { child ->
                        if (!child.isDirectory) {
                            // The path always uses the literal "/ISO/" prefix, even when the
                            // directory on disk is spelled in lowercase.
                            list.add("/ISO/${child.name} (${formatBytes(child.length)})")
                        }
                    }
                } else if (!file.isDirectory) {
                    // A name without a dot gives an empty extension, and "Image.ISO" gives "iso",
                    // so matching ignores case.
                    val ext = file.name.substringAfterLast('.', "").lowercase()
                    if (ext in SUPPORTED_IMAGE_EXT) {
                        list.add("/${file.name} (${formatBytes(file.length)})")
                    }
                }
            }
            list
        } catch (e: Exception) {
            // Returns whatever was collected before the failure rather than an empty list.
            list
        }
    }

    private fun isUsbMassStorage(device: UsbDevice): Boolean {
        // Counts as mass storage if either the device class or any single interface class is mass
        // storage.
        if (device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE) return true
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) return true
        }
        return false
    }
}

/**
 * Uses binary units with Locale.US so the decimal separator is always a dot. For example, 1536
 * gives "1.5 KB", 1073741824 gives "1.00 GB" and 512 gives "512 B".
 */
fun formatBytes(bytes: Long): String {
    // Zero and negative values both give "0 B".
    if (bytes <= 0) return "0 B"
    return when {
        // 1024 * 1024 * 1024 is computed as an Int (1073741824), which still fits, and is widened
        // for the Long comparison.
        bytes >= 1024 * 1024 * 1024 -> "%.2f GB".format(Locale.US, bytes.toDouble() / (1024 * 1024 * 1024))
        bytes >= 1024 * 1024 -> "%.1f MB".format(Locale.US, bytes.toDouble() / (1024 * 1024))
        bytes >= 1024 -> "%.1f KB".format(Locale.US, bytes.toDouble() / 1024)
        else -> "$bytes B"
    }
}
