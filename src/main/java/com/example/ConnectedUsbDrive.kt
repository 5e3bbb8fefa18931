package com.example

import android.hardware.usb.UsbDevice
import me.jahnen.libaums.core.UsbMassStorageDevice
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.partition.Partition

/**
 * Data model representing a USB drive connection state,
 * bridging raw Android `UsbDevice` hardware metadata with `libaums` volumes.
 */
data class ConnectedUsbDrive(
    val deviceId: Int,
    val deviceName: String,
    val makeModel: String,
    val description: String,
    val vendorId: Int,
    val productId: Int,
    val hasPermission: Boolean,
    val capacityGb: Long,
    val displayLabel: String,
    
    // Partition layout details, if known
    val usbDeviceDetails: UsbPartitionDetails?,
    
    // Android device handle and the optional libaums storage references
    val nativeUsbDevice: UsbDevice,
    val massStorageDevice: UsbMassStorageDevice?,
    val partition: Partition?,
    val fileSystem: FileSystem?
)
