// Stand-in for the libaums filesystem: works on the drive's local folder, with sizes read from the
// disk that holds it.
package me.jahnen.libaums.core.fs

import java.io.File
import java.nio.file.Files

class FileSystem(private val folder: File) {
    val rootDirectory: UsbFile
        get() = UsbFile(folder)

    val capacity: Long
        get() = folder.totalSpace

    val freeSpace: Long
        get() = folder.usableSpace

    /** The block size of the disk that holds the folder. */
    val chunkSize: Int
        get() = Files.getFileStore(folder.toPath()).blockSize.toInt()

    val volumeLabel: String
        get() = folder.name

    /** The MBR partition type code this stand-in states: 0x07, an exFAT partition. */
    val type: Int
        get() = 0x07
}
