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
    val brand: String,
    val productName: String,
    val vendorId: Int,
    val productId: Int,
    val hasPermission: Boolean,
    val sizeGB: Long,
    val statusTitle: String,
    
    // Partition layout details, if known
    val partitionDetails: UsbPartitionDetails?,
    
    // Android device handle and the optional libaums storage references
    val usbDevice: UsbDevice,
    val massStorageDevice: UsbMassStorageDevice?,
    val activePartition: Partition?,
    val activeFileSystem: FileSystem?
)
