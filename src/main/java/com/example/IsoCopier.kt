/*
 * Copies each document URI the caller picked onto a mounted USB partition, into an ISO directory
 * at its root, on the IO dispatcher. For each URI it takes a name and size from DocumentFile and
 * replaces any entry with the same name, ignoring case. It then pumps bytes through one shared
 * buffer into a UsbFileOutputStream, emitting an IsoCopyProgress after every chunk and text lines
 * through onLog. A failed file has its partial copy deleted and the loop moves on, while
 * cancellation deletes the partial copy and propagates. Once the loop has started, an idle
 * progress is always emitted, and the count of completed files is returned.
 */
package com.example

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileOutputStream
import me.jahnen.libaums.core.partition.Partition

/**
 * Streams files from Android document URIs into the `/ISO/` folder
 * of a mounted USB partition.
 */
class IsoCopier(
    private val context: Context,
    private val onLog: (String) -> Unit
) {
    /**
     * The extension is lowercased before it is checked against this set, so "WIN.ISO" counts as
     * valid.
     */
    companion object {
        // Extensions that are copied without a warning
        private val VALID_EXTENSIONS = setOf("iso", "wim", "img", "vhd", "vhdx", "efi")
    }

    /**
     * Enumerates list of DocumentFile URIs, copies them into the `/ISO` target folder of [partition].
     * Executes buffered streaming reading, returning number of successfully copied files.
     */
    suspend fun copyIsoFilesToUsb(
        uris: List<Uri>,
        partition: Partition,
        onProgress: (IsoCopyProgress) -> Unit
    ): Int {
        // Everything runs on Dispatchers.IO because the stream reads and USB writes block.
        return withContext(Dispatchers.IO) {
            // An empty list returns 0 before the filesystem is touched, and no progress is
            // emitted.
            if (uris.isEmpty()) return@withContext 0
            
            val fileSystem = partition.fileSystem
            // A partition without a mounted filesystem logs an error and returns 0, also without
            // emitting progress.
            if (fileSystem == null) {
                onLog("[ISO-ERR] Cannot copy ISO: USB filesystem is not mounted.")
                return@withContext 0
            }

            val rootDir = fileSystem.rootDirectory
            // The directory is resolved once, and every file goes into it.
            val isoDir = getOrCreateIsoDirectory(rootDir)
            
            // Buffer sized to the filesystem chunk, kept between 32 KiB and 128 KiB
            val chunkSize = fileSystem.chunkSize.coerceIn(
                32768,
                131072
            )
            // One buffer is reused for every read of every file; a 4096-byte chunk size yields
            // 32768 bytes and a 1 MiB chunk size yields 131072.
            val buffer = ByteArray(chunkSize)

            // This counts only files whose stream finished without an exception.
            var successfullyCopied = 0

            // The finally block emits the idle state whether the loop completes, fails or is
            // cancelled.
            try {
                uris.forEachIndexed { index, uri ->
                    coroutineContext.ensureActive()
                    
                    // Extract filename from URI using DocumentFile
                    val docFile = DocumentFile.fromSingleUri(context, uri)
                    // The name is the display name, then the last path segment, then a 1-based
                    // generated name; the third URI falls back to "bootable_image_3.iso".
                    val fileName = docFile?.name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "bootable_image_${index+1}.iso"
                    val totalBytes = docFile?.length() ?: 0L
                    // An unknown or zero length becomes 1, so totals are never zero; bytesCopied
                    // can then exceed it, which progressFraction clamps to 1.
                    val safeTotalBytes = if (totalBytes > 0) totalBytes else 1L

                    // Warn about unexpected extensions, but copy anyway
                    val ext = fileName.substringAfterLast('.', "").lowercase()
                    // Only a non-empty extension outside the set takes the warning branch; a name
                    // without a dot takes the normal branch.
                    if (ext.isNotEmpty() && ext !in VALID_EXTENSIONS) {
                        onLog("[ISO-WARN] Copying '$fileName' (extension .$ext) to /ISO/$fileName...")
                    } else {
                        onLog("[ISO-COPY] Copying (${index + 1}/${uris.size}) '$fileName' (${formatBytes(safeTotalBytes)}) -> /ISO/$fileName")
                    }

                    var bytesWrittenTotal = 0L

                    try {
                        // Remove if same name exists already
                        val existing = isoDir.listFiles().find { it.name.equals(fileName, ignoreCase = true) }
                        // The old entry is deleted before createFile so the new file does not
                        // collide with it.
                        existing?.delete()

                        val targetUsbFile = isoDir.createFile(fileName)
                        val startTime = System.currentTimeMillis()
                        
                        // Open input stream
                        val inputStream = context.contentResolver.openInputStream(uri)
                            ?: throw IllegalStateException("Unable to open InputStream for $fileName")

                        // Streaming loop
                        inputStream.use { input ->
                            UsbFileOutputStream(targetUsbFile).use { output ->
                                while (true) {
                                    // Checking before each read stops a cancelled copy within one
                                    // buffer, and the thrown CancellationException reaches the
                                    // catch below.
                                    coroutineContext.ensureActive()

                                    val bytesRead = input.read(buffer)
                                    // A return of -1 at end of stream, or 0, ends the loop.
                                    if (bytesRead <= 0) break

                                    output.write(buffer, 0, bytesRead)
                                    bytesWrittenTotal += bytesRead

                                    // The 1 ms floor avoids dividing by zero when the first chunk
                                    // finishes instantly.
                                    val elapsed = (System.currentTimeMillis() - startTime).coerceAtLeast(1L)
                                    val elapsedSec = elapsed / 1000.0
                                    // This is MiB per second: 10 MiB written after 2000 ms gives
                                    // 5.0.
                                    val speedMbps = (bytesWrittenTotal / (1024.0 * 1024.0)) / elapsedSec

                                    // Progress is called once per chunk on the IO thread, so the
                                    // callback should stay cheap.
                                    onProgress(
                                        IsoCopyProgress(
                                            isCopying = true,
                                            fileName = fileName,
                                            currentFileIndex = index + 1,
                                            totalFiles = uris.size,
                                            bytesCopied = bytesWrittenTotal,
                                            totalBytes = safeTotalBytes,
                                            speedMbps = speedMbps
                                        )
                                    )
                                }
                                // The flush pushes buffered bytes out before use closes the
                                // stream.
                                output.flush()
                            }
                        }

                        successfullyCopied++
                        onLog("[ISO-DONE] Copied '$fileName' (${formatBytes(bytesWrittenTotal)}) to USB:/ISO/$fileName")

                    } catch (c: CancellationException) {
                        // The partial file is found again by name, since targetUsbFile is not in
                        // scope here.
                        onLog("[ISO-CANCEL] Cancelled copying '$fileName'; cleaning partial file...")
                        // Clean up half-written partial file on USB
                        try {
                            isoDir.listFiles().find { it.name.equals(fileName, ignoreCase = true) }?.delete()
                        } catch (ign: Exception) {}
                        // Rethrowing ends the loop so the caller sees the cancellation.
                        throw c // rethrow the cancellation to the caller
                    } catch (e: Exception) {
                        // The file is not counted, its partial copy is removed on a best-effort
                        // basis, and the loop moves on to the next URI.
                        onLog("[ISO-ERR] Failed copying '$fileName': ${e.message}")
                        // Cleanup errors are swallowed so one bad file cannot stop the remaining
                        // URIs.
                        try {
                            isoDir.listFiles().find { it.name.equals(fileName, ignoreCase = true) }?.delete()
                        } catch (ign: Exception) {}
                    }
                }
            } finally {
                // Report the idle state
                onProgress(IsoCopyProgress(isCopying = false))
            }

            // This count becomes the result of withContext.
            successfullyCopied
        }
    }

    private fun getOrCreateIsoDirectory(rootDir: UsbFile): UsbFile {
        // Any-case "ISO" is reused only if it is a directory; otherwise a directory named "ISO" is
        // created.
        val existingIso = rootDir.listFiles().find { it.name.equals("ISO", ignoreCase = true) }
        return if (existingIso != null && existingIso.isDirectory) {
            existingIso
        } else {
            rootDir.createDirectory("ISO")
        }
    }
}
