// Stand-in for the libaums file: a file or directory inside the drive's local folder.
package me.jahnen.libaums.core.fs

import java.io.File
import java.io.IOException

class UsbFile(internal val file: File) {
    val name: String
        get() = file.name

    val isDirectory: Boolean
        get() = file.isDirectory

    val length: Long
        get() = file.length()

    fun listFiles(): Array<UsbFile> {
        val children = file.listFiles() ?: throw IOException("Cannot list ${file.path}")
        return children.sortedBy { it.name }.map { UsbFile(it) }.toTypedArray()
    }

    fun createFile(name: String): UsbFile {
        val child = File(file, name)
        if (!child.createNewFile()) throw IOException("Cannot create file $name: it exists")
        return UsbFile(child)
    }

    fun createDirectory(name: String): UsbFile {
        val child = File(file, name)
        if (!child.mkdir()) throw IOException("Cannot create directory $name")
        return UsbFile(child)
    }

    /** A directory is deleted only when it is empty. */
    fun delete() {
        if (!file.delete()) throw IOException("Cannot delete ${file.path}")
    }
}
