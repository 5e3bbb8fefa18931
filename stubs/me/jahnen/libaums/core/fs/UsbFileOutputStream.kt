// Stand-in for the libaums output stream: writes the bytes of a file on the drive's local folder.
package me.jahnen.libaums.core.fs

import java.io.FileOutputStream
import java.io.OutputStream

class UsbFileOutputStream(file: UsbFile) : OutputStream() {
    private val out = FileOutputStream(file.file)

    override fun write(b: Int) = out.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    override fun flush() = out.flush()

    override fun close() = out.close()
}
